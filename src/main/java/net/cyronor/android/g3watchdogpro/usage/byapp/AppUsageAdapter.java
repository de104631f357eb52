/*
 * Binds AppUsage entries to rows of the per-app usage list for one period and network type. Each
 * row shows an icon and labels, plus two usage texts whose content and colors depend on the
 * activity's display mode. It also shows a percent bar relative to the total given at
 * construction, and restricted and excluded tags. Item ids are uids, which the row click listener
 * uses to find the app.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class AppUsageAdapter extends BaseAdapter {

	final UsageByAppActivity activity; // to access outer activity
	private Context context;
	private List apps; // of AppUsage obj.
	private Period period;
	private NetworkType connectionType; // needed to create right percent bar
	/**
	 * Denominator for every row's percent; getView declares a local of the same name, so this
	 * field is reached there as this.totalBytes.
	 */
	private long totalBytes; // used for app perc. calculation
	private PackageManager packageManager;
	// allow wrapping of labels only in portrait mode
	private boolean wrapLabels;

	public AppUsageAdapter(UsageByAppActivity activity, Context context, List aApps, Period aPeriod,
			NetworkType aConnectionType, long aTotalBytes) {
		super();
		this.activity = activity;
		this.context = context;
		apps = aApps;
		period = aPeriod;
		connectionType = aConnectionType;
		totalBytes = aTotalBytes;
		packageManager = activity.getPackageManager();
		wrapLabels = AppUtils.isPortrait(context);

	}

	@Override
	public final int getCount() {
		return apps.size();
	}

	@Override
	public final Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The uid becomes the row id handed to the item click listener, where -100 marks the
		// special entry.
		return ((AppUsage) apps.get(position)).uid;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		AppUsage app = (AppUsage) apps.get(position);
		RelativeLayout view;
		// Recycled rows come back with earlier content, and every field below is set again. The
		// exception is the bar values, which stay stale but hidden when the row is under one
		// percent.
		if (convertView == null) { // if not reused
			view = (RelativeLayout) View.inflate(context, R.layout.uba_list_item,
					null);
		} else {
			view = (RelativeLayout) convertView;
		}
		ImageView appIcon = (ImageView) view.findViewById(R.id.appIcon);
		Drawable icon = UsageByAppActivity.getAppIcon(activity, app);
		appIcon.setImageDrawable(icon);
		TextView appLabels = ((TextView) view.findViewById(R.id.appLabels));
		String labels = app.labelText;
		// if too many chars before first comma => start on a new line
		int any = labels.indexOf(',');
		// The first segment is the text before the first comma, or the whole text when there is
		// none. For example, a 30-character first name in portrait gains a blank first line, and
		// then each ", " becomes a line break.
		if (((any != -1) ? any : labels.length()) > 22 && wrapLabels)
			labels = "\n" + labels; // 1st line blank
		labels = labels.replace(", ", "\n");
		// vanished apps
		int textAppearance = R.style.ubaAppLabelsText;
		if (app.uninstalled) {
			labels += String.format("\n(%s)",
					context.getString(R.string.ubaUninstalledApp));
			textAppearance = R.style.ubaDeletedAppLabelsText;
		}
		appLabels.setTextAppearance(context, textAppearance);
		appLabels.setTextColor(activity.colorTotal);
		appLabels.setText(labels);
		long appTotal;
		TextView appRxUsage = (TextView) view.findViewById(R.id.appRxUsage);
		TextView appTxUsage = (TextView) view.findViewById(R.id.appTxUsage);
		// for perc compute
		long[] bytes;
		long rxBytes, txBytes, totalBytes;
		bytes = app.getBytes(period, connectionType);
		rxBytes = bytes[0];
		txBytes = bytes[1];
		totalBytes = rxBytes + txBytes;
		String rxTxtBuf = "";
		// By default the second text shows received plus sent for the period and the first is
		// empty; the modes below may fill the first text or replace both.
		String txTxtBuf = AppUtils.humanizeSizeShort(totalBytes);
		// default colors (overriden in some display modes)
		int rxColor = activity.colorTransmitted;
		int txColor = activity.colorTransmitted;
		int rxBckGrdColor = 0; // none by default
		UsageTally appUsage = app.getUsage(connectionType);
		switch (activity.displayMode) {
		case TOTAL:
			// Color depends on the tally's rx fields, not on the period bytes shown.
			appTotal = appUsage.rxCurrent + appUsage.rxPrevious;
			// color
			if (appTotal > 0)
				rxColor = txColor = activity.colorReceived;
			break;
		case DELTA_AND_TOTAL:
			appTotal = appUsage.rxCurrent + appUsage.rxPrevious;
			if (appTotal > 0) {
				rxTxtBuf = AppUtils.humanizeSizeShort(appTotal);
			}
			// background color
			if (appTotal > 0)
				rxBckGrdColor = activity.colorDelta;
			// color
			if (appTotal > 0)
				rxColor = txColor = activity.colorReceived;
			break;
		case CHANGE_CTR_AND_TOTAL:
			// The first text shows the tx sum, while background and color still follow the rx sum
			// computed next.
			appTotal = appUsage.txCurrent + appUsage.txPrevious;
			if (appTotal > 0)
				rxTxtBuf = AppUtils.humanizeSizeShort(appTotal);
			appTotal = appUsage.rxCurrent + appUsage.rxPrevious;
			// background color
			if (appTotal > 0)
				rxBckGrdColor = activity.colorDelta;
			// color
			if (appTotal > 0)
				rxColor = txColor = activity.colorReceived;
			break;
		case RECEIVED_AND_SENT:
			rxTxtBuf = AppUtils.humanizeSizeShort(rxBytes);
			txTxtBuf = AppUtils.humanizeSizeShort(txBytes);
			// color
			if (appUsage.rxCurrent > 0)
				rxColor = activity.colorReceived;
			if (appUsage.rxPrevious > 0)
				txColor = activity.colorReceived;
			break;
		default:
			rxTxtBuf = txTxtBuf = "?";
			break;
		}
		appRxUsage.setBackgroundColor(rxBckGrdColor);
		appRxUsage.setTextColor(rxColor);
		appTxUsage.setTextColor(txColor);
		appRxUsage.setText(rxTxtBuf);
		appTxUsage.setText(txTxtBuf);
		RelativeLayout llAppBar = (RelativeLayout) view
				.findViewById(R.id.llAppBar);
		// Example: rx 300 and tx 200 against a total of 10000 gives 5.0%, with the bar at 5 and
		// the secondary bar at 3. A result of 0.8% truncates to 0 and hides the bar.
		double appPerc = (double) ((rxBytes + txBytes) * 100) / this.totalBytes;
		// hide percent bar if app based traffic < 1% (or 0%)
		boolean isAboveOnePercent = ((int) appPerc > 0);
		ProgressBar appBar;
		TextView appPercent;
		if (isAboveOnePercent) {
			// update percent bar with values for both traffic types
			double rxVal = (double) (100 * rxBytes) / this.totalBytes;
			double txVal = (double) (100 * txBytes) / this.totalBytes;
			appBar = (ProgressBar) view.findViewById(R.id.appBar);
			appBar.setProgress((int) Math.round(txVal + rxVal));
			appBar.setSecondaryProgress((int) Math.round(rxVal));
			appPercent = (TextView) view.findViewById(R.id.appPercent);
			appPercent.setText(String.format("%.1f%%", appPerc));
			appPercent.setTextColor(activity.colorChange);
		}
		llAppBar.setVisibility(isAboveOnePercent ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.appRestrictedTag))
				.setVisibility((connectionType != NetworkType.WIFI && activity.backgroundDataHelper
						.isAppWatched(app)) ? View.VISIBLE
						: View.GONE);
		// only shown for local connection
		((TextView) view.findViewById(R.id.appExcludedTag))
				.setVisibility((connectionType == NetworkType.LOCAL && activity.appUsageHelper
						.isExcluded(app.packageName)) ? View.VISIBLE
						: View.GONE);

		return view;
	}

}

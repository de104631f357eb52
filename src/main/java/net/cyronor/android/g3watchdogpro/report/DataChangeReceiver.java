/*
 * Broadcast receiver tied to the reports activity that dispatches on the intent action to the
 * activity's handlers. Any non-null action first cancels the waiting hourglass. A data-changed
 * broadcast updates and shows the activity and may schedule an auto refresh. A data-changed
 * timeout escalates through retry stages counted in activity.refreshAttempts, and the tab refresh,
 * time tick and settings change actions each call one activity method.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class DataChangeReceiver extends BroadcastReceiver {

	DataChangeReceiver(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	final UsageReportsActivity activity;

	/**
	 * Handles data change, refresh timeout, tab refresh, time tick and
	 * settings change broadcasts.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Intents without an action are dropped before anything else runs, so the hourglass is
		// left alone.
		if (action == null)
			return;

		if (Log.isLoggable("3gwp.reportsActivity", Log.DEBUG))
			Log.d("3gwp.reportsActivity", String.format("Received intent(%s)", //NOI18N
					action));

		activity.cancelWaitingHourglass();

		if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED")) { //NOI18N
			activity.handleNetDataChanged(intent);
			// If showing the activity throws, the error is logged, the activity is finished, and
			// the hourglass dismissal and auto-refresh steps are skipped.
			try {
				activity.setVisible(true);
			} catch (Exception e) {
				Log.e("3gwp.reportsActivity",
						String.format(
								"onCreate: setVisible(true) crashed: %s: %s", //NOI18N
								e.getClass().getSimpleName(), e)); //NOI18N
				activity.finish();
				return;
			}
			// A failure to dismiss the hourglass is only logged, and processing continues.
			try {
				AppUtils.dismissHourglass();
			} catch (Exception e) {
				Log.e("3gwp.reportsActivity",
						String.format(
								"onCreate: Util.hideHoloHourglass(true) crashed: %s: %s", //NOI18N
								e.getClass().getSimpleName(), e)); //NOI18N
			}

			// Auto refresh is rescheduled only when no refresh is pending and the settings do not
			// disable it.
			if (!activity.needsRefresh && !activity.settings.isAutoRefreshDisabled()) {
				activity.toggleBackNow();
				activity.scheduleAutoRefresh();
			}
		} else if (action.equals(
				"net.cyronor.android.g3watchdogpro.ACTION_WAITING_DATA_CHANGED_TIMEOUT")) { //NOI18N
			// The counter is raised before the switch, so the first timeout lands in case 1.
			// Stages 1 and 2 each wait again with the next stage number. Stage 3 re-requests
			// without waiting, and counts above 3 match no case and do nothing.
			++activity.refreshAttempts;
			switch (activity.refreshAttempts) {
			case 1:
				if (Log.isLoggable("3gwp.reportsActivity", Log.DEBUG))
					Log.d("3gwp.reportsActivity", "TIMEOUT #1 => request refresh again"); //NOI18N
				activity.requestRefreshNow();
				activity.waitOnDataChanged(2);
				break;
			case 2:
				if (Log.isLoggable("3gwp.reportsActivity", Log.DEBUG))
					Log.d("3gwp.reportsActivity",
							"TIMEOUT #2 => start Service + request refresh again"); //NOI18N
				// Ensure service is started
				activity.startDataCollectorService();
				// request again
				activity.requestRefreshNow();
				activity.waitOnDataChanged(3);
				break;
			case 3:
				if (Log.isLoggable("3gwp.reportsActivity", Log.DEBUG))
					Log.d("3gwp.reportsActivity", "TIMEOUT #3 => stop+start Service + refresh"); //NOI18N
				// Restart the service
				activity.stopDataCollectorService();
				activity.startDataCollectorService();
				// request again
				activity.requestRefreshNow();
				break;
			}
		} else if (action
				.equals("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS")) //NOI18N
			activity.updateAllPeriods();
		else if (action.equals(Intent.ACTION_TIME_TICK))
			activity.handleTimeTick();
		else if (action
				.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED")) //NOI18N
			activity.updateSpeedGraphTips();
	}
}

/*
 * Sets up the shared widget provider for the wide layout. The constructor fills in the inherited
 * layout, view and component fields, and the overrides supply the big connection icons, the status
 * and bar colours, and the usage and time progress-bar bitmaps.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.UsageStatus;

/** Wide widget to show current usage graphically. */
public class G3DogWidgetBigProvider extends G3DogWidgetProvider {

	public G3DogWidgetBigProvider() {
		if (Log.isLoggable("3gwp.WidgetBigProvider", Log.VERBOSE)) {
			Log.v("3gwp.WidgetBigProvider", "Default Constructor called");
		}
		layoutId = R.layout.widget_big;
		centeredLayoutId = R.layout.widget_big_vcentered;
		widgetViewId = R.id.widget;
		// The package name is fixed rather than taken from a context, while the class name follows
		// the runtime class of the instance.
		componentName = new ComponentName(
				"net.cyronor.android.g3watchdogpro",
				getClass().getName());
	}

	@Override
	protected final int getConnectedWhiteIcon() {
		return R.drawable.connected_white_big;
	}

	@Override
	protected final int getConnectedBlackIcon() {
		return R.drawable.connected_black_big;
	}

	@Override
	protected final int getUsageBarColor(UsageStatus status,
			int defaultClrDuration) {
		// Only WARNING changes the bar colour, to orange; every other status keeps the colour the
		// caller passed in.
		int clrDuration = defaultClrDuration;

		switch (status) {
		case WARNING:
			clrDuration = 0xffef9d0e; // Orange
			break;

		default:
			break;
		}

		return clrDuration;
	}

	@Override
	protected final int getStatusColor(UsageStatus status,
			int defaultClrStatus) {
		// Decide on usage color: Green/orange/red
		int clrStatus = 0xff18ba15; // Green

		// The defaultClrStatus argument is ignored: the colour stays green unless the status is
		// WARNING (orange) or CRITICAL (red).
		switch (status) {
		case WARNING:
			clrStatus = 0xffef9d0e; // Orange
			break;

		case CRITICAL:
			clrStatus = 0xffff3f3f; // Red
			break;

		default:
			break;
		}

		return clrStatus;
	}


	@Override
	protected final Bitmap createUsageBitmap(int percentReached,
			int mbReached) {
		return createProgressBarBitmap(
				100.0f,
				10.0f,
				percentReached, mbReached,
				Color.DKGRAY, Color.BLACK);
	}

	/**
	 * Differs from createUsageBitmap only in the second size argument, 4.5f instead of 10.0f.
	 */
	@Override
	protected final Bitmap createTimeBitmap(int percentReached, int mbReached) {
		return createProgressBarBitmap(
				100.0f,
				4.5f,
				percentReached, mbReached,
				Color.DKGRAY, Color.BLACK);
	}

}

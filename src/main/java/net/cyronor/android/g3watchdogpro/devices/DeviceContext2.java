package net.cyronor.android.g3watchdogpro.devices;

import android.content.Context;
import android.os.Build;

import net.cyronor.android.g3watchdogpro.net.NetInterfaces;

/**
 * Context data required by device objects.
 *
 */
public final class DeviceContext2 {
	/** Current API level (e.g. 18) */
	public int apiLevel;

	/** True is user is on 4G, false if using 3G. */
	public boolean isOn4G;

	/**
	 * May be null. Hooks that change settings pass it to SettingsManager unchecked.
	 */
	public Context context;

	/**
	 * Default constructor.
	 * Initializes API level as well as is4G field.
	 *
	 * @param context Caller context; isOn4G is false when null.
	 */
	public DeviceContext2(Context context) {
		// apiLevel and isOn4G are captured once here and never refreshed; a new instance is needed
		// to see a network change.
		this.context = context;

		// Compute API level
		apiLevel = android.os.Build.VERSION.SDK_INT;

		// Set isOn4G as well
		this.isOn4G = (context != null) ? NetInterfaces.isOn4G(context) : false;
	}

	@Override
	public final String toString() {
		final String fmt = "<DeviceContext context=%s apiLevel=%d isOn4G=%s>";
		return String.format(fmt, context, apiLevel, isOn4G);
	}

	public final boolean isPreIcs() {
		// True for API levels below 14.
		return apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public final boolean isIcs() {
		// True only for exactly API 14; ICS_MR1 (15) gives false.
		return apiLevel == Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public final boolean isIcsOrLater() {
		return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public final boolean isJellyBeanOrLater() {
		// True for API 16 and later.
		return apiLevel >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public final boolean isKitKatOrLater() {
		return apiLevel >= Build.VERSION_CODES.KITKAT;
	}

	public final boolean isLollipopOrLater() {
		return apiLevel >= Build.VERSION_CODES.LOLLIPOP;
	}

}

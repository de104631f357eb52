package net.cyronor.android.g3watchdogpro;

import android.os.Build;

/**
 * Platform level of the running device and the switches that keep traffic sources out of use.
 */
public final class AppConfig {

	/** The running SDK level. */
	public static final int SDK_LEVEL = Build.VERSION.SDK_INT;

	/** Android 6.0 (API 23) or newer: NetworkStats can be queried. */
	public static final boolean IS_MARSHMALLOW_OR_NEWER = SDK_LEVEL >= 23;

	/** When set, the TrafficStats API is not used at all. */
	public static final boolean noTrafficStatsApi = false;

	/** When set, the per-uid TrafficStats calls are not used. */
	public static final boolean noUidTrafficApi = false;

	/** When set, the reports screen shows a banner while the usage access permission is missing. */
	public static final boolean permissionAlertEnabled = true;

	/** When set, About shows only the initial of the usage by app counting method. */
	public static final boolean abbreviateMethod = false;

	private AppConfig() {
	}
}

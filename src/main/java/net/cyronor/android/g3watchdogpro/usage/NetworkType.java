package net.cyronor.android.g3watchdogpro.usage;

/** Generic network type used for usage measurements. */
public enum NetworkType {
	/**
	 * Only LOCAL and ROAMING are metered and have counters; WIFI has neither.
	 */
	LOCAL,
	ROAMING,
	WIFI
}

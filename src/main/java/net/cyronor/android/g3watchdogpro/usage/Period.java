package net.cyronor.android.g3watchdogpro.usage;

/** Usage counting period. */
public enum Period {
	/**
	 * Each value selects one rx/tx counter pair in RawUsage.countersFor.
	 */
	PLAN, DAY, WEEK, MONTH
}

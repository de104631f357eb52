package net.cyronor.android.g3watchdogpro.migration;

/**
 * Enumeration of the types of periods of usage records.
 */
public enum PeriodType {
	/**
	 * Declaration order is the sort order used by UsageRecord.
	 */
	PLAN, DAY;
}

/*
 * Ascending or descending direction for sorting history records.
 */
package net.cyronor.android.g3watchdogpro.history;

public enum SortOrder {
	ASC,
	DESC;
}

/*
 * Columns that history records can be sorted on when requested from the data source.
 */
package net.cyronor.android.g3watchdogpro.history;

public enum SortColumn {
	NONE,
	DATE,
	RX,
	TX,
	TOTAL;
}

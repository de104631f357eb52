/*
 * Enumerates two counting modes, MEASURED and BILLABLE.
 */
package net.cyronor.android.g3watchdogpro.usage;

public enum CountingMode {
	MEASURED,
	BILLABLE
}

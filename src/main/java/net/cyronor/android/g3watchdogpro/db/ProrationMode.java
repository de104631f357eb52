/*
 * Proration choices for a BillingPlan, whose defaultMode picks PRO_RATA.
 */
package net.cyronor.android.g3watchdogpro.db;

public enum ProrationMode {
	EVEN,
	PRO_RATA
}

/*
 * Accounting switch with three states: disabled, enabled, and ENABLED_ON_LOLLIPOP as a separate
 * enabled variant.
 */
package net.cyronor.android.g3watchdogpro.net;

//------------------------------------------------------------
// TrafficAccountingMode
//------------------------------------------------------------
enum TrafficAccountingMode {
	DISABLED,
	ENABLED,
	ENABLED_ON_LOLLIPOP,
}

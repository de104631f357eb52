package net.cyronor.android.g3watchdogpro.rule;

/**
 * Marker interface for billing rules that adjust the traffic snapshot.
 */
public interface BillingRule2 extends BillingRule { }

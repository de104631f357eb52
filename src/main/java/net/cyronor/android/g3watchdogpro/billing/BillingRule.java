package net.cyronor.android.g3watchdogpro.billing;

/** a rule adjusting traffic deltas or usage totals */
public interface BillingRule extends Rule {}

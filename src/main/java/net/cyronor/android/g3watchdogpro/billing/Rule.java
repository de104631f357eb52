package net.cyronor.android.g3watchdogpro.billing;

import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * A billing rule.
 */
public interface Rule {
	/**
	 * 
	 * @param billed
	 * @param totals
	 * @return true if this rule applies to billed, false otherwise.
	 */
	public boolean appliesTo(final Usage billed, final TrafficTotals totals);
	
	/**
	 * Apply this rule to billed.
	 * @param billed
	 * @param totals
	 */
	public void apply(final Usage billed, final TrafficTotals totals);
	
	/**
	 * @return the description of how this rule works.
	 */
	public String getDescription();
}

package net.cyronor.android.g3watchdogpro.simcard;

import java.io.Serializable;

import net.cyronor.android.g3watchdogpro.usage.UsageTotals;

/**
 * Info about a migration of usage data from one of several old SIM cards
 * to the current IMSI.
 */
public final class MigrationInfo implements Serializable {
	/**
	 * The current IMSI, to which history data should be migrated.
	 */
	public long imsi;
	/**
	 * Candidate old SIMs, excluding the current IMSI. Non-empty when built by findMigrationInfo.
	 * Passed whole through the intent, so UsageTotals must be serializable too.
	 */
	public UsageTotals[] sims;

	//--------------------------------------------------------------------------
	// Constructors/Initializers
	//--------------------------------------------------------------------------

	public MigrationInfo(long imsi, UsageTotals[] sims) {
		this.imsi = imsi;
		this.sims = sims;
	}
}//end MigrationInfo

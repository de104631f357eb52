package net.cyronor.android.g3watchdogpro.net.disabling;

/**
 * Interface to be implemented by any service able to disable/re-enable network: the built-in disabler,
 * APNdroid and JuiceDefender.
 * 
 */
public interface NetworkDisabler
{
	/**
	 * NetworkDisablerManager treats an unavailable disabler as if none were selected.
	 */
	boolean isAvailable();

	/** If mobile network currently enabled or not. */
	NetworkState getState();

	/**
	 * NetworkDisablerManager.resetAll calls this on every registered disabler.
	 */
	void reset();

	/**
	 * @return names of packages handled by this disabler.
	 */
	String[] getPackageNames();

	/** Some disabling services require root or special privilegies, as opposed to e.g. JuiceDefender. */
	boolean requiresRoot();

	/** If mobile data can be switched off while MMS stays on. */
	boolean canKeepMms();
	
	void setNetworkRule(String packageName, boolean allow, boolean save);
	
	void setUsageLimits(long totalLimit, long totalRoamingLimit, long 
	        dailyLimit, long dailyRoamingLimit, long monthlyLimit, long monthlyRoamingLimit);
	
	void setUsageCounters(long totalMobileUsage, long totalRoamingUsage, long 
			  dailyMobileUsage, long dailyRoamingUsage, long monthlyMobileUsage, long monthlyRoamingUsage);
}

package net.cyronor.android.g3watchdogpro.compat;

/**
 * Enumeration of mobile data status.
 *
 */
public enum MobileDataStatus {
	UNDETERMINED,

	/** Operation successful */
	OK,
	/**
	 * NOK_ values report a failure; MobileDataResult.message may give details.
	 */
	NOK_NOT_AVAILABLE,
	NOK_NEED_WRITE_SECURE_SETTINGS,
	NOK_NOT_ROOTED,
	NOK_ROOT_NOT_GRANTED,
	NOK_DISABLER_NOT_INSTALLED,
	NOK_OTHER,

}

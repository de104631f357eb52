package net.cyronor.android.g3watchdogpro.migration;

/**
 * Enumeration explaining the status of the import from 'g3watchdog free' into 'g3watchdog
 * Pro'.
 * 
 * @see ImportException
 */
public enum ImportStatus {
	/** Import is available, and can be performed. */
	AVAILABLE,
	/**
	 * 'g3watchdog free' is not installed on the device, can't import.
	 */
	NO_3GWFREE,
	/**
	 * The shared preferences of 'g3watchdog free' could not be read.
	 */
	CANT_READ_PREFS;

}

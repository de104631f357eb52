package net.cyronor.android.g3watchdogpro;

/**
 * Build flags that raise the log level of the network interface detection.
 */
public final class AppFlags {

	/** Debug build: interface names are logged at INFO. */
	public static final boolean debug = false;

	/** Verbose build: the interface finder logs at INFO. */
	public static final boolean verbose = false;

	private AppFlags() {
	}
}

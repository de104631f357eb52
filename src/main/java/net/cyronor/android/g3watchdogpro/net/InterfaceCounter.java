package net.cyronor.android.g3watchdogpro.net;

/**
 * Used to monitor baseline and current traffic stats of a network interface.
 */
final class InterfaceCounter {
	// Keep its unique identifier
	public String interfaceName;

	// Baseline counters, used to calculate delta
	public long baselineRx;
	public long baselineTx;

	// Currently observed counters 
	public long rxBytes;
	public long txBytes;
	public long deltaBytes;

	private static long UNSET = -1;	// Magic value that indicates baseline not initialized

	/**
	 * reset, then refresh, makes the first successful read the baseline, so deltaBytes starts at
	 * 0.
	 */
	InterfaceCounter( String interfaceName ) {
		this.interfaceName = interfaceName;
		this.reset();
		this.refresh();
	}

	final void refresh() {
		// On a null read nothing changes: an unset baseline stays unset and the next successful
		// read becomes it.
		long counters[] = NetInterfaces.readInterfaceCounters( this.interfaceName );	// counters can be null
		if ( ( counters != null ) ) {
			if ( baselineRx == UNSET ) {	// First refresh since reset?
				this.rxBytes = baselineRx = counters[0];
				this.txBytes = baselineTx = counters[1];
				this.deltaBytes = 0;	// Reset delta

			} else {
				this.rxBytes = counters[0];
				this.txBytes = counters[1];
				// Example: baseline 1000/500 and now 1800/700 give a delta of 800 + 200 = 1000.
				this.deltaBytes = (rxBytes - baselineRx) 
						+ (txBytes - baselineTx);	// Update delta
			}
		}
	}

	/**
	 * rxBytes and txBytes keep their old values until the next refresh sets a new baseline.
	 */
	final void reset() {
		baselineRx = UNSET;
		deltaBytes = 0;
	}
}

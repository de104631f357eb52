/*
 * Orders InterfaceCounter objects for the finder thread's log of competing active interfaces,
 * busiest first.
 */
package net.cyronor.android.g3watchdogpro.net;

import java.util.Comparator;

//------------------------------------------------------------
// InterfaceCounterComparator
//------------------------------------------------------------
final class InterfaceCounterComparator implements Comparator {
	final InterfaceFinderThread finder;

	InterfaceCounterComparator( InterfaceFinderThread finder ) {
		this.finder = finder;
	}

	// Sort by decreasing delta bytes.
	@Override
	public final int compare( Object oCounter1, Object oCounter2 ) {
		InterfaceCounter c1 = (InterfaceCounter) oCounter1;
		InterfaceCounter c2 = (InterfaceCounter) oCounter2;

		// Deltas 3000 and 8000: compare(c3000, c8000) = 8000 - 3000 = 5000 > 0, so the 8000
		// counter sorts first.
		return (int)( c2.deltaBytes - c1.deltaBytes );
	}

}

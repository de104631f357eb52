/*
 * Holds one reading of received and transmitted counts with its millisecond timestamp.
 */
package net.cyronor.android.g3watchdogpro.rtt;

public final class Sample {
	long received, transmitted;
	long timestamp;
	
	public Sample(long received, long transmitted, long timestamp) {
		super();
		this.received = received;
		this.transmitted = transmitted;
		this.timestamp = timestamp;
	}
}

/*
 * Mutable holder pairing a millisecond time with an int count, returned by getTimedCount.
 */
package net.cyronor.android.g3watchdogpro.usage;

public final class TimedCount {
	public long timeMs;
	public int count;
	
	public TimedCount(long timeMs, int count) {
		super();
		this.timeMs = timeMs;
		this.count = count;
	}
}

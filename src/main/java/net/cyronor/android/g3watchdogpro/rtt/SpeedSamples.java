/*
 * Holds a time-ordered window of byte-rate samples for one named source. addSample appends a
 * sample and drops entries older than windowSeconds, and getSamples hands out a copy. Every method
 * that touches the list is synchronized on the instance, so a reader such as SpeedGraph can copy
 * the list while a producer adds samples.
 */
package net.cyronor.android.g3watchdogpro.rtt;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SpeedSamples {

	public final static class Sample {
		long received, transmitted, time;
		public Sample(long r, long t, long time) {
			this.received = r;
			this.transmitted = t;
			this.time = time;
		}
	}


	private ArrayList<Sample> samples;
	private String name;
	private String prefKey;
	private Context context;
	public int windowSeconds;


	public SpeedSamples(Context context, String name, int windowSec) {
		this.name = name;
		this.prefKey = "SPEED_SAMPLES_" + name;
		this.context = context;
		windowSeconds = windowSec;
		this.samples = new ArrayList<Sample>();
	}

	/**
	 * Return a copy of the sample window.
	 */
	public final synchronized List<Sample> getSamples() {
		return new ArrayList<Sample>(samples);
	}

	public final synchronized void clear() {
		samples.clear();
	}

	public final synchronized void addSample(long received, long transmitted, long time) {
		Sample sample = new Sample(received, transmitted, time);
		samples.add(sample);
		// Pruning is measured against the current time, not against the new sample's timestamp.
		pruneBefore(System.currentTimeMillis());
	}

	/**
	 * Stops at the first sample inside the window, so it relies on samples arriving in ascending
	 * time. Example: windowSeconds 60 and now 100000 give cutoff 40000.
	 */
	public final synchronized void pruneBefore(long now) {
		// Remove oldest samples (out of time window)
		long cutoff = now - windowSeconds * 1000;
		for (Iterator<Sample> e = samples.iterator(); e.hasNext(); ) {
			Sample s = e.next();
			if (s.time < cutoff) {
				e.remove();
			} else
				break;
		}
	}

}

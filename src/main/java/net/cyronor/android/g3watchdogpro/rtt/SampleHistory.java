/*
 * Keeps Sample readings in the order they are added, and drops those older than windowSeconds
 * before the current time on each add. All methods lock the instance, and getSamples returns a
 * copy so callers can iterate it while new samples arrive.
 */
package net.cyronor.android.g3watchdogpro.rtt;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Holds <b>received</b> and <b>transmitted</b> speed samples over a sliding
 *  time window; samples older than the window are dropped.
 */
public final class SampleHistory {
	private ArrayList samples; // of Sample
	private String name;
	private String preferenceKey;
	private Context context;

	public int windowSeconds;
	
    public SampleHistory(Context context, String name, int windowDurationSeconds) {
        this.name = name;
        this.preferenceKey = "SPEED_SAMPLES_" + name;
        this.context = context;
        this.windowSeconds = windowDurationSeconds;
        this.samples = new ArrayList(); 
    }
    
    public final synchronized List getSamples() {
    	return new ArrayList(samples);
    }
    
    public final synchronized void clear() {
    	samples.clear();
    }
    
    public final synchronized void addSample(long received, long transmitted, long timestamp) {
    	samples.add(new Sample(received, transmitted, timestamp));
    	long last = System.currentTimeMillis();
    	removeOlderThan(last);
    }
    
    public final synchronized void removeOlderThan(long last) {
    	// The window is in seconds and timestamps are in milliseconds, e.g. a 60-second window at
    	// last=100000 cuts at 40000.
    	long cut = last - windowSeconds * 1000;
    	
    	for (Iterator iSample = samples.iterator(); iSample.hasNext();) {				
			Sample sample = (Sample) iSample.next();
			long timestamp = sample.timestamp;
			// Stops at the first sample inside the window, so trimming relies on samples being
			// added in ascending timestamp order.
			if (timestamp < cut)
				iSample.remove();
			else
                return;
		}
    }
}

/*
 * Keeps a rolling window of receive and transmit speed samples and can save it to, or restore it
 * from, persistent storage. addMeasurement appends a sample, and purgeOldSamples then drops
 * samples from the front of the list. setSamples, restoreState and a lowered setMaxSecondsKept
 * also prune. saveState and restoreState store the list as one comma-separated string through
 * TechParamsHelper, under a key built from the id. Every method that touches the list runs under
 * the meter's lock.
 */
package com.daltario.datausage.rtt;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpeedMeter {

    private static final String TAG = "3gw.SpeedMeter";

    /**
     * Window used by the two-argument constructor: samples stamped more than 60 seconds before the
     * latest purge are dropped.
     */
    private static final int DEFAULT_MAX_SECONDS_KEPT = 60;

    /**
     * sample def consisting of 2 speeds and a timestampMs.<br>
     */
    public static class Sample {

        public final long rxSpeed;

        public final long txSpeed;

        /** ms, timestampMs e.g.from System.currentTimeMillis() */
        public final long timestampMs;

        public Sample(long rxSpeed, long txSpeed, long timestampMs) {
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
            this.timestampMs = timestampMs;
        }
    }

    private String id;
    private Context context;
    private String storageKey;
    private int maxSecondsKept;
    private ArrayList<Sample> samples;

    public SpeedMeter(Context context, String id, int maxSecondsKept) {
        this.id = id;
        // Meters that share an id also share this key, so saving one overwrites the samples stored
        // by the other.
        this.storageKey = "SPEED_SAMPLES_" + id;
        this.context = context;
        this.maxSecondsKept = maxSecondsKept;
        this.samples = new ArrayList<SpeedMeter.Sample>();
    }

    public SpeedMeter(Context context, String id) {
        this(context, id, DEFAULT_MAX_SECONDS_KEPT);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns a snapshot copy, so callers can iterate over it while new measurements keep
     * arriving.
     */
    public synchronized List<Sample> getSamples() {
        return new ArrayList<Sample>(samples);
    }

    /**
     * Copies the elements into the existing list instead of keeping the caller's list, then drops
     * any that are already outside the window.
     */
    public synchronized void setSamples(List<Sample> samples) {
        this.samples.clear();
        for (Sample sample : samples)
            this.samples.add(sample);
        purgeOldSamples();
    }

    public synchronized void reset() {
        samples.clear();
    }

    public synchronized void addMeasurement(long rxSpeed, long txSpeed, long timestampMs) {
        samples.add(new Sample(rxSpeed, txSpeed, timestampMs));
        purgeOldSamples();
    }

    public void addMeasurement(long rxSpeed, long txSpeed) {
        addMeasurement(rxSpeed, txSpeed, System.currentTimeMillis());
    }

    /**
     * Only a shrink triggers an immediate purge; growing the window cannot bring back samples that
     * were already removed.
     */
    public void setMaxSecondsKept(int maxSecondsKept) {
        boolean decreased = maxSecondsKept < this.maxSecondsKept;
        this.maxSecondsKept = maxSecondsKept;
        if (decreased)
            purgeOldSamples();
    }

    public int getMaxSecondsKept() {
        return maxSecondsKept;
    }

    public void purgeOldSamples() {
        purgeOldSamples(System.currentTimeMillis());
    }

    private synchronized void purgeOldSamples(long now) {
        // Example: now = 100000 ms and maxSecondsKept = 60 give tooOld = 40000, so a sample
        // stamped 39999 is removed and one stamped 40000 is kept.
        long tooOld = now - maxSecondsKept * 1000;
        Iterator<Sample> it = samples.iterator();
        while (it.hasNext()) {
            Sample sample = it.next();
            // Stops at the first sample inside the window, which assumes samples are ordered
            // oldest first; an older sample placed after a newer one stays in the list.
            if (sample.timestampMs < tooOld)
                it.remove();
            else
                break;
        }
    }

    public synchronized void saveState() {
        String stateStr = serializeSpeedSamplesToCsv(samples);
        TechParamsHelper.storeStringParam(context, storageKey, stateStr);
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "saved state.");
    }

    /**
     * Tries to restore the persisted state of the samples, if any.
     *
     * @return true if a persisted state was found and restored, false if
     *         there is no state to restore
     */
    public synchronized boolean restoreState() {
        boolean success;
        // The null default tells "never saved" apart from a saved empty list, which is stored as
        // an empty string.
        String stateStr = TechParamsHelper.loadStringParam(context, storageKey, null);
        if (stateStr == null) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "no state to restore.");
            success = false;
        } else {
            // The decoded list replaces the current one outright, and stale samples are then
            // pruned against the current clock.
            samples = deserializeSpeedSamplesFromCsv(stateStr);
            success = true;
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "restored state.");
            purgeOldSamples();
        }
        return success;
    }

    private String serializeSpeedSamplesToCsv(List<Sample> samples) {
        StringBuffer buffer = new StringBuffer();
        // yes, this is called csv because we use comma as separator for all
        // values : <rxSample>,<txSample>,<timestampMs>,<rxSample>,...
        for (Sample thisSample : samples) {
            if (buffer.length() > 0)
                buffer.append(',');
            // Samples (10,20,1000) and (30,40,2000) give "10,20,1000,30,40,2000"; a comma goes
            // only between values, never at the start.
            buffer.append(Long.toString(thisSample.rxSpeed)).append(',').append(Long.toString(thisSample.txSpeed)).append(',').append(Long.toString(thisSample.timestampMs));
        }
        return buffer.toString();
    }

    private ArrayList<Sample> deserializeSpeedSamplesFromCsv(String value) {
        String[] values = value.split(",");
        int valuesCount = values.length;
        // An empty stored string splits into one empty element, so the count of 1 is trimmed to 0
        // and the result is an empty list; likewise, 7 values keep only the first 6.
        if (valuesCount % 3 != 0) {
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG, String.format("deserializeSpeedSamplesFromCsv: value count (%d) is not a multiple of 3", valuesCount));
            // keep the valid part, have no idea what to do with any rubbish
            valuesCount -= (valuesCount % 3);
        }
        ArrayList<Sample> samples = new ArrayList<SpeedMeter.Sample>();
        // Each pass uses three values: two postfix increments in the body plus the loop's own
        // increment. Long.valueOf throws NumberFormatException on a non-numeric field, and that
        // exception leaves restoreState.
        for (int i = 0; i < valuesCount; i++) {
            long rxSpeed = Long.valueOf(values[i++]);
            long txSpeed = Long.valueOf(values[i++]);
            long timestampMs = Long.valueOf(values[i]);
            samples.add(new Sample(rxSpeed, txSpeed, timestampMs));
        }
        return samples;
    }
}

/*
 * Holds one app's data usage, keyed by uid, and turns it to and from a single comma-separated
 * line. Counters live in arrays indexed by enum ordinal: usages and changes by UsageType,
 * timeSpentMs and sessionCnt by PeriodType, each sized from values() and filled in the
 * constructor. Traffic deltas from updateUsageForType go into every period at once, while the
 * reset methods zero one period or one type at a time. toCsv and createFromCsv must write and read
 * fields in the same order, and the nested UsageChangeData tracks per-type deltas and changes
 * since its last reset time.
 */
package com.daltario.datausage.usage.byapp;

import com.daltario.datausage.usage.AppUsageCounters;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.util.Util;

import java.io.Serializable;

public class AppUsage implements Serializable, Cloneable {

    private static final long serialVersionUID = -7886950724333149490L;
    public static final long UNDETERMINED = -1;

    // fields

    public int uid;
    public String packageName;

    /**
     * The list of application labels associated with this uid.
     */
    public String[] labels;
    /**
     * Comma-joined form of labels; toCsv stores it with '|' in place of commas so it stays in one
     * CSV field.
     */
    public String labelsAsCsv;

    public boolean uninstalled;
    /**
     * Indexed by UsageType ordinal; each entry holds rx/tx counters for the plan, day, week and
     * month periods.
     */
    public AppUsageCounters[] usages;
    public UsageChangeData[] changes;

    /**
     * Indexed by PeriodType ordinal, like timeSpentMs.
     */
    public int[] sessionCnt;
    public long[] timeSpentMs;

    public boolean isDirty;

    // constructors


    public AppUsage(final int uid, final String packageName, final String[] labels) {

        this.uid = uid;
        this.packageName = packageName;
        this.labels = labels;
        this.labelsAsCsv = formatLabelsAsCsv(labels);
        this.uninstalled = false;

        // Sizing from values() keeps every ordinal a valid index, and filling each slot means the
        // getters never meet a null entry.
        usages = new AppUsageCounters[UsageCounters.UsageType.values().length];
        changes = new UsageChangeData[UsageCounters.UsageType.values().length];

        for (final UsageCounters.UsageType t : UsageCounters.UsageType.values()) {
            usages[t.ordinal()] = new AppUsageCounters();
            changes[t.ordinal()] = new UsageChangeData();
        }

        sessionCnt = new int[UsageCounters.PeriodType.values().length];
        timeSpentMs = new long[UsageCounters.PeriodType.values().length];

        for (final UsageCounters.PeriodType p : UsageCounters.PeriodType.values()) {
            sessionCnt[p.ordinal()] = 0;
            timeSpentMs[p.ordinal()] = 0;
        }

        this.isDirty = false;
    }

    /**
     * The list is split and trimmed, so "a, b" becomes labels {"a","b"}; labelsAsCsv is then
     * rebuilt from that array rather than kept as passed.
     */
    public AppUsage(final int uid, final String packageName, final String labelsAsCsv) {
        this(uid, packageName, AppUsage.getLabelsFromCsv(labelsAsCsv));
    }

    /**
     * Reads the layout toCsv writes: uid, package, labels, uninstalled flag, then eight counters
     * per UsageType in declaration order, then time spent and session count per PeriodType. A bad
     * number throws NumberFormatException, and a line that ends before the analytics part throws
     * ArrayIndexOutOfBoundsException.
     */
    public static AppUsage createFromCsv(final String csv) {

        final String[] tokens = csv.split(",");

        int idx = 0;
        final int uid = Integer.parseInt(tokens[idx++]);
        final String packageName = tokens[idx++];

        // Labels were written with '|' for commas; restoring the commas lets the constructor split
        // them back into the array.
        final String labelsCsv = tokens[idx++].replace('|', ',');
        final AppUsage usage = new AppUsage(uid, packageName, labelsCsv);

        // Boolean.valueOf gives true only for "true" in any case; any other token reads as false.
        usage.uninstalled = Boolean.valueOf(tokens[idx++]);

        for (final UsageCounters.UsageType t : UsageCounters.UsageType.values()) {
            final AppUsageCounters counters = usage.usages[t.ordinal()];
            counters.rxPlan = Long.valueOf(tokens[idx++]);
            counters.txPlan = Long.valueOf(tokens[idx++]);
            counters.rxDay = Long.valueOf(tokens[idx++]);
            counters.txDay = Long.valueOf(tokens[idx++]);
            counters.rxWeek = Long.valueOf(tokens[idx++]);
            counters.txWeek = Long.valueOf(tokens[idx++]);
            counters.rxMonth = Long.valueOf(tokens[idx++]);
            counters.txMonth = Long.valueOf(tokens[idx++]);
        }

        // If the data has fewer fields than expected, ArrayIndexOutOfBoundsException
        // is thrown and the remaining analytics are left at 0
        boolean error = false;
        // Once a token is missing, error stays set and every later period gets zeros, so shorter
        // lines still load. If a period's time spent was read but its session count is missing,
        // that period keeps the time value and a zero count.
        for (final UsageCounters.PeriodType p : UsageCounters.PeriodType.values()) {
            try {
                usage.timeSpentMs[p.ordinal()] = error ? 0 : Long.valueOf(tokens[idx++]);
                usage.sessionCnt[p.ordinal()] = error ? 0 : Integer.valueOf(tokens[idx++]);
            } catch (final ArrayIndexOutOfBoundsException e) {
                error = true;
            }
        }
        return usage;
    }

    public String toCsv() {

        // Commas become '|' so the label list fills one field, and newlines become spaces so the
        // record stays on one line.
        final String labelsCsv = labelsAsCsv.replace(',', '|').replace('\n', ' ');

        final StringBuffer buff = new StringBuffer();

        buff.append(uid).append(",")
            .append(packageName).append(",")
            .append(labelsCsv).append(",")
            .append(uninstalled);

        // The order here must match the reads in createFromCsv field by field, or loaded counters
        // land in the wrong slots.
        for (final UsageCounters.UsageType t : UsageCounters.UsageType.values()) {
            final AppUsageCounters counters = usages[t.ordinal()];
            buff.append(String.format(",%d,%d,%d,%d,%d,%d,%d,%d",
                    counters.rxPlan,
                    counters.txPlan,
                    counters.rxDay,
                    counters.txDay,
                    counters.rxWeek,
                    counters.txWeek,
                    counters.rxMonth,
                    counters.txMonth));
        }

        for (final UsageCounters.PeriodType p : UsageCounters.PeriodType.values()) {
            final long timeSpent = timeSpentMs[p.ordinal()];
            final int sessionCount = sessionCnt[p.ordinal()];
            buff.append(String.format(",%d,%d", timeSpent, sessionCount));
        }
        return buff.toString();
    }


    // setter / getters


    public static String formatLabelsAsCsv(final String[] labels) {
        // Collapses ", " to "," in the string from Util.objArrayToString, giving the form
        // getLabelsFromCsv splits on.
        return Util.objArrayToString(labels).replace(", ", ",");
    }

    public static String[] getLabelsFromCsv(final String labelsAsCsv) {
        // An empty string yields a single empty label; the trim below removes spaces left around
        // each comma.
        final String[] labels = labelsAsCsv.split(",");

        for (int i = 0; i < labels.length; i++) {
            labels[i] = labels[i].trim();
        }
        return labels;
    }

    /**
     * Sets both forms together so labelsAsCsv and labels agree; the string itself is kept as
     * given, untrimmed.
     */
    public void setLabelsFromCsv(final String labelsAsCsv) {
        this.labelsAsCsv = labelsAsCsv;
        this.labels = AppUsage.getLabelsFromCsv(labelsAsCsv);
    }

    public String getPreferredLabel() {
        return labels[0];
    }

    // Usage-related methods.
    public long getTotalUsageForPeriodAndType(final UsageCounters.PeriodType periodType,
            final UsageCounters.UsageType usageType) {
        // Sums received and sent counts: rx 300 and tx 200 give 500.
        final long[] counters = getUsageForPeriodAndType(periodType, usageType);
        return counters[0] + counters[1];
    }

    public long[] getUsageForPeriodAndType(final UsageCounters.PeriodType periodType, final UsageCounters.UsageType usageType) {
        // Returns {rx, tx}; a PeriodType with no case below leaves both at zero.
        long rx = 0, tx = 0;
        final AppUsageCounters counters = usages[usageType.ordinal()];
        switch (periodType) {
        case PLAN:
            rx = counters.rxPlan;
            tx = counters.txPlan;
            break;
        case DAY:
            rx = counters.rxDay;
            tx = counters.txDay;
            break;
        case WEEK:
            rx = counters.rxWeek;
            tx = counters.txWeek;
            break;
        case MONTH:
            rx = counters.rxMonth;
            tx = counters.txMonth;
            break;
        }
        return new long[] { rx, tx };
    }

    /**
     * A PeriodType with no case below changes nothing.
     */
    public void setUsageForPeriodAndType(final UsageCounters.PeriodType periodType, final UsageCounters.UsageType usageType, final long rx, final long tx) {
        final AppUsageCounters counters = usages[usageType.ordinal()];
        switch (periodType) {
        case PLAN:
            counters.rxPlan = rx;
            counters.txPlan = tx;
            break;
        case DAY:
            counters.rxDay = rx;
            counters.txDay = tx;
            break;
        case WEEK:
            counters.rxWeek = rx;
            counters.txWeek = tx;
            break;
        case MONTH:
            counters.rxMonth = rx;
            counters.txMonth = tx;
            break;
        }
    }

    /**
     * dayTimeMs and dayNumSessions are today's running totals; their difference from the stored
     * DAY values is added to every period, which also brings DAY up to the given totals. Example:
     * DAY time 300 and WEEK 1000 with dayTimeMs 500 give a delta of 200, so DAY becomes 500 and
     * WEEK 1200. A total below the stored one gives a negative delta that lowers every period.
     */
    public void updateAnalytics(final long dayTimeMs, final int dayNumSessions) {
        final long deltaTimeSpentMs = dayTimeMs - timeSpentMs[UsageCounters.PeriodType.DAY.ordinal()];
        final int deltaSessionCount = dayNumSessions - sessionCnt[UsageCounters.PeriodType.DAY.ordinal()];
        for (final UsageCounters.PeriodType p : UsageCounters.PeriodType.values()) {
            updateAnalyticsForPeriod(p, deltaTimeSpentMs, deltaSessionCount);
        }
    }

    public void updateAnalyticsForPeriod(final UsageCounters.PeriodType periodType, final long deltaTimeSpentMs, final int deltaSessionCount) {
        timeSpentMs[periodType.ordinal()] += deltaTimeSpentMs;
        sessionCnt[periodType.ordinal()] += deltaSessionCount;
    }

    public void updateUsageForType(final UsageCounters.UsageType usageType, final long rxDelta, final long txDelta) {

        // The same delta goes into plan, day, week and month together, so the period counters move
        // in step until one of them is reset.
        final AppUsageCounters c = usages[usageType.ordinal()];

        c.rxPlan += rxDelta;
        c.txPlan += txDelta;

        c.rxDay += rxDelta;
        c.txDay += txDelta;

        c.rxWeek += rxDelta;
        c.txWeek += txDelta;

        c.rxMonth += rxDelta;
        c.txMonth += txDelta;
    }

    public UsageChangeData getChangeForUsageType(final UsageCounters.UsageType usageType) {
        return changes[usageType.ordinal()];
    }

    // Counters reset methods.

    public void resetAllCounters() {
        resetAllCountersForType(UsageCounters.UsageType.LOCAL);
        resetAllCountersForType(UsageCounters.UsageType.ROAMING);
        resetAllCountersForType(UsageCounters.UsageType.WIFI);
    }

    /**
     * Zeroes the type's usage counters and its change data; the latter also stamps a new reset
     * time.
     */
    public void resetAllCountersForType(final UsageCounters.UsageType usageType) {
        resetUsageCountersForType(usageType);
        resetChangeCountersForType(usageType);
    }

    public void resetUsageCountersForType(final UsageCounters.UsageType usageType) {
        usages[usageType.ordinal()].reset();
    }

    /**
     * Zeroes this one period for every UsageType, leaving other periods and the change data
     * untouched.
     */
    public void resetUsageCountersForPeriodType(final UsageCounters.PeriodType periodType) {
        for (final UsageCounters.UsageType usageType : UsageCounters.UsageType.values()) {
            setUsageForPeriodAndType(periodType, usageType, 0, 0);
        }
    }

    public void resetAllChangeCounters() {
        resetChangeCountersForType(UsageCounters.UsageType.LOCAL);
        resetChangeCountersForType(UsageCounters.UsageType.ROAMING);
        resetChangeCountersForType(UsageCounters.UsageType.WIFI);
    }

    public void resetChangeCountersForType(final UsageCounters.UsageType usageType) {
        getChangeForUsageType(usageType).reset();
    }

    public void resetAnalytics() {
        for (final UsageCounters.PeriodType p : UsageCounters.PeriodType.values()) {
            resetAnalyticsForPeriodType(p);
        }
    }

    public void resetAnalyticsForPeriodType(final UsageCounters.PeriodType periodType) {
        timeSpentMs[periodType.ordinal()] = 0;
        sessionCnt[periodType.ordinal()] = 0;
    }

    // Misc methods.

    @Override
    public AppUsage clone() {
        // super.clone copies field references, so the clone shares the usages, changes and
        // analytics arrays with this object, and a counter changed in one shows in the other.
        AppUsage object = null;
        try {
            object = (AppUsage) super.clone();
        } catch (final CloneNotSupportedException e) {
            // cannot happen: this class implements Cloneable
        }
        return object;
    }

    public void copyPeriodUsage(final UsageCounters.PeriodType periodType, final AppUsage dst) {
        AppUsage.copyPeriodUsage(periodType, this, dst);
    }

    /**
     * Overwrites dst's rx/tx for this period with src's, for each UsageType; dst's other periods
     * and analytics are kept.
     */
    public static void copyPeriodUsage(final UsageCounters.PeriodType periodType, final AppUsage src, final AppUsage dst) {

        for (final UsageCounters.UsageType usageType : UsageCounters.UsageType.values()) {
            final long[] counters = src.getUsageForPeriodAndType(periodType, usageType);
            dst.setUsageForPeriodAndType(periodType, usageType, counters[0], counters[1]);
        }
    }

// Debug methods.

    @Override
    public String toString()
    {
        return String.format("AppUsage for uid=%d (labels=\"%s\"), packageName=%s, uninstalled=%s\n", uid, labelsAsCsv, packageName, uninstalled);
    }

    public boolean hasUsageForCurrentPeriods() {
        // Running sum over types; the method returns true as soon as the sum exceeds zero, so
        // all-zero counters give false.
        boolean hasCounters = false;
        long countersSum = 0;

        for (final UsageCounters.UsageType usageType : UsageCounters.UsageType.values()) {
            final AppUsageCounters c = usages[usageType.ordinal()];

            countersSum += c.rxPlan + c.txPlan + c.rxDay + c.txDay + c.rxWeek + c.txWeek + c.rxMonth + c.txMonth;
            if (countersSum > 0) {
                hasCounters = true;
                break;
            }
        }

        return hasCounters;
    }

    // classes, interfaces, etc

    public static class UsageChangeData implements Serializable {

        public long rxDelta;
        public long txDelta;
        public long rxChange;
        public long txChange;

        public long changeCountersLastResetTime;

        /**
         * Starts with zeroed counters and the reset time set to now.
         */
        public UsageChangeData() {
            reset();
        }

        public UsageChangeData(final long rxDelta, final long txDelta, final long rxChange, final long txChange, final long resetTime) {
            this.rxDelta = rxDelta;
            this.txDelta = txDelta;
            this.rxChange = rxChange;
            this.txChange = txChange;
            this.changeCountersLastResetTime = resetTime;
        }

        public long getTotalDelta() {
            return rxDelta + txDelta;
        }

        public long getTotalChange() {
            return rxChange + txChange;
        }

        /**
         * Clears only the deltas; the change counters and reset time stay as they are.
         */
        public void resetDelta() {
            rxDelta = txDelta = 0;
        }

        /**
         * Full reset: zeroes changes and deltas and records the current wall-clock time in
         * milliseconds as the reset time.
         */
        public void reset() {
            rxChange = txChange = 0;
            resetDelta();
            changeCountersLastResetTime = System.currentTimeMillis();
        }
    }
}

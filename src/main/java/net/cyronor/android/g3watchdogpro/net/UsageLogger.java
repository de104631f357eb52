package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;

/**
 * Logs
 * <ul>
 * <li>traffic counter values, along with connectivity, tethering and counting method
 * information, to a text file; see documentation at {@link #logEntry}.
 * <li>generic lines of text
 * </ul>
 *
 * This class can be used like this:
 * <li>invoke {@link #logEntry} to insert current counter values
 * <li>at any moment, use {@link #getRecentLines} to get recently
 * logged counter lines
 * <li>The log file is kept below a maximum number of lines, oldest lines being dropped first.
 */
public final class UsageLogger {
    /**
     * Object holding data for a logged date, either traffic usage values themselves
     * (bytes counted by the app) or other stats "good to know".
     */
    public static final class UsageLogEntry {
        long rxBytes, txBytes;
        long rxLast, txLast;
        long deltaCounted;
        int mobileCx;
        boolean wifiConnected;
        Integer tethering;
        String iface;
        // Names of currently tethered interfaces
        String tetheredIfaces;
        int mobileCountingMethod;
        /**
         * Taken when the entry is built, not when it is written. Later, equal entries are never
         * logged, so their timestamps never appear.
         */
        long timestamp = System.currentTimeMillis();
        /**
         * 24-hour time of day with no date part, so the log cannot tell days apart.
         */
        static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

        /**
         * @param mobileCountingMethod see
         * {@link NetworkMonitor2.TrafficMode}
         */
        public UsageLogEntry(long rxb, long txb, long rxLast, long txLast,
                             long deltaCounted, int mobileCx,
                             boolean wifiConnected, Integer tethering, int mobileCountingMethod, String iface,
                             String tetheredIfaces) {
            this.rxBytes = rxb;
            this.txBytes = txb;
            this.rxLast = rxLast;
            this.txLast = txLast;
            this.deltaCounted = deltaCounted;
            this.mobileCx = mobileCx;
            this.wifiConnected = wifiConnected;
            this.tethering = tethering;
            this.mobileCountingMethod = mobileCountingMethod;
            // Nulls become "-" so equals() can call equals() on these strings and the column is
            // never empty.
            this.iface = (iface == null) ? "-" : iface;
            this.tetheredIfaces = tetheredIfaces == null ? "-" : tetheredIfaces;
        }

        @Override
        public final String toString() {
            // Leaves out deltaCounted and the timestamp. The counting method is printed one lower
            // than the stored value.
            return String.format("%d,%d,%d,%d,%d,%d,%s,%d,%s,%s", this.rxBytes,
                    this.txBytes, this.rxLast, this.txLast, this.mobileCx,
                    this.wifiConnected ? 1 : 0, (this.tethering != null) ? this.tethering : "?",
                    this.mobileCountingMethod - 1, this.iface, this.tetheredIfaces);
        }

        /**
         * Returns a short string telling how a value varies compared to the previous one.
         */
        static String trafficTrend(long currentValue, long previousValue) {
            // "+" when the counter grew, "---" when it dropped (for example after a reset), "="
            // when unchanged.
            return
                    currentValue > previousValue
                            ? "+"
                            : currentValue < previousValue
                              ? "---"
                              : currentValue == previousValue
                                ? "="
                                : previousValue - currentValue > 200 << 20
                                  ? "+++"
                                  : "+";
        }

        /**
         * Returns the short label of the given counting method.
         */
        static String countingMethodName(int method) {
            String m;
            // Any value other than PF or TS is labelled "NS".
            switch (method) {
                case NetworkMonitor2.TrafficMode.INTERFACE:
                    m = "PF";
                    break;
                case NetworkMonitor2.TrafficMode.TRAFFIC_STATS:
                    m = "TS";
                    break;
                default:
                    m = "NS"; // NetworkStats
                    break;
            }
            return m;
        }

        // End of formatting methods

        @Override
        public final boolean equals(Object o) {
            // The timestamp, rxLast, txLast and deltaCounted are not compared. Entries that differ
            // only in those are treated as duplicates and not logged.
            boolean eq = false;
            if ((o != null) && (o instanceof UsageLogEntry)) {
                UsageLogEntry other = (UsageLogEntry) o;
                eq |= other.rxBytes == this.rxBytes
                        && other.txBytes == this.txBytes
                        && other.mobileCx == this.mobileCx
                        && other.wifiConnected == this.wifiConnected
                        && other.tethering == this.tethering
                        && other.mobileCountingMethod == this.mobileCountingMethod
                        && other.iface.equals(this.iface)
                        && other.tetheredIfaces.equals(this.tetheredIfaces);
            }
            return eq;
        }
    }

    /****************************************************************************/

    public static final int MAX_LINE_COUNT = 1000;
    /**
     * 750 lines are kept after a trim, so the next trim comes only after about 250 more appends,
     * not on every line past the limit.
     */
    private static final int MAX_LINE_COUNT_AFTER = (int)(.75f * MAX_LINE_COUNT);
    /**
     * getRecentLines() returns at most this many lines.
     */
    private static final int MAX_VIEW_LINE_COUNT = 500;
    private BufferedWriter writer;
    private File logFile;
    private String fileName;
    private boolean useFilesDir;
    private boolean quietErrors;
    /** Set when the writer can't be created; no further logging is attempted then. */
    private boolean broken;
    /** Current number of lines in the log-file, avoids re-reading the file on each append. */
    private int lineCount;
    /**
     * Last entry logged. Used to avoid logging consecutive identical ones, that just increase file
     * size for no added value.
     */
    private UsageLogEntry lastEntry;

    public UsageLogger(String logFileName) {
        this.fileName = logFileName;
        this.useFilesDir = true;     // Use app files dir rather than SD card
        this.quietErrors = true;     // Don't throw on errors and don't log most of them
        this.writer = null;
        this.broken = false;
        this.lineCount = 0;
        // Null makes the next logEntry() write a header. The file is opened for append, so each
        // new logger writes another header line into an existing file.
        this.lastEntry = null;
    }

    /**
     * Convenience method to add a time prefix to the given line using same format than {@link #logEntry}.
     */
    public final void logLine(Context ctxt, String line) {
        // Does not change lastEntry, so a following entry equal to the last logged one is still
        // skipped.
        if (this.ensureOpen(ctxt)) {
            this.appendLine(String.format("%s,%s", UsageLogEntry.TIME_FORMAT.format(new Date()), line));
        }
    }

    /**
     * Logs an entry to this file (file could be created at first such call) unless
     * it has same content than the last logged one.
     * A header line with column names is written before the first entry.
     * <p>
     * Columns (comma-delimited):
     * <ul>
     * <li>time <strong>Hour:Minute:Sec</strong>
     * <li>RX counter, its variation compared to the previous entry, TX counter and its variation
     * ("+", "---", "=" or "+++"; blank for the first entry)
     * <li>rxLast, txLast and deltaCounted values
     * <li>mobile connection type, with "/R" appended when roaming; "-" if none
     * <li>"Wifi" if WiFi is connected, "-" otherwise
     * <li>tethering state: WT, UT or BT for WiFi, USB or Bluetooth tethering, combined with "+"
     * (like "WT+UT"); "-" if none, "?" if unknown
     * <li>mobile traffic counting method: PF, TS or NS
     * <li>network identifier and tethered interfaces ("-" if none)
     * </ul>
     */
    public final void logEntry(Context ctxt, UsageLogEntry currentEntry) {
        if (this.ensureOpen(ctxt)) {
            if (this.lastEntry == null) {
                // First logging to a fresh file: print column names
                String header = "time,"
                        + "rx[Ns]Bytes,rxVariation,tx[Ns]Bytes,txVariation,rxLast|rxNsDay,txLast|txNsDay,deltaCounted,"
                        + "mobileCx,wifiCx,tethering,mobileCountingMethod,iface,tetheredIfaces";
                this.appendLine(header);
            }
            // equals(null) is false, so the first entry after the header is always written.
            if (!currentEntry.equals(this.lastEntry)) {
                UsageLogEntry previousEntry = this.lastEntry;
                // The 14 fields must stay in the same order as the 14 header columns.
                String line = String.format((
                        "%s,%d,%s,%d,%s,%d,%d,%d,%s,%s,%s,%s,%s,%s"),
                        UsageLogEntry.TIME_FORMAT.format(new Date(currentEntry.timestamp)),
                        // current raw counters
                        currentEntry.rxBytes,
                        previousEntry != null
                                ? UsageLogEntry.trafficTrend(currentEntry.rxBytes, previousEntry.rxBytes)
                                : " ",
                        currentEntry.txBytes,
                        previousEntry != null
                                ? UsageLogEntry.trafficTrend(currentEntry.txBytes, previousEntry.txBytes)
                                : " ",
                        currentEntry.rxLast,
                        currentEntry.txLast,
                        currentEntry.deltaCounted,
                        (currentEntry.mobileCx != -1) ?
                            (NetInterfaces.mobileCxLabel(currentEntry.mobileCx) +
                                    (NetInterfaces.isRoaming(ctxt) ? "/R" : ""))
                            : "-",
                        currentEntry.wifiConnected ? "Wifi" : "-",
                        currentEntry.tethering == null ? "?" :
                            currentEntry.tethering == 0 ? "-" : (
                                ((currentEntry.tethering & 1) != 0 ? "WT" : "")
                                + ((currentEntry.tethering & 2) != 0 ? (currentEntry.tethering & 1) != 0 ? "+UT" : "UT" : "")
                                + ((currentEntry.tethering & 4) != 0 ? (currentEntry.tethering & 3) != 0 ? "+BT" : "BT" : "")),
                        UsageLogEntry.countingMethodName(currentEntry.mobileCountingMethod),
                        currentEntry.iface,
                        currentEntry.tetheredIfaces
                        ); // end of format() call

                this.appendLine(line);
                // Set only after a write, so deduplication always compares against the last line
                // actually logged.
                this.lastEntry = currentEntry;
            }
        }
    }

    /**
     * Convenience method that builds an entry from received parameters and other context data, and logs
     * it to file.
     */
    public final void logUsage(Context ctxt, long rxb, long txb, long rxLast, long txLast, long deltaCounted) {
        this.logEntry(ctxt, buildEntry(ctxt, rxb, txb, rxLast, txLast, deltaCounted));
    }

    /**
     * Utility method that contextualizes a usage update (ie, adds WiFi/cellular connectivity
     * state, etc)
     */
    public static UsageLogEntry buildEntry(Context ctxt, long rxb, long txb, long rxLast, long txLast, long deltaCounted) {
        // The method is NS when NetworkStats access is granted. Otherwise it is PF when mobile
        // traffic is not counted, else TS.
        boolean nsOk = NetworkMonitor2.hasNetStatsAccess(ctxt);
        boolean useTqStats = !NetworkMonitor2.shouldCountMobile(ctxt);
        boolean wifiConnected = NetInterfaces.isWifiConnected(ctxt);
        int mobileCx = -1;
        // A network identifier is recorded only without NetworkStats access: the mobile operator
        // in PF mode, or the WiFi SSID when there is no mobile link.
        String iface = null; // Use network identifier to differentiate situations
        if (NetInterfaces.hasMobileLink(ctxt)) {
            mobileCx = NetInterfaces.mobileCxOf(NetInterfaces.activeMobileInfo(ctxt));
            if (useTqStats && !nsOk) {
                iface = NetInterfaces.mobileOperator(ctxt);
            }
        } else if (wifiConnected && !nsOk) {
            iface = NetInterfaces.wifiSsid(ctxt);
        }
        int mobileCountingMethod =
                nsOk
                        ? NetworkMonitor2.TrafficMode.PUSH
                        : useTqStats
                          ? NetworkMonitor2.TrafficMode.INTERFACE
                          : NetworkMonitor2.TrafficMode.TRAFFIC_STATS;
        // This may create the tracker and register its receiver. tetherState is read without a
        // refresh, so it can still be null, which is logged as "?".
        TetherTracker tracker = TetherTracker.getInstance(ctxt);
        Integer tethering = tracker.tetherState;
        String tetheredIfaces;
        if (tethering == null) {
            tetheredIfaces = "?";
        } else if (tethering == 0) {
            tetheredIfaces = "-";
        } else {
            // Names are joined with "+" in WiFi, USB, Bluetooth order.
            StringBuilder buf = new StringBuilder();
            if (tracker.wifiInterface != null) {
                buf.append(tracker.wifiInterface);
            }
            if (tracker.usbInterface != null) {
                if (buf.length() > 0) {
                    buf.append("+");
                }
                buf.append(tracker.usbInterface);
            }
            if (tracker.bluetoothInterface != null) {
                if (buf.length() > 0) {
                    buf.append("+");
                }
                buf.append(tracker.bluetoothInterface);
            }
            tetheredIfaces = buf.toString();
        }
        UsageLogEntry entry = new UsageLogEntry(rxb, txb, rxLast, txLast, deltaCounted, mobileCx,
                wifiConnected, tethering, mobileCountingMethod, iface, tetheredIfaces);
        return entry;
    }

    /**
     * Tries to create writer (if not already done before). If necessary, truncates the log file
     * once it contains more than {@link #MAX_LINE_COUNT} lines.
     *
     * @return <code>true</code> if a log write can proceed; <code>false</code>
     * upon creation error or if logger was already marked as broken before
     */
    private boolean ensureOpen(Context ctxt) {
        // After one failed open, broken stays set and no retry is ever made. The file's lines are
        // counted once, at the first successful open. After that lineCount tracks appends.
        boolean canLog = false;

        if (!this.broken) {
            if (this.writer == null) {
                if (!this.openWriter(ctxt)) {
                    return canLog;
                }
                // Count lines currently in the log file once, then track appends
                this.lineCount = this.readLines().size();
            }
            // The check runs before writing, so the file can hold a line or two over the limit
            // until the next call trims it.
            if (this.lineCount > MAX_LINE_COUNT) {
                this.truncate();
            }
            canLog = true;
        }

        return canLog;
    }

    private boolean openWriter(Context ctxt) {
        // Create log file name in specified base folder
        File logFileFolder =
                this.useFilesDir ? ctxt.getFilesDir() : SdCardHelper2.getAppDir(ctxt);
        this.logFile = new File(logFileFolder, this.fileName);
        try {
            // Append mode keeps lines written by earlier loggers and earlier runs.
            this.writer = new BufferedWriter(new FileWriter(this.logFile, true));
        } catch (IOException e) {
            this.writer = null;
            this.broken = true;

            String errMsg = String
                    .format("Can't create writer for %s: %s", this.fileName, e);

            // By default only a warning is logged. With quietErrors off, the failure is thrown.
            if (!this.quietErrors) {
                throw new LoggedException("3gwp.countingLogger", errMsg);
            } else if (Log.isLoggable("3gwp.countingLogger", Log.WARN)) {
                Log.w("3gwp.countingLogger", errMsg);
            }
        }
        return !this.broken;
    }

    /**
     * Appends a single line to the log file, keeping track of line count
     * to avoid having to do the size check with each such operation.
     */
    private synchronized void appendLine(String line) {
        try {
            this.writer.write(line + "\n");
            // Flushed at once because truncate(), readLines() and getRecentLines() read the file
            // through their own readers.
            this.writer.flush();

            this.lineCount++;
        } catch (IOException e) {
            if (!this.quietErrors) {
                if (Log.isLoggable("3gwp.countingLogger", Log.WARN)) {
                    Log.w("3gwp.countingLogger",
                            String.format("Can't write to %s: %s", this.fileName, e));
                }
            }
        }
    }

    /**
     * When the log file has more than {@link #MAX_LINE_COUNT} lines, keeps only the
     * {@link #MAX_LINE_COUNT_AFTER} most recent ones.
     *
     * @return <code>true</code> if truncation was needed
     */
    private synchronized boolean truncate() {
        boolean needed = false;
        List<String> lines = this.readLines();
        int currentLineCount = lines.size();
        if (currentLineCount > MAX_LINE_COUNT) {
            needed = true;
            try {
                // Keep only the most recent lines
                BufferedWriter writer = new BufferedWriter(new FileWriter(this.logFile));
                try {
                    for (int i = currentLineCount - MAX_LINE_COUNT_AFTER; i < currentLineCount; i++) {
                        writer.write(lines.get(i) + "\n");
                    }
                    // Reached only if every line was rewritten. After a failure lineCount stays
                    // above the limit, so the trim is tried again before the next write.
                    this.lineCount = MAX_LINE_COUNT_AFTER;
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                if (!this.quietErrors) {
                    if (Log.isLoggable("3gwp.countingLogger", Log.WARN)) {
                        Log.w("3gwp.countingLogger",
                                String.format("Can't truncate %s: %s", this.fileName, e));
                    }
                }
            }
        }
        return needed;
    }

    /**
     * Returns the last {@link #MAX_VIEW_LINE_COUNT} lines of this counting log.
     */
    public final synchronized String getRecentLines() {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        int lineCount = this.readLines().size();
        for (String line : this.readLines()) {
            if (i++ >= lineCount - MAX_VIEW_LINE_COUNT) {
                buf.append(line).append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Returns the lines of the log file as a {@link List} object.
     * Works fine only as long as MAX_LINE_COUNT is not too high, because all lines are loaded in memory at once.
     */
    private synchronized List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        // Before the first open, or when the file does not exist, the result is an empty list.
        if ((this.logFile != null) && this.logFile.exists()) {
            try {
                FileReader reader = new FileReader(this.logFile);
                BufferedReader buffer = new BufferedReader(reader);
                try {
                    for (String line = buffer.readLine(); line != null; line = buffer.readLine()) {
                        lines.add(line);
                    }
                } finally {
                    buffer.close();
                    reader.close();
                }
            } catch (IOException e) {
                if (!this.quietErrors) {
                    if (Log.isLoggable("3gwp.countingLogger", Log.WARN)) {
                        Log.w("3gwp.countingLogger",
                                String.format("Can't read from %s: %s", this.fileName, e));
                    }
                }
            }
        }
        return lines;
    }
}

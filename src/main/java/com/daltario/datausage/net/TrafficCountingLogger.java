/*
 * Appends traffic counter snapshots and free-text messages as comma-separated lines to a log file,
 * keeping the file bounded in size. Each record call first goes through preRecord. On the first
 * call it opens an appending writer and counts the lines already in the file, and it trims the
 * file once that count passes the maximum. Then write appends one line and bumps the in-memory
 * line counter. getRecord gathers connection, counting-method and tethering state into a
 * CountingRecord, and toRichString renders it with trend marks relative to the last record
 * written. Once the writer cannot be opened, the logger stays unavailable and later record calls
 * do nothing.
 */
package com.daltario.datausage.net;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.Util;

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

/**
 * Utility. Log network traffic counter values to file.
 */
public class TrafficCountingLogger {

    private static final String TAG = "3gw.countingLogger";

    /**
     * Line count that triggers truncation: once lineCnt exceeds it, the file is cut back to
     * LOG_FILE_TRUNCATED_LINE_CNT lines.
     */
    private static final int LOG_FILE_MAX_LINES          = 1000;
    /**
     * Number of most recent lines a truncation keeps; e.g. with 1005 lines in the file, the lines
     * at indices 255 to 1004 survive.
     */
    private static final int LOG_FILE_TRUNCATED_LINE_CNT = 750;

    private File logFile;
    private String logFilename;
    private BufferedWriter writer;

    /**
     * Lines in the file as tracked in memory: seeded from the file when the writer is opened,
     * incremented per successful write and reset to the kept count after a truncation.
     */
    private int lineCnt;

    /**
     * Set only when the writer cannot be created and never cleared afterwards, so the instance
     * stays disabled for its lifetime.
     */
    private boolean loggerUnavailable;  // no further operations if true
    /**
     * When true, a failure to create the writer is only logged as a warning instead of raising
     * G3WatchdogException; read, write and truncate failures are logged only when it is false.
     */
    private boolean failSilently;

    /**
     * Last record actually written; it suppresses duplicates, decides when the CSV header is
     * emitted and is the baseline for trend marks.
     */
    private CountingRecord lastRecorded;


    public TrafficCountingLogger(String logFilename, boolean failSilently) {
        this.logFilename = logFilename;
        this.failSilently = failSilently;
        writer = null;
        loggerUnavailable = false;
        lineCnt = 0;
        lastRecorded = null;
    }


    /**
     * Prefixes the message with the current time as HH:mm:ss; it writes no header and leaves
     * lastRecorded untouched, so duplicate suppression is unaffected.
     */
    public void record(Context context, String msg) {

        if (!preRecord(context)) {
            return;
        }

        write(context, String.format("%s,%s", CountingRecord.sdf.format(new Date()), msg));
    }


    /**
     * Writes the record unless it equals the last one recorded; a CSV header precedes the first record.
     */
    public void record(Context context, CountingRecord record) {

        if (!preRecord(context)) {
            return;
        }

        // lastRecorded is null only before the first structured record of this instance, so the
        // header is written once per logger instance, even when the file already holds earlier
        // lines.
        if (lastRecorded == null) {
            write(context, "time,rx[Ns]Bytes,rxVariation,tx[Ns]Bytes,txVariation,rxLast|rxNsDay,txLast|txNsDay,deltaCounted,mobileCx,wifiCx,tethering,mobileCountingMethod,iface,tetheredIfaces");
        }

        // equals compares counters, network class, Wi-Fi, tethering, counting method and interface
        // names but not the timestamp, rxLast, txLast or deltaCounted, so a record differing only
        // in those is skipped.
        if (!record.equals(lastRecorded)) {
            write(context, record.toRichString(context, lastRecorded));
            lastRecorded = record;
        }
    }


    /**
     * Builds a snapshot from the given counters and the current device state, then logs it through
     * the duplicate-suppressing path.
     */
    public void record(Context context, long rxUidStat, long txUidStat, long rxLastCounted, long txLastCounted, long deltaTotal) {

        record(context, getRecord(context, rxUidStat, txUidStat, rxLastCounted, txLastCounted, deltaTotal));
    }


    /**
     * Device state is read at call time; when mobile is reported connected it takes priority over
     * Wi-Fi for the interface lookup.
     */
    public CountingRecord getRecord(Context context, long rxUidStat, long txUidStat, long rxLastCounted, long txLastCounted, long deltaTotal) {

        boolean useNsApi = NetworkMonitor.useNetworkStatsFunctions(context);
        boolean useTsApi = NetworkMonitor.useTrafficStatsFunctions(context);

        boolean connectedWifi    = NetHelper.isConnectedToInternetViaWifi(context);
        boolean connectedMobile  = NetHelper.isConnectedToInternetViaMobile(context);
        // -1 marks no mobile connection, which getMobileNetStateStr prints as "-".
        int mobileNetClass = -1;

        String nwIfaceName = null;
        // The interface name is looked up for mobile only when neither stats API is in use, and
        // for Wi-Fi only when NetworkStats is not in use; otherwise it stays null and the record
        // shows "-".
        if (connectedMobile) {
            int mobileNetworkType = NetHelper.getNetworkSubtype(context);
            mobileNetClass = NetHelper.getNetworkClass(mobileNetworkType, true);
            if (!useTsApi && !useNsApi) {
                nwIfaceName = NetHelper.getMobileNetworkInterfaceName(context);
            }
        }
        else if (connectedWifi && !useNsApi) {
            nwIfaceName = NetHelper.getWifiNetworkInterfaceName(context);
        }

        NetworkMonitor.UsageCountingMethod countingMethod;
        // NetworkStats wins when both APIs report usable; PRE_FROYO is the fallback when neither
        // does.
        if (useNsApi) {
            countingMethod = NetworkMonitor.UsageCountingMethod.NETWORK_STATS;
        }
        else if (useTsApi) {
            countingMethod = NetworkMonitor.UsageCountingMethod.TRAFFIC_STATS;
        }
        else {
            countingMethod = NetworkMonitor.UsageCountingMethod.PRE_FROYO;
        }


        TetheringStateTracker tethering = TetheringStateTracker.createOrGetInstance(context);

        String tetherIfaceNames = getTetheredInterfaceNames(tethering);


        CountingRecord rec = new CountingRecord(
            rxUidStat, txUidStat, rxLastCounted, txLastCounted, deltaTotal,
            mobileNetClass, connectedWifi, tethering.getState(), countingMethod, nwIfaceName, tetherIfaceNames);

        return rec;

    }


    /**
     * Joins the Wi-Fi, USB and Bluetooth tethered interface names with "+", skipping null ones,
     * e.g. "wlan0" and "rndis0" give "wlan0+rndis0". It returns "?" for an unknown state, "-" for
     * state 0, and an empty string if the state is nonzero but no name is known.
     */
    private String getTetheredInterfaceNames(TetheringStateTracker tethering) {

        Integer tetherState = tethering.getState();

        if (tetherState == null) {
            return "?";
        }

        if (tetherState == 0) {
            return "-";
        }

        StringBuilder sb = new StringBuilder();

        String wifiTetherIfaceName = tethering.getWifiTetheredInterfaceName();
        if (wifiTetherIfaceName != null) {
            sb.append(wifiTetherIfaceName);
        }

        String usbTetherIfaceName = tethering.getUsbTetheredInterfaceName();
        if (usbTetherIfaceName != null) {
            if (sb.length() > 0) {
                sb.append("+");
            }
            sb.append(usbTetherIfaceName);
        }

        String bluetoothTetherIfaceName = tethering.getBluetoothTetheredInterfaceName();
        if (bluetoothTetherIfaceName != null) {
            if (sb.length() > 0) {
                sb.append("+");
            }
            sb.append(bluetoothTetherIfaceName);
        }

        return sb.toString();
    }


    /**
     * Gate run before every write: returns false when the logger is disabled or the writer can't
     * be opened, and trims an oversized file before the new line is added.
     */
    private boolean preRecord(Context context) {

        if (loggerUnavailable) {
            return false;
        }

        if (writer == null) { // no write initiated yet
            if (!initWriter(context)) {
                return false;
            }
            // initWriter must run first because it sets logFile, which readLogFileLines needs;
            // counting the existing lines makes the size limit cover content from earlier
            // sessions.
            lineCnt = readLogFileLines().size();
        }

        // The check runs before the write, so the file can reach 1001 lines; the next call then
        // cuts it to 750 before writing.
        if (lineCnt > LOG_FILE_MAX_LINES) {
            truncateFileIfTooBig(context);
        }

        return true;
    }


    /**
     * Opens the log file in append mode. On IOException it marks the logger unavailable and either
     * throws G3WatchdogException or, when failing silently, logs a warning and returns false.
     */
    private boolean initWriter(Context context) {
        logFile = Util.get3gwFilePath(context, logFilename);
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
            writer = null;
            loggerUnavailable = true;
            String msg = String.format("Can't create writer for %s: %s", logFilename, e);
            if (!failSilently) {
                throw new G3WatchdogException(TAG, msg);
            }
            else if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, msg);
            }
        }

        return loggerUnavailable ? false : true;
    }


    /**
     * Flushes right away so each line is in the file before a later truncation re-reads it;
     * lineCnt grows only after the write and flush both succeed.
     */
    private synchronized void write(Context context, String msg) {

        try {
            writer.write(msg + "\n");
            writer.flush();
            lineCnt++;
        }
        catch (IOException e) {
            if (!failSilently && Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("Can't write to %s: %s", logFilename, e));
            }
        }
    }


    /**
     *
     * @param context
     * @return true if file truncated
     */
    private synchronized boolean truncateFileIfTooBig(Context context) {

        // Re-reads the file instead of trusting lineCnt, so truncation happens only when the file
        // itself is over the limit.
        List<String> lines = readLogFileLines();
        int lineCnt = lines.size();
        boolean didTruncate = false;

        if (lineCnt > LOG_FILE_MAX_LINES) {
            didTruncate = true;
            try {
                // Opening without append empties the file; the lines to keep are already held in
                // memory.
                BufferedWriter newWriter = new BufferedWriter(new FileWriter(logFile));
                try {
                    // Copies the last LOG_FILE_TRUNCATED_LINE_CNT lines in order; the count here
                    // exceeds 1000, so the start index is positive.
                    for (int i = lineCnt - LOG_FILE_TRUNCATED_LINE_CNT; i < lineCnt; i++) {
                        String line = lines.get(i);
                        newWriter.write(line + "\n");
                    }
                    // Assigns the field, not the local of the same name; if a write throws first,
                    // the old count remains.
                    this.lineCnt = LOG_FILE_TRUNCATED_LINE_CNT;
                } finally {
                    newWriter.close();
                }
            }
            catch (IOException e) {
                if (!failSilently && Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, String.format("Can't truncate %s: %s", logFilename, e));
                }
            }
        }

        return didTruncate;
    }


    /**
     * Returns the logged content as a single string.
     *
     * @param maxLines number of lines to return at most; all lines if not positive
     */
    public synchronized String getLogContent(int maxLines) {

        StringBuilder content = new StringBuilder();
        List<String> lines = readLogFileLines();
        // Start index for the last maxLines lines, e.g. 10 lines and maxLines 3 give 7; if
        // maxLines exceeds the line count the index is negative and every line is returned.
        int firstLine = maxLines <= 0 ? 0 : (lines.size() - maxLines);
        int lineIdx = 0;
        for (String line : readLogFileLines()) {
            // The post-increment compares the index before it advances, so lineIdx matches the
            // current line's position.
            if (lineIdx++ >= firstLine) {
                content.append(line).append('\n');
            }
        }
        return content.toString();
    }


    /**
     * Read the log file and return each line as a separate String.
     */
    public synchronized List<String> readLogFileLines() {

        // Empty when logFile is not yet set (only initWriter sets it), when the file doesn't exist
        // or can't be opened; a read error mid-file keeps the lines read so far.
        List<String> lines = new ArrayList<>();

        if (logFile != null && logFile.exists()) {

            try(FileReader fReader = new FileReader(logFile)) {

                try(BufferedReader reader = new BufferedReader(fReader)) {

                    String line = reader.readLine();
                    while (line != null) {
                        lines.add(line);
                        line = reader.readLine();
                    }
                }
            }
            catch (IOException e) {
                if (!failSilently && Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, String.format("Can't read from %s: %s", logFilename, e));
                }
            }
        }

        return lines;

    }


    /**
     * Snapshot of counters and connection state, stamped with its creation time; toString gives a
     * compact numeric form and toRichString the row matching the header that record writes.
     */
    public static class CountingRecord {

        final static String ROAMING_INDICATOR = "/R";
        final static long HIGHLIGHT_INCREASE_THRESHOLD = 200*1024*1024;

        /**
         * Time of day only, so log lines carry no date.
         */
        static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        long timestamp;

        long rxBytes;
        long txBytes;

        long rxLast;
        long txLast;

        long deltaCounted;

        int mobileNetworkClass;
        boolean connectedWifi;
        Integer tetheringState;
        NetworkMonitor.UsageCountingMethod countingMethod;
        String ifaceName;
        String tetherIfaceNames;

        public CountingRecord(long rxBytes, long txBytes, long rxLast, long txLast, long deltaCounted,
                              int mobileNetworkClass, boolean wifiConnected, Integer tetheringState,
                              NetworkMonitor.UsageCountingMethod countingMethod,
                              String ifaceName, String tetheredIfaceNames) {

            timestamp = System.currentTimeMillis();

            this.rxBytes = rxBytes;
            this.txBytes = txBytes;

            this.rxLast = rxLast;
            this.txLast = txLast;

            this.deltaCounted = deltaCounted;

            this.mobileNetworkClass = mobileNetworkClass;
            this.connectedWifi = wifiConnected;
            this.tetheringState = tetheringState;
            this.countingMethod = countingMethod;
            // Null names become "-", which lets equals call equals on both name fields without a
            // null check.
            this.ifaceName = (ifaceName != null) ? ifaceName : "-";
            this.tetherIfaceNames = (tetheredIfaceNames != null) ? tetheredIfaceNames : "-";
        }


        @Override
        public String toString() {
            // Raw values separated by commas: the counting method appears as its enum ordinal, an
            // unknown tethering state as "?", and the timestamp and deltaCounted are left out.
            return String.format("%d,%d,%d,%d,%d,%d,%s,%d,%s,%s",
                    rxBytes,
                    txBytes,
                    rxLast,
                    txLast,
                    mobileNetworkClass,
                    connectedWifi ? 1 : 0,
                    tetheringState != null ? tetheringState : "?",
                    countingMethod.ordinal(),
                    ifaceName,
                    tetherIfaceNames);
        }


        public String toRichString(Context context, CountingRecord lastRecord) {

            String rxStr = Long.toString(rxBytes);
            String txStr = Long.toString(txBytes);

            String rxIndicator;
            String txIndicator;

            // Trend marks are shown only against a previous record that used the same counting
            // method; otherwise both marks are a blank.
            boolean countingMethodChanged = lastRecord != null && (countingMethod != lastRecord.countingMethod);

            if (lastRecord != null && !countingMethodChanged) {

                // e.g. rxBytes 5000 after 4000 gives "+", after 6000 gives "---", and after 5000
                // gives "=".
                rxIndicator = getTrendMark(rxBytes, lastRecord.rxBytes);
                txIndicator = getTrendMark(txBytes, lastRecord.txBytes);
            }
            else { // no last record, or its countingMethod is different
                rxIndicator = " ";
                txIndicator = " ";
            }

            // Fourteen fields in header order: time, rx, rx mark, tx, tx mark, rxLast, txLast,
            // delta, mobile class, Wi-Fi, tethering, method, interface, tethered interfaces.
            String recStr = String.format("%s,%s,%s,%s,%s,%d,%d,%d,%s,%s,%s,%s,%s,%s",
                    sdf.format(new Date(timestamp)),
                    rxStr,
                    rxIndicator,
                    txStr,
                    txIndicator,
                    rxLast,
                    txLast,
                    deltaCounted,
                    getMobileNetStateStr(context),
                    connectedWifi ? "Wifi" : "-",
                    getTetheringStateStr(),
                    getCountingMethodStr(countingMethod),
                    ifaceName,
                    tetherIfaceNames);

            return recStr;
        }

        /**
         * Two-letter code for the rich string; an enum value not listed falls back to "NS".
         */
        private String getCountingMethodStr(NetworkMonitor.UsageCountingMethod countingMethod) {

            switch (countingMethod) {
                case NETWORK_STATS:  return "NS";
                case PRE_FROYO:      return "PF";
                case TRAFFIC_STATS:  return "TS";
                default:             return "NS";
            }
        }


        /**
         * Returns "+" for an increase, "---" for a decrease and "=" when the values are equal.
         */
        private String getTrendMark(long newValue, long oldValue) {

            if (newValue > oldValue) {
                return "+";
            }

            if (newValue < oldValue) {
                return "---";
            }

            if (newValue == oldValue) {
                return "=";
            }

            if (oldValue - newValue > 200*1024*1024) {
                return "+++";
            }

            return "+";
        }


        /**
         * Roaming status is read when the string is built, not when the record was created, so
         * "/R" reflects the state at logging time.
         */
        private String getMobileNetStateStr(Context context) {

            if (mobileNetworkClass != -1) {
                StringBuilder sb = new StringBuilder(NetHelper.getNetworkClassName(mobileNetworkClass));
                if (NetHelper.isRoaming(context)) {
                    sb.append(ROAMING_INDICATOR);
                }
                return sb.toString();
            }
            else {
                return "-";
            }
        }


        /**
         * An unknown state gives "?" and 0 gives "-"; e.g. state 3 gives "WT+UT" and state 6 gives
         * "UT+BT".
         */
        private String getTetheringStateStr() {

            if (tetheringState == null) {
                return "?";
            }

            if (tetheringState == 0) {
                return "-";
            }

            // bit flags: 1 = wifi, 2 = USB, 4 = bluetooth tethering
            StringBuilder sb = new StringBuilder();
            if ((tetheringState & 1) != 0) {
                sb.append("WT");
            }
            if ((tetheringState & 2) != 0) {
                if (sb.length() > 0) {
                    sb.append("+");
                }
                sb.append("UT");
            }
            if ((tetheringState & 4) != 0) {
                if (sb.length() > 0) {
                    sb.append("+");
                }
                sb.append("BT");
            }

            return sb.toString();
        }


        @Override
        public boolean equals(Object other) {

            if (other == null || !(other instanceof CountingRecord)) {
                return false;
            }

            CountingRecord o = (CountingRecord) other;

            return (o.rxBytes == this.rxBytes && o.txBytes == this.txBytes &&
                    o.mobileNetworkClass == this.mobileNetworkClass &&
                    o.connectedWifi == this.connectedWifi &&
                    o.tetheringState == this.tetheringState &&
                    o.countingMethod == this.countingMethod &&
                    o.ifaceName.equals(this.ifaceName) &&
                    o.tetherIfaceNames.equals(this.tetherIfaceNames));
        }

    }

}

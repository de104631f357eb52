/*
 * Keeps one DayData record for the current day in memory and saves it, one file per day, named by
 * date in the 3gw files directory, together with a list of older day files waiting to be reported.
 * Network usage, app install and uninstall, and app foreground-session callbacks all update
 * todayData under the shared static lock, while a Timer periodically calls saveTodayData.
 * onDayChanged saves the current record, then loads or creates the record for the new date through
 * loadOrCreateData. That call also rebuilds the previous-days list and notifies day data
 * listeners. Static helpers read day files as JSON or CSV and rename legacy single-file names to
 * dated ones, and listeners are held through weak references that are purged once collected.
 */
package com.daltario.datausage.analytics;

import app.pkgcheck.PackageVerifier;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.NetHelper;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.report.AppDataUsageListener;
import com.daltario.datausage.report.DataUsageListener;
import com.daltario.datausage.usage.UsageCounters;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.TimeChangeDetector;
import com.daltario.datausage.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps track of usage and app per-day stats.
 * It is in fact a manager for "today" data, and it's the only entry point to manipulate and retrieve
 * data from persisted "day data" files and the loaded "today data."
 */

public class AnalyticsCollector implements ParamsMgr.ParamsUpdateListener,
        AppAnalyticsSource, AppWatcherListener, DayDataMgr,
        AppDataUsageListener, DataUsageListener, InstalledAppsMgr.AppInstallListener {
    private static final String TAG = "3gw.AnalyticsCollector";
    private static final String DAY_DATA_FILENAME = "alix-%s.dat";    // single file/day, day as YYYYMMDD file suffix
    /**
     * Used to list only the dated day files; a name must carry exactly eight digits, so the legacy
     * alix.dat and alix-last.dat names never match.
     */
    private static final Pattern DAY_DATA_FILENAME_PATTERN = Pattern.compile("alix-\\d{8}+\\.dat"); // see DAY_DATA_FILENAME
    private static final String LEGACY_DAY_DATA_FILENAME = "alix.dat";
    private static final String LEGACY_PREV_DAY_DATA_FILENAME = "alix-last.dat";
    private static final String LEGACY_DATA_SENT_BACKUP_FILENAME = "alix-last.dat.bak";        // ...with an additional .bak extension
    /**
     * With 7, loadOrCreateData lists files dated from seven days before today up to yesterday,
     * both ends included.
     */
    private static final int DATA_KEEP_MAX_DAYS = 7;    // days of history data to keep before today
    private static final boolean PURGE_OFF_RANGE_DATA_FILES = false;
    /**
     * Gives the fixed-width yyyyMMdd part of day file names, so comparing two file names as
     * strings orders them by date.
     */
    private static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private static final boolean JSON_PRETTY_PRINT = false;

    private static final int DEFAULT_BACKUP_INTERVAL_SECS = 300;    // 5 min

    // Persistence settings.
    private static final SerializeMethod PERSISTENCE_SERIALIZE_METHOD = SerializeMethod.JSON;

    /**
     * Static so the static loaders and the legacy migration share it with the instance; it guards
     * file reads and writes and the updates of todayData and previousDaysFiles done by the
     * callbacks.
     */
    private static Object lock = new Object();
    // data itself
    private DayData todayData;
    /**
     * Rebuilt by each loadOrCreateData call and shrunk by onDataReported; getPreviousDaysFiles
     * hands out this same list object.
     */
    private List<File> previousDaysFiles;   // ordered from oldest to most recent (YYYYMMDD)

    // params related
    private Params params;
    /**
     * Set from params or DEFAULT_BACKUP_INTERVAL_SECS and refreshed by onParamsUpdated;
     * enableAutoBackups reads it only when it creates a new Timer.
     */
    private int backupIntervalSecs;

    // save settings
    private Timer timer;

    private Context context;
    /**
     * Uid of the app whose session start was last counted; used to skip repeated session starts
     * for that app, and reset to 0 on a day change.
     */
    private int foregroundAppUid;

    /**
     * Weak references so registration does not keep listeners alive; entries whose referent is
     * gone are skipped and purged later. Each list also serves as its own monitor.
     */
    private List<WeakReference<DayDataMgr.Listener>> dayDataChangesListeners;
    private List<WeakReference<AppAnalyticsListener>> analyticsListeners;

    /**
     * Single shared instance, created by createOrGetInstance and read by getInstance.
     */
    private static AnalyticsCollector singleton = null;

    /**
     * Without a ParamsMgr, params stays null and the backup interval falls back to 300 s. Data is
     * loaded and saved before the timer starts, so the first automatic backup runs one full
     * interval after construction.
     */
    private AnalyticsCollector(Context context, ParamsMgr paramsMgr) {
        this.context = context;

        if (paramsMgr != null) {
            this.params = new Params(paramsMgr);
            this.backupIntervalSecs = params.getDcBackupIntervalSecs();
            paramsMgr.registerListener(this);
        } else {
            this.params = null;
            this.backupIntervalSecs = DEFAULT_BACKUP_INTERVAL_SECS;
        }
        this.foregroundAppUid = 0;
        this.dayDataChangesListeners = new ArrayList<>();
        this.analyticsListeners = new ArrayList<>();

        // Load today data from disk if there is, otherwise create today, and initiate previous day list.
        loadOrCreateData();

        // enableAutoBackups schedules only when no timer exists, so the field must be null before
        // that call.
        this.timer = null;
        enableAutoBackups();
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance as
     * it is. Being synchronized on the class, two racing first calls still create a single
     * instance.
     */
    public static synchronized AnalyticsCollector createOrGetInstance(Context context,
                                                                      ParamsMgr paramsMgr) {
        if (singleton == null) {
            singleton = new AnalyticsCollector(context, paramsMgr);
        }
        return singleton;
    }

    /**
     * Throws G3WatchdogException instead of returning null when createOrGetInstance has not run
     * yet.
     */
    public static synchronized AnalyticsCollector getInstance() {
        if (singleton == null) {
            throw new G3WatchdogException(TAG, "Can't get AnalyticsCollector singleton: not created yet.");
        }
        return singleton;
    }

    /**
     * Turns any failure of loadDayDataFromFile, such as an unreadable file or content that is
     * neither JSON nor CSV, into null; a null file also gives null.
     */
    public static DayData loadDayDataFromFileOrNull(Context context, File file) {
        DayData dayData = null;
        try {
            dayData = loadDayDataFromFile(context, file);
        } catch (Exception e) {
        }
        return dayData;
    }

    /**
     * Passes only the file name to Util.readFrom3gwFile, so the directory part of the argument is
     * not used. The content is parsed as JSON first; on JSONException the CSV constructor of
     * DayData is tried. A null file returns null, unreadable content throws G3WatchdogException,
     * and any parse failure is logged at DEBUG and rethrown.
     */
    public static DayData loadDayDataFromFile(Context context, File file) {
        DayData dayData = null;
        if (file != null) {
            synchronized(lock) {
                String content = Util.readFrom3gwFile(context, file.getName());
                if (content == null) {
                    throw new G3WatchdogException(TAG, "File '%s' not found or cannot be read", file.getName());
                }
                try {
                    try {
                        dayData = new DayData(context, new JSONObject(content));
                    } catch (JSONException ignored) {

                        // Not JSON: fall back to CSV decoding.
                        dayData = new DayData(context, content);
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format("Can't load day data from file %s (%s)", file, e));
                    }
                    throw e;
                }
            }
        }
        return dayData;
    }

    /**
     * Only the date part of dc is used; a calendar on day D gives alix-D.dat with D written as
     * yyyyMMdd.
     */
    private static String getDayDataFilename(Calendar dc) {
        return String.format(DAY_DATA_FILENAME, FILE_DATE_FORMAT.format(dc.getTime()));
    }

    /**
     * Renames the legacy single day data file and its "last" predecessor to the multi-day naming scheme.
     *
     * Calls are serialized on "lock" object.
     */
    public static void upgradeToMultiDaySupport(Context context) {
        synchronized(lock) {
            // Each legacy file is renamed after the date stored in its own content, so both the
            // current-day and the previous-day legacy files end up under dated names.
            renameLegacyDayDataFileIfExists(context, LEGACY_DAY_DATA_FILENAME);
            renameLegacyDayDataFileIfExists(context, LEGACY_PREV_DAY_DATA_FILENAME);
            // Keep the legacy backup file under another name, or delete it if it can't be renamed.
            File dir = Util.get3gwFilesDir(context);
            File lastBakFile = new File(dir, LEGACY_DATA_SENT_BACKUP_FILENAME);
            if (lastBakFile.exists()) {
                File f = new File(dir, "alix-red.bak");
                if (!lastBakFile.renameTo(f)) {
                    lastBakFile.delete();
                }
            }
        }
    }

    /**
     * Loads the legacy file only to learn its date; if it cannot be parsed it is just deleted.
     * When a dated file already exists, the legacy file replaces it only if
     * PackageVerifier.getLastModified returns a larger value for the legacy file.
     */
    private static void renameLegacyDayDataFileIfExists(Context context, String fileName) {
        File dir = Util.get3gwFilesDir(context);
        File oldFile = new File(dir, fileName);
        if (oldFile.exists()) {
            DayData dayData = AnalyticsCollector.loadDayDataFromFileOrNull(context, oldFile);
            if (dayData != null) {
                File newFile = new File(dir, getDayDataFilename(dayData.date));
                // Only replace an existing file for that day if the legacy one is more recent.
                if (!newFile.exists() || PackageVerifier.getLastModified(oldFile) > PackageVerifier.getLastModified(newFile)) {
                    oldFile.renameTo(newFile);
                }
            }
            // Runs in every case. After a successful rename the old path no longer exists;
            // otherwise this discards the legacy file, including when it lost to the dated file.
            oldFile.delete();
        }
    }

    private void loadOrCreateData() {
        // Date to load is today at 00:00.
        Calendar date = Util.getTodayAt00h00();
        loadOrCreateData(date);
    }

    /**
     * Scans the directory once. Files older than the kept range and files dated after date stay on
     * disk but are not listed, the file named for date becomes todayData, and the others form
     * previousDaysFiles.
     */
    private void loadOrCreateData(Calendar date) {
        synchronized(lock) {
            Calendar datePlus7days = (Calendar) date.clone();
            // Lower bound of the kept range: date moved back by DATA_KEEP_MAX_DAYS days, so seven
            // days before date.
            datePlus7days.add(Calendar.DATE, -DATA_KEEP_MAX_DAYS);

            File dir = Util.get3gwFilesDir(context);
            // Returns only names matching the dated pattern; legacy names are handled separately
            // by upgradeToMultiDaySupport.
            String[] filenames = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return DAY_DATA_FILENAME_PATTERN.matcher(filename).matches();
                }
            });

            // Names share prefix, suffix and an eight-digit date, so String.compareTo on them
            // follows date order. A file named exactly minFilenameToKeep is not below it and is
            // therefore kept.
            String minFilenameToKeep = getDayDataFilename(datePlus7days);
            String filenameForToday = getDayDataFilename(date);
            File todayDataFile = null;
            previousDaysFiles = new ArrayList<>();
            for (String filename : filenames) {
                File f = new File(dir, filename);

                // Older than the kept range: ignored.
                if (filename.compareTo(minFilenameToKeep) < 0) {
                    f = null;
                }

                else {
                    // Zero means the file belongs to date; a positive value means a later date.
                    int diff = filename.compareTo(filenameForToday);

                    // Is there a data file dated today (at 00h00m)?
                    if (diff == 0) {
                        todayDataFile = f;
                        f = null;
                    }

                    // Dated in the future: ignored.
                    else if (diff > 0) {
                        f = null;
                    }
                }

                // Within the kept range and before today: a previous day's file.
                if (f != null) {
                    previousDaysFiles.add(f);
                }
            }

            // Sort loaded list of previous days files from earliest to latest.
            if (previousDaysFiles.size() > 1) {
                // dir.list gives no guaranteed order, so the list is sorted by name, which equals
                // date order, oldest first.
                Collections.sort(previousDaysFiles, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                });
            }

            // No data file for today, or one that couldn't be parsed -> create new data.
            if ((todayDataFile == null) || ((todayData = loadDayDataFromFileOrNull(context, todayDataFile)) == null)) {
                todayData = new DayData(context, date);
            }

            else {
                // Only a record loaded from disk goes through updateAndroidAnd3gwVersions; a new
                // record is built from the context directly.
                todayData.updateAndroidAnd3gwVersions(context);
            }

            // This will create the 'alix-YYYYMMDD' file.
            saveTodayData();

            // Listeners are told after todayData is set and its file written, while the lock is
            // still held.
            notifyListenersOfDayDataLoadedOrCreated();
        }
    }

    /**
     * Calls each live listener with the new todayData; an exception from one listener is logged
     * and the others still run. Collected entries trigger a single purge after the loop, because
     * removing inside the for-each would throw ConcurrentModificationException.
     */
    private void notifyListenersOfDayDataLoadedOrCreated() {
        synchronized(dayDataChangesListeners) {
            boolean mustPurgeDayDataChangesListeners = false;
            for (WeakReference<DayDataMgr.Listener> r : dayDataChangesListeners) {
                DayDataMgr.Listener l = r.get();
                if (l == null) {
                    mustPurgeDayDataChangesListeners = true;
                    continue;
                }
                try {
                    l.onDayDataLoadedOrCreated(todayData);
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Unable to invoke day data changes listener's onDayDataLoadedOrCreated() => ignored.");
                    }
                }
            }
            if (mustPurgeDayDataChangesListeners) {
                purgeDayDataChangesListeners();
            }
        }
    }

    /**
     * Serializes todayData as JSON (per PERSISTENCE_SERIALIZE_METHOD) and overwrites the file
     * named after todayData.date, so changing that date before saving writes a different file. The
     * backup timer calls this from its own thread, hence the lock.
     */
    public void saveTodayData() {
        synchronized(lock) {
            String data = null;
            switch (PERSISTENCE_SERIALIZE_METHOD) {
                case JSON:
                    data = todayData.toJSON(false, JSON_PRETTY_PRINT);
                    break;

                case CSV:
                    data = todayData.toCSV(false);
                    break;
            }
            Util.writeTo3gwFile(context, getDayDataFilename(todayData.date), data);
        }
    }

    /**
     * Only files that were actually deleted are dropped from previousDaysFiles, so a file whose
     * delete fails stays listed for a later report.
     */
    public void onDataReported(List<File> reported) {
        // Deletes the reported files and drops them from the previous days list.
        if (reported != null) {
            synchronized(lock) {
                // Iterates a copy: the caller may pass the very list from getPreviousDaysFiles,
                // which removeFileFromPreviousDayFiles modifies.
                for (File f : new ArrayList<>(reported)) {
                    if (f.delete()) {
                        removeFileFromPreviousDayFiles(f);
                    }
                }
            }
        }
    }

    /**
     * Matches on the file name only and removes the first match; the explicit Iterator allows
     * removal during the loop.
     */
    private void removeFileFromPreviousDayFiles(File reported) {
        String rp = reported.getName();
        synchronized(lock) {
            for (Iterator<File> it = previousDaysFiles.iterator(); it.hasNext();) {
                File f = it.next();
                if (rp.equals(f.getName())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Does nothing if a timer already exists. With 300 s, the first save runs 300000 ms after this
     * call and then every 300000 ms, on the Timer's own thread.
     */
    public void enableAutoBackups() {
        if (timer == null) {
            long effectiveBackupIntervalMs = 1000L * backupIntervalSecs;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    saveTodayData();
                }
            }, effectiveBackupIntervalMs, effectiveBackupIntervalMs);
        }
    }

    /**
     * Nulling the field lets a later enableAutoBackups start a new timer with the current
     * backupIntervalSecs.
     */
    public void disableAutoBackups() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public DayData getTodayData() {
        return todayData;
    }

    /**
     * Returns the live list, not a copy; loadOrCreateData replaces it with a new list on each
     * call.
     */
    public List<File> getPreviousDaysFiles() {
        return previousDaysFiles;
    }

    /**
     * True when at least one previous-day file in the kept range is still listed, that is, not yet
     * reported and deleted.
     */
    public boolean hasDataToSend() {
        return (previousDaysFiles.size() > 0);
    }

    void onTimeChanged(TimeChangeDetector.TimeChangeCause cause) {
    }

    /**
     * Compares full Calendar instants with todayData.date, so any difference, not just a new
     * calendar day, leads to a save and a reload.
     */
    void onDayChanged(Calendar now) {
        int diff = now.compareTo(todayData.date);

        if (diff != 0) {
            synchronized(lock) {
                // now is earlier than the current record's date, so the clock went back.
                if (diff < 0) {
                    // Back in time: if there's no file for that day, move the current data to that day.
                    File dir = Util.get3gwFilesDir(context);
                    File f = new File(dir, getDayDataFilename(now));
                    // If no file for now can be read, the current record is moved there: its old
                    // file is deleted and its date set to now. saveTodayData below then writes it
                    // under now's name, and loadOrCreateData(now) reloads it.
                    if (!f.canRead()) {
                        f = new File(dir, getDayDataFilename(todayData.date));
                        f.delete();

                        // Save current data under the new date before loadOrCreateData(now).
                        todayData.date = now;
                    }
                }

                // When the date moves forward, this stores the finished day under its own date
                // before the new day is loaded; that file then joins previousDaysFiles if it is
                // inside the kept range.
                saveTodayData();
                loadOrCreateData(now);
            }
            // Cleared so the next session start of any app on the new day is not taken as a
            // duplicate.
            foregroundAppUid = 0;
        }
    }

    /**
     * A null id is ignored; otherwise the id is stored and written at once rather than at the next
     * timer backup.
     */
    public void onInstallIdChanged(String newId) {
        if (newId != null) {
            synchronized(lock) {
                todayData.installId = newId;
                saveTodayData();
            }
        }
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * AppInstallListener
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public void onAppRegistered(InstalledAppsMgr.AppDesc app, boolean isIsAnUpdate, boolean isKnownApp) {
        // A new entry is marked installed today only if the app was not already known. An entry
        // uninstalled earlier today counts as reinstalled, and any other existing entry counts as
        // updated. In every branch the entry ends up not uninstalled.
        int uid = app.uid;
        String displayName = app.getPreferredLabel();
        SparseArray<AppDayData> apps = todayData.appReportMap;

        synchronized(lock) {
            AppDayData appDayData = apps.get(uid);

            // Is the app already known?
            if (appDayData == null) {
                appDayData = new AppDayData(uid, app.packageName, displayName, app.versionName, app.versionCode);
                appDayData.installedToday = !isKnownApp;
                appDayData.updatedToday = false;
                apps.put(uid, appDayData);
            }

            else {
                if (appDayData.uninstalledToday) {
                    appDayData.installedToday = true;
                    appDayData.updatedToday = false;
                } else {
                    // Expects that an existing entry that was not uninstalled is reported again
                    // only as an update; the assert is checked only when assertions are enabled.
                    assert(isIsAnUpdate);
                    appDayData.updatedToday = true;
                }
            }

            appDayData.uninstalledToday = false;
        }
    }

    @Override
    public void onAppUnregistered(int uid) {
        // Only flags the entry, keeping its counters for the day; a uid with no entry is just
        // logged at WARN level.
        SparseArray<AppDayData> apps = todayData.appReportMap;

        synchronized(lock) {
            AppDayData appDayData = apps.get(uid);
            if (appDayData != null) {
                appDayData.uninstalledToday = true;
            }

            else if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("onAppUnregistered: app uid %d was not registered => ignored.", uid));
            }
        }
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * DataUsageListener
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public void onUsageUpdated(UsageCounters.UsageType type, long rxBytes, long txBytes) {
        // Each update registers the current carrier and adds one to updateCnt. LOCAL bytes go to
        // the 4G or non-4G counters depending on the network state at the moment of the call,
        // ROAMING has its own counters, and every other type is counted as wifi.
        synchronized(lock) {
            // Record SIM provider.
            todayData.registerCarrier();

            // Increase tracked bytes volume.
            switch (type) {
                case LOCAL:
                    if (NetHelper.isOn4GRelax(context)) {
                        todayData.mobile4gRxBytes += rxBytes;
                        todayData.mobile4gTxBytes += txBytes;
                    }

                    else {
                        todayData.mobileNon4gRxBytes += rxBytes;
                        todayData.mobileNon4gTxBytes += txBytes;
                    }
                    break;


                case ROAMING:
                    todayData.roamingRxBytes += rxBytes;
                    todayData.roamingTxBytes += txBytes;
                    break;

                default:
                    todayData.wifiRxBytes += rxBytes;
                    todayData.wifiTxBytes += txBytes;
                    break;
            }
            
            todayData.updateCnt += 1;
        }
    }

    // Not used by analytics.
    @Override
    public void onPreAppUsagesUpdated(UsageCounters.UsageType type, NetworkMonitor.UpdateTrafficInfo updateInfo) {
    }

    @Override
    public void onAppUsageUpdated(int appUid, UsageCounters.UsageType type, long rxBytes, long txBytes, long totalDeltaRxBytes, long totalDeltaTxBytes) {
        // Bytes are added only for uids already in appReportMap, as filled by onAppRegistered;
        // unlike onUsageUpdated, LOCAL is not split by 4G.
        synchronized(lock) {
            // Increase tracked bytes volume for the designated app.
            AppDayData appDayData = todayData.appReportMap.get(appUid);
            if (appDayData != null) {
                switch (type) {
                    case LOCAL:
                        appDayData.mobileRxBytes += rxBytes;
                        appDayData.mobileTxBytes += txBytes;
                        break;

                    case ROAMING:
                        appDayData.roamingRxBytes += rxBytes;
                        appDayData.roamingTxBytes += txBytes;
                        break;

                    default:
                        appDayData.wifiRxBytes += rxBytes;
                        appDayData.wifiTxBytes += txBytes;
                        break;
                }
            }
        }
    }

    @Override
    public void onPostAppUsagesUpdated() {
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * AppWatcherListener
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public void onAppStateChanged(int appUid, long updatedTimeSpentInForegroundMs, SessionState state,
                                  long lastProcessedAppEventTimestampMs) {
        // Adds foreground time to a registered app and updates its session statistics, then
        // notifies analytics listeners. The last processed event timestamp is stored even when the
        // uid has no entry.
        synchronized(lock) {
            todayData.lastProcessedAppStatsEventTimeMs = lastProcessedAppEventTimestampMs;
            AppDayData appDayData = todayData.appReportMap.get(appUid);

            // Apps that aren't registered are ignored.
            if (appDayData != null) {
                // First session of the day: treat it as a session start, counting only the time spent since 00:00.
                if (state == SessionState.IN_SESSION && appDayData.sessionCnt == 0) {
                    state = SessionState.START_SESSION;
                    // If an app is reported at 00:30 with 2 h in the foreground, only 30 min are
                    // counted, since the rest falls before today's 00:00.
                    updatedTimeSpentInForegroundMs = Math.min(
                            updatedTimeSpentInForegroundMs,
                            System.currentTimeMillis() - Util.getTodayAt00h00Ms());
                }

                appDayData.timeSpentMs += updatedTimeSpentInForegroundMs;
                todayData.updateCnt += 1;
                todayData.appSessionUpdateCnt += 1;
                if (state == SessionState.START_SESSION) {
                    // When mustUseAndroidUsageStats returns 0 or 1, a START_SESSION for the app
                    // already in the foreground counts no new session and does not reset the
                    // current session time. The start timestamp is still recorded in every case.
                    int api = AppWatcher.mustUseAndroidUsageStats(context);
                    boolean skipInvalidOrDuplicateSessionStart = ((api == 1) || (api == 0));
                    if (!skipInvalidOrDuplicateSessionStart || (appUid != foregroundAppUid)) {
                        ++appDayData.sessionCnt;
                        appDayData.timeSpentInCurrentSessionMs = updatedTimeSpentInForegroundMs;
                        foregroundAppUid = appUid;
                    }

                    appDayData.addSessionStartTimestamp(lastProcessedAppEventTimestampMs);
                } else {
                    // IN_SESSION and END_SESSION both add to the running session time; only
                    // END_SESSION records an end timestamp.
                    appDayData.timeSpentInCurrentSessionMs += updatedTimeSpentInForegroundMs;
                    if (state == SessionState.END_SESSION) {
                        appDayData.addSessionEndTimestamp(lastProcessedAppEventTimestampMs);
                    }
                }

                long timeSpentInASessionMs = appDayData.timeSpentInCurrentSessionMs;

                // Special case for first session.
                if (appDayData.sessionCnt == 1) {
                    appDayData.avgTimeSpentInASessionMs = timeSpentInASessionMs;
                    appDayData.maxTimeSpentInASessionMs = timeSpentInASessionMs;
                    appDayData.minTimeSpentInASessionMs = timeSpentInASessionMs;
                    appDayData.stdDeviationTimeSpentInASessionMs = 0;
                } else {
                    // Update min and avg only at end of session.
                    if (state == SessionState.END_SESSION) {
                        // min is lowered only when it is already above 0, so a min of 0 is never
                        // replaced.
                        if ((appDayData.minTimeSpentInASessionMs > 0) &&
                                (timeSpentInASessionMs < appDayData.minTimeSpentInASessionMs)) {
                            appDayData.minTimeSpentInASessionMs = timeSpentInASessionMs;
                        }

                        // The old mean is kept because the deviation formula needs both the old
                        // and the new mean.
                        long avg = appDayData.avgTimeSpentInASessionMs;
                        // sessionCnt includes the session just ended: a previous avg of 100, a
                        // sessionCnt of 3 and a session of 400 give (2*100+400)/3 = 200.
                        appDayData.avgTimeSpentInASessionMs =
                                getIncrementalMean(appDayData.avgTimeSpentInASessionMs,
                                        appDayData.sessionCnt, timeSpentInASessionMs);
                        appDayData.stdDeviationTimeSpentInASessionMs =
                                getIncrementalStandardDeviation(appDayData.stdDeviationTimeSpentInASessionMs,
                                        appDayData.sessionCnt, appDayData.avgTimeSpentInASessionMs, avg);
                    }

                    // Update max whenever the case.
                    if (timeSpentInASessionMs > appDayData.maxTimeSpentInASessionMs) {
                        appDayData.maxTimeSpentInASessionMs = timeSpentInASessionMs;
                    }
                }

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format("uid=%d (%s): Sessions: %d, %s, total time=%d ms, session time=%d (min=%d, max=%d, avg=%d, stdDev=%d)",
                            appUid, appDayData.appName, appDayData.sessionCnt, state,
                            appDayData.timeSpentMs,
                            timeSpentInASessionMs,
                            appDayData.minTimeSpentInASessionMs, appDayData.maxTimeSpentInASessionMs, appDayData.avgTimeSpentInASessionMs,
                            appDayData.stdDeviationTimeSpentInASessionMs));
                }

                // Listeners receive the app's total foreground time for the day and its session
                // count, not the current session's length.
                notifyAnalyticsChange(appUid, appDayData.timeSpentMs, appDayData.sessionCnt, analyticsListeners);
            }
        }
    }

    /**
     * Cleared references are skipped but not purged here; an exception from a listener is logged
     * and ignored so the others still run.
     */
    private void notifyAnalyticsChange(int uid, long newTimeSpentInForegroundMs, int newSessionCounter,
                                       List<WeakReference<AppAnalyticsListener>> listeners) {
        if (listeners != null) {
            synchronized (listeners) {
                for (WeakReference<AppAnalyticsListener> r : listeners) {
                    AppAnalyticsListener al = r.get();
                    if (al != null) {
                        try {
                            al.onAnalyticsChanged(uid, newTimeSpentInForegroundMs, newSessionCounter);
                        } catch (Exception e) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Unable to invoke analytics listener's onAnalyticsChanged() => ignored.");
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reportPackageUsageStatsPermission(boolean sessionInfoIsValid) {
        todayData.appSessionInfoValid = sessionInfoIsValid;
    }

    @Override
    public DayData getDayData() {
        return todayData;
    }

    /**
     * Purges collected entries first, then returns false without adding if the same listener
     * instance is already registered.
     */
    @Override
    public boolean registerDayDataListener(DayDataMgr.Listener listener) {
        purgeDayDataChangesListeners();
        synchronized (dayDataChangesListeners) {
            for (WeakReference<DayDataMgr.Listener> r : dayDataChangesListeners) {
                if (r.get() == listener) {
                    return false;
                }
            }
            dayDataChangesListeners.add(new WeakReference<DayDataMgr.Listener>(listener));
            return true;
        }
    }

    @Override
    public boolean unregisterDayDataListener(DayDataMgr.Listener listener) {
        // Clears the matching weak reference and then purges, which removes it together with any
        // collected entries; returns false if the listener was not found.
        boolean successful;
        boolean mustPurgeDayDataChangesListeners = false;
        synchronized (dayDataChangesListeners) {
            successful = false;
            for (WeakReference<DayDataMgr.Listener> r : dayDataChangesListeners) {
                DayDataMgr.Listener l = r.get();
                if (l == null) {
                    mustPurgeDayDataChangesListeners = true;
                    continue;
                }
                if (l == listener) {
                    r.clear();
                    successful = true;
                    break;
                }
            }
            if (successful || mustPurgeDayDataChangesListeners) {
                purgeDayDataChangesListeners();
            }
        }
        return successful;
    }

    /**
     * Uses an explicit Iterator so entries can be removed while iterating.
     */
    private void purgeDayDataChangesListeners() {
        synchronized (dayDataChangesListeners) {
            for (Iterator<WeakReference<DayDataMgr.Listener>> it = dayDataChangesListeners.iterator(); it.hasNext();) {
                WeakReference<DayDataMgr.Listener> r = it.next();
                if (r.get() == null) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void onParamsUpdated(Context context, Map<String, String> previousCaches, Map<String, String> freshCaches) {
        // A running timer keeps its period; the new value applies only when enableAutoBackups next
        // creates a timer.
        backupIntervalSecs = params.getDcBackupIntervalSecs();
    }


    /**
     * ----------------------------------------------------------------------------------------------------
     * Private stuff: usage session statistics, incremental calculation
     * ----------------------------------------------------------------------------------------------------
     */

    private long getIncrementalMean(long previousMean, int counter, long newValue) {
        // counter already includes newValue, and a counter of 0 or less returns 0 to avoid
        // dividing by zero. Integer division truncates, so (1*100+101)/2 gives 100.
        if (counter <= 0) {
            return 0;
        }

        return (((counter - 1) * previousMean) + newValue) / counter;
    }

    /**
     * Computes sqrt(((n-1)*s*s + (n-1)*n*(newMean-oldMean)^2)/n) and truncates the result to a
     * long. With s=0, n=2, and the mean moving from 100 to 150, this gives sqrt((0 + 1*2*2500)/2)
     * = 50.
     */
    private long getIncrementalStandardDeviation(long previousStdDeviation, int counter, long newMean, long oldMean) {
        if (counter <= 0) {
            return 0;
        }

        return (long) Math.sqrt((((counter - 1) * previousStdDeviation * previousStdDeviation) + (counter - 1) * counter * (newMean - oldMean) * (newMean - oldMean))
                / counter);
    }


    /**
     * ----------------------------------------------------------------------------------------------------
     * AppAnalyticsSource
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public boolean registerAppAnalyticsListener(AppAnalyticsListener listener) {
        // Same rules as registerDayDataListener: purge first, then return false for a listener
        // instance that is already registered.
        purgeAppAnalyticsListeners();
        synchronized (analyticsListeners) {
            for (WeakReference<AppAnalyticsListener> r : analyticsListeners) {
                if (r.get() == listener) {
                    return false;
                }
            }
            analyticsListeners.add(new WeakReference<>(listener));
            return true;
        }
    }

    @Override
    public boolean unregisterAppAnalyticsListener(AppAnalyticsListener listener) {
        // Clears the matching weak reference so the purge removes it; returns true only if the
        // listener was found.
        boolean successful;
        boolean mustPurgeAnalyticsListeners = false;
        synchronized (analyticsListeners) {
            successful = false;
            for (WeakReference<AppAnalyticsListener> r : analyticsListeners) {
                AppAnalyticsListener l = r.get();
                if (l == null) {
                    mustPurgeAnalyticsListeners = true;
                    continue;
                }
                if (l == listener) {
                    r.clear();
                    successful = true;
                    break;
                }
            }
            if (successful || mustPurgeAnalyticsListeners) {
                purgeAppAnalyticsListeners();
            }
        }
        return successful;
    }

    private void purgeAppAnalyticsListeners() {
        synchronized (analyticsListeners) {
            for (Iterator<WeakReference<AppAnalyticsListener>> it = analyticsListeners.iterator(); it.hasNext();) {
                WeakReference<AppAnalyticsListener> r = it.next();
                if (r.get() == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Chooses only the format saveTodayData writes; loadDayDataFromFile tries JSON and then CSV
     * whatever this choice is.
     */
    private enum SerializeMethod {
        CSV,
        JSON
    }
}

/*
 * Writes the raw, billed, per-app and Wifi usage stores plus the settings to a zipped text backup,
 * and loads them back. writeBackup emits a '#' header line that carries the format version, then
 * each section under its own "=== name ===" header in a fixed order. restoreFromFile and
 * restoreFromPrivateFile open a reader and hand it to restoreFromReader. That method first parses
 * the whole text into lists, then imports them inside one database transaction while holding the
 * NetMonitorService lock. runAutoBackup chains createBackupFile and writeBackup and can rotate the
 * files it makes. scheduleAutoBackup sets an hourly alarm that broadcasts the auto-backup action.
 */
package net.cyronor.android.g3watchdogpro.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.storage.BackupStorage;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingRow;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageStore;
import net.cyronor.android.g3watchdogpro.usage.RawUsageStore;
import net.cyronor.android.g3watchdogpro.usage.UsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

/**
 * Database backup manager.
 */
public class DbBackupManager {
    
    private static final String LOG_TAG = "3gwp.DbBackupManager";
    
    /** Suffix of zipped backup files. */
    private static final String ZIP_SUFFIX = ".zip";
    
    /**
     * Current version of the backup file format.
     */
    private static final double VERSION = 5D;
    
    /**
     * Group 1 captures only the integer part of the version; the header renders the double VERSION
     * through %s, so 5D is written as "[version=5.0]", which yields group 1 = "5" and an ignored
     * group 2 = ".0".
     */
    public static final Pattern versionPattern = Pattern.compile("\\[version=(\\d+)(\\.\\d+)?\\]");
    
    /**
     * The restore parser compares whole trimmed lines to these exact strings, e.g. "=== usage
     * ===", and expects them in the order writeBackup writes them; renaming or reordering a
     * section breaks reading older files.
     */
    public static final String usageHeader = String.format("=== %s ===", "usage");
    public static final String billedUsageHeader = String.format("=== %s ===", "billedUsage");
    public static final String usagePerAppHeader = String.format("=== %s ===", "usagePerApp");
    public static final String wifiUsageHeader = String.format("=== %s ===", "wifiUsage");
    public static final String settingsHeader = String.format("=== %s ===", "settings");
    
    /**
     * Date format used to suffix backup file names: yyyyMMdd-HHmmss.
     */
    public static ThreadLocal dateFormat = new BackupDateFormat();
    
    /**
     * Set once by the first getInstance call and never cleared.
     */
    private static DbBackupManager instance = null;

    private Context context;
    private RawUsageStore usageStore;
    private BilledUsageStore billedUsageStore;
    private UsageDao wifiUsageStore;
    private SettingsDao settingsDao;
    private AppUsageDao perAppUsageDao;
    
    /**
     * Only the first call builds the instance; later calls return it and ignore their arguments,
     * so stores passed afterwards have no effect. The method is synchronized so that concurrent
     * first calls cannot build two instances.
     */
    public static synchronized DbBackupManager getInstance(Context context,
            RawUsageStore usageStore,
            BilledUsageStore billedUsageStore,
            UsageDao wifiUsageStore, SettingsDao settingsDao, AppUsageDao perAppUsageDao) {
        if (instance == null) {
            instance = new DbBackupManager(context, usageStore,
                    billedUsageStore, wifiUsageStore, settingsDao, perAppUsageDao);
        }
        return instance;
    }
    
    private DbBackupManager(Context context, RawUsageStore usageStore,
            BilledUsageStore billedUsageStore,
            UsageDao wifiUsageStore, SettingsDao settingsDao, AppUsageDao perAppUsageDao) {
        // The application context is kept so that the long-lived singleton does not hold on to the
        // caller's own context.
        this.context = context.getApplicationContext();
        this.usageStore = usageStore;
        this.billedUsageStore = billedUsageStore;
        this.wifiUsageStore = wifiUsageStore;
        this.settingsDao = settingsDao;
        this.perAppUsageDao = perAppUsageDao;
    }
    
    /**
     * Only builds the File object; nothing is created on disk. The name uses the current UTC time,
     * giving names such as db-yyyyMMdd-HHmmss.bak.zip, which BackupFileFilter accepts and
     * parseBackupDate reads back.
     */
    public final File createBackupFile() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) DbBackupManager.dateFormat.get();
        // The per-thread formatter is forced to UTC on each use so that names sort chronologically
        // and parseBackupDate can read them as UTC.
        dateFormat.setTimeZone(AppUtils.utcZone);
        String dateSuffix = dateFormat.format(System.currentTimeMillis());
        String filename = String.format("db-%s.bak%s", dateSuffix, ZIP_SUFFIX);
        return new File(BackupStorage.getBackupDir(context), filename);
    }
    
    /*
     * Write database contents to backup file.
     */
    public final synchronized OperationResult writeBackup(File backupFile) {
        boolean success;
        String message;
        // The method is synchronized on this manager and also takes the service lock, so no other
        // code holding that lock runs while the stores are being read.
        synchronized (NetMonitorService.getLock()) {
            // Build backup file text content
            try {
                // The whole text is built in memory before the output file is opened, so a failure
                // while reading a store leaves no partial file behind.
                StringBuilder backupContent = new StringBuilder();
                
                // Header
                backupContent.append(buildHeader(context));
            
                // Raw usage
                backupContent.append(String.format("\n%s\n", usageHeader));
                // Each store returns lines that are already formatted and are copied verbatim; a
                // data line equal to a section header would cut its section short on restore.
                List entries = usageStore.getAllRaw();
                for (Iterator it = entries.iterator(); it.hasNext();) {
                    String entry = (String)it.next();
                    backupContent.append(entry).append('\n');
                }
                
                // Billed usage
                backupContent.append(String.format("\n%s\n", billedUsageHeader));
                entries = billedUsageStore.getAllBilled();
                for (Iterator it = entries.iterator(); it.hasNext();) {
                    String entry = (String)it.next();
                    backupContent.append(entry).append('\n');
                }
                
                // Per app usage
                backupContent.append(String.format("\n%s\n", usagePerAppHeader));
                entries = perAppUsageDao.exportUsages();
                for (Iterator it = entries.iterator(); it.hasNext();) {
                    String line = (String)it.next();
                    backupContent.append(line).append('\n');
                }
                
                // Wifi usage
                backupContent.append(String.format("\n%s\n", wifiUsageHeader));
                entries = wifiUsageStore.exportUsage();
                for (Iterator it = entries.iterator(); it.hasNext();) {
                    String line = (String)it.next();
                    backupContent.append(line).append('\n');
                }
                
                // Settings
                backupContent.append(String.format("\n%s\n", settingsHeader));
                List rows = settingsDao.getAllSettings();
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    SettingRow row = (SettingRow)it.next();
                    // Each setting becomes imsi,'name','value'; only the value has its quotes
                    // escaped through DbOpenHelper.escapeQuotes.
                    backupContent.append(String.format("%d,'%s','%s'\n",
                            row.imsi, row.name, DbOpenHelper.escapeQuotes(row.value)));
                }
                
                // The trailing blank line is harmless, because readNonEmptyLine skips blank lines
                // on restore.
                backupContent.append('\n');
                
                // Write content to file
                String pathname = backupFile.getPath();
                String entryName = backupFile.getName();
                // The zip entry is always named like the backup file without .zip, for example
                // db-X.bak.zip holds db-X.bak, because restoreFromFile looks for that exact entry
                // name.
                if (pathname.endsWith(ZIP_SUFFIX)) {
                    entryName = entryName.substring(0, entryName.length() 
                            - ZIP_SUFFIX.length());
                }
                else {
                    // A path without the suffix is written to path + ".zip", and the entry keeps
                    // the full original file name.
                    pathname += ZIP_SUFFIX;
                }
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pathname));
                try {
                    out.putNextEntry(new ZipEntry(entryName));
                    // getBytes uses the platform default charset; restore decodes with
                    // InputStreamReader's default charset, so both sides agree on the same device.
                    byte[] contentBytes = backupContent.toString().getBytes();
                    out.write(contentBytes, 0, contentBytes.length);
                    out.closeEntry();
                }
                finally {
                    // Closing in finally releases the file even when a write fails; the exception
                    // then reaches the outer catch and becomes a failure result.
                    out.close();
                }
                
                success = true;
                message = context.getString(R.string.backupStatus, backupFile.getPath());
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, message);
                }
            }
            catch (Exception e) {
                // Every exception, whether from a store or from file I/O, is turned into a failed
                // OperationResult instead of being rethrown.
                success = false;
                message = context.getString(R.string.dbCantBackup, e.getMessage());
                Log.e(LOG_TAG, message);
            }
        }
        return new OperationResult(success, message);
    }
    
    /**
     * Lets other writers start their files with the same header line that the restore parser
     * checks.
     */
    public static void writeHeader(Context context, BufferedWriter writer) throws IOException {
        writer.write(buildHeader(context));
    }
    
    /**
     * The line starts with '#', which restoreFromReader requires on the first line and
     * readNonEmptyLine skips elsewhere. The creation time is taken in UTC.
     */
    private static String buildHeader(Context context) {
        return String.format("# 3G Watchdog Pro %s backup [version=%s] created on %s. "
                + "*** DO NOT MODIFY THIS FILE! ***\n",
                AppUtils.getVersionName(context),
                VERSION,
                AppUtils.formatDateTimeShort(Calendar.getInstance(AppUtils.utcZone))
            );
    }
    
    /**
     * Returns null when the backup directory cannot be obtained or when no name matches
     * BackupFileFilter; otherwise the files come newest first, because BackupFileComparator orders
     * the date-bearing names in descending order.
     */
    public final File[] listBackupFiles() {
        File backupDir;
        try {
            backupDir = BackupStorage.getBackupDir(context);
        }
        catch (Exception e) {
            return null;
        }
        FileFilter filter = new BackupFileFilter(this);
        File[] files = backupDir.listFiles(filter);
        if (files.length != 0) {
            // Sort by date descending
            Arrays.sort(files, new BackupFileComparator(this));
        } else {
            // Callers receive null instead of an empty array, so they test for null only.
            files = null;
        }
        return files;
    }
    
    /**
     * @param refreshDate date passed to the per-app usage import
     * @return restore result as a boolean status and associated message to
     * display as status report and/or error details
     */
    public final OperationResult restoreFromFile(File file, Calendar refreshDate) {
        // For a .zip path the text is read from the entry named after the file without .zip, as
        // writeBackup names it; any other path is read as plain text.
        OperationResult result;
        ZipFile zipFile = null;
        try {
            String pathName = file.getPath();
            Reader reader = null;
            if (pathName.endsWith(ZIP_SUFFIX)) {
                zipFile = new ZipFile(pathName);
                String entryName = file.getName();
                entryName = entryName.substring(0, entryName.length() 
                        - ZIP_SUFFIX.length());
                // Example: db-X.bak.zip is looked up as the entry db-X.bak; an archive lacking
                // that entry is rejected before any parsing starts.
                ZipEntry zipEntry = zipFile.getEntry(entryName);
                if (zipEntry == null) {
                    // No corresponding entry in zip file
                    zipFile.close();
                    String errorMsg = context.getString(R.string.dbCantRestore,
                            "Invalid zipped backup file");
                    Log.e(LOG_TAG, errorMsg);
                    return new OperationResult(false, errorMsg);
                }
                reader = new InputStreamReader(zipFile.getInputStream(zipEntry));
            }
            else {
                reader = new FileReader(file);
            }
            // false marks a non-private file, so per-app usage is imported as well;
            // restoreFromReader closes the reader itself.
            result = restoreFromReader(pathName, new BufferedReader(reader),
                    false, refreshDate);
            if (zipFile != null) {
                zipFile.close();
            }
        }
        catch (IOException e) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (IOException closeError) {
                    // Ignored: the restore error is reported below.
                }
            }
            String statusMessage = context.getString(R.string.dbCantRestore,
                    e.getMessage());
            Log.e(LOG_TAG, statusMessage);
            result = new OperationResult(false, statusMessage);
        }
        return result;
    }

    /**
     * Same as {@link #restoreFromFile(File, Calendar)}, but the source
     * file is a private file (in app files directory).
     * @param privateFilename name of the private file to read from
     */
    public final OperationResult restoreFromPrivateFile(String privateFilename, Calendar refreshDate) {
        FileInputStream inputStream;
        try {
            // openFileInput reads from the app's private files directory; a missing file becomes a
            // failure result instead of an exception.
            inputStream = context.openFileInput(privateFilename);
        }
        catch (FileNotFoundException e) {
            String errorMessage = context.getString(R.string.dbCantRestore, e.getMessage());
            Log.e(LOG_TAG, errorMessage);
            return new OperationResult(false, errorMessage);
        }
        // true makes restoreFromReader skip the per-app usage section.
        return restoreFromReader(privateFilename,
                new BufferedReader(new InputStreamReader(inputStream)),
                true, refreshDate);
    }
    
    /**
     * @param sourcePathname path name of file being restored, for status message
     * @param isPrivateFile true if source file is located in app files directory;
     * per-app usage is then not restored
     * @return boolean result to display (restore result or error status) and associated message to display
     */
    private OperationResult restoreFromReader(String sourcePathname,
            BufferedReader reader, boolean isPrivateFile, Calendar refreshDate) {
        // All imports below share this database handle, so they can be committed or rolled back as
        // one transaction.
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        
        // Save current first day of week to check if it's updated by the restore
        SettingsManager settings = SettingsManager.getOrCreateInstance(context);
        // The value from before the restore is compared later to decide whether the
        // settings-changed broadcast carries the new first day of week.
        int initFirstDayOfWeek = settings.getFirstDayOfWeek();
        
        // Read, parse & load backup file
        List newRawUsages;
        List newBilledUsages;
        List newPerAppUsageLines;
        List newWifiUsageLines, newSettingsLines = null;
        try {
            String line;
            Matcher matcher;
    
            // Read & check version number
            int backupVersion = -1;
            line = reader.readLine();
            // Example: "# ... [version=5.0] ..." yields 5 and is accepted; "[version=3.2]" yields
            // 3, which is below 4 and is rejected with a localized message.
            if (line != null && line.startsWith("#")) {
                matcher = versionPattern.matcher(line);
                if (matcher.find()) {
                    backupVersion = Integer.valueOf(matcher.group(1));
                    if (backupVersion < 4D) {
                        throw new AppException(LOG_TAG,
                                context.getString(R.string.restoreBadBackupVersion, backupVersion));
                    }
                }
            }
            if (backupVersion == -1) {
                throw new AppException(LOG_TAG, "Backup file version # not found");
            }
            
            // Read and map raw usage lines
            do {
                line = readNonEmptyLine(reader); 
            } while (line != null && !line.equals(usageHeader));
            if (line == null) {
                throw new AppException(LOG_TAG, "Invalid backup file format: can't find raw usage tag");
            }
            newRawUsages = new ArrayList();
            // Raw lines are collected until the billed usage header; end of file before that
            // header is an error.
            while ((line = readNonEmptyLine(reader)) != null && !line.equals(billedUsageHeader)) {
                // Format 4 rows get copies of zero-based columns 33 and 4 appended; a row with
                // fewer than 34 columns throws ArrayIndexOutOfBoundsException, which the outer
                // catch turns into a failed restore.
                if (backupVersion == 4) {
                    // Upgrade 4.x format by appending copies of columns 33 and 4
                    String[] values = line.split(",");
                    line = String.format("%s,%s,%s", line, values[33], values[4]);
                }
                newRawUsages.add(line);
            }
            if (line == null) {
                throw new AppException(LOG_TAG, "Invalid backup file format: can't find billed usage tag");
            }
            
            // Read and map billed usage lines
            newBilledUsages = new ArrayList();
            // Billed lines are collected until the per-app header, and end of file before it is an
            // error.
            while ((line = readNonEmptyLine(reader)) != null && !line.equals(usagePerAppHeader)) {
                if (backupVersion == 4) {
                    // Upgrade 4.x format by appending a copy of column 4
                    String[] values = line.split(",");
                    // Needs at least five columns, or the restore fails in the same way as for raw
                    // rows.
                    line = String.format("%s,%s", line, values[4]);
                }
                newBilledUsages.add(line);
            }
            if (line == null) {
                throw new AppException(LOG_TAG, "Invalid backup file format: can't find usage per app tag");
            }
            
            // Read usage per app lines
            newPerAppUsageLines = new ArrayList();
            boolean hasWifiUsage = false;
            // The loop stops at either the Wifi or the settings header. hasWifiUsage is set only
            // when the line is the Wifi header: it stays false at the settings header, because the
            // assignment yields false there, and at end of file, because the assignment is never
            // reached.
            while ((line = readNonEmptyLine(reader)) != null &&
                    !(hasWifiUsage = line.equals(wifiUsageHeader)) &&
                    !line.equals(settingsHeader)) {
                newPerAppUsageLines.add(line);
            }
            
            // Read Wifi usage lines
            newWifiUsageLines = new ArrayList();
            // Without a Wifi section the Wifi list stays empty, and line still holds the settings
            // header or null.
            if (hasWifiUsage) {
                while ((line = readNonEmptyLine(reader)) != null &&
                        !line.equals(settingsHeader)) {
                    newWifiUsageLines.add(line);
                }
            }
            else {
                Log.w(LOG_TAG,
                        String.format("restore: no Wifi usage present in backup file %s", sourcePathname));
            }
            
            // Read & map settings lines
            newSettingsLines = new ArrayList();
            // line is non-null here only if the settings header was reached, so settings are
            // optional and their absence is just logged.
            if (line != null) {
                matcher = versionPattern.matcher(line);
                if (matcher.find()) {
                    int settingVersion = Integer.valueOf(matcher.group(1));
                    if (settingVersion < 4D) {
                        throw new AppException(LOG_TAG,
                                context.getString(R.string.restoreBadBackupVersion, settingVersion));
                    }
                }

                // Every remaining non-empty, non-comment line up to end of file counts as a
                // setting.
                while ((line = readNonEmptyLine(reader)) != null) {
                    newSettingsLines.add(line);
                }
            }
            else {
                Log.w(LOG_TAG,
                        String.format("restore: no settings present in backup file %s", sourcePathname));
            }
            
            // Closed here on success. On a parse error the catch block closes it.
            reader.close();
        }
        catch (Exception e) {
            // A failure while closing is ignored so that the original parse error is the one
            // reported.
            try {
                reader.close();
            }
            catch (IOException closeError) {
                // Ignored: the parse error is reported below.
            }
            // Parsing finishes before the database is touched, so a malformed file returns here
            // and leaves all stores unchanged.
            String statusMessage = context.getString(R.string.dbCantRestore,
                    e.getMessage());
            Log.e(LOG_TAG, statusMessage);
            return new OperationResult(false, statusMessage);
        }
        
        // Clear tables and reload data
        synchronized (NetMonitorService.getLock()) {
            db.beginTransaction();
            try {
                // Import settings first; settings can be absent from the backup file
                if (!newSettingsLines.isEmpty()) {
                    settingsDao.importSettings(newSettingsLines);
                    // Runs only when settings were restored, right after they are imported, so the
                    // IMSI read through SimCardHelper overwrites the restored value.
                    settings.setImsi(SimCardHelper.getImsi(context, true, true));
                }
                
                // Import usage records in usage stores
                usageStore.loadRaw(newRawUsages);
                billedUsageStore.loadBilled(newBilledUsages);
                // Wifi usage is imported even when its list is empty, for instance for files
                // without a Wifi section.
                wifiUsageStore.importUsage(newWifiUsageLines);
    
                if (!isPrivateFile && AppUsageManager.isSupported()) {
                    // Per-app usage is not restored from private files
                    perAppUsageDao.importUsages(newPerAppUsageLines, refreshDate);
                }
                
                // Notify app components that something has changed in settings
                if (!newSettingsLines.isEmpty()) {
    
                    // Check if first day of week was changed by the restored settings
                    Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
                    // settings is read again after the import; only a real change updates the
                    // cached first day of week and adds the firstDayOfWeekChanged extra.
                    int newFirstDayOfWeek = settings.getFirstDayOfWeek();
                    if (newFirstDayOfWeek != initFirstDayOfWeek) {
                        AppUtils.setFirstDayOfWeekCache(newFirstDayOfWeek);
                        intent.putExtra("firstDayOfWeekChanged",
                                newFirstDayOfWeek);
                    }
                    // The broadcast is sent only when settings were restored, and it always asks
                    // for the usage predictor to change.
                    intent.putExtra("mustChangeUsagePredictor", true);
                    context.sendBroadcast(intent);
                    
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG,
                                "restore: broadcast net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
                    }
                }

                // Reached only when every import succeeded; on any exception endTransaction rolls
                // back all imports.
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                // The catch returns a failure, and the finally block still ends the transaction,
                // which rolls it back because it was not marked successful.
                String statusMessage = context.getString(R.string.dbCantRestore,
                        e.getMessage());
                Log.e(LOG_TAG, statusMessage);
                return new OperationResult(false, statusMessage);
            }
            finally {
                db.endTransaction();
            }
        }
        
        // The success message names the source path or the private file name that was given.
        String statusMessage = context.getString(R.string.restoreStatus, sourcePathname);
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, statusMessage);
        }
        return new OperationResult(true, statusMessage);
    }
    
    /**
     * Returns the next line trimmed, skipping blank lines and lines that start with '#', or null
     * at end of file. For example "  # note" is skipped and " a,b " is returned as "a,b".
     */
    private static String readNonEmptyLine(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) break;
        }
        return line;
    }
    
    /**
     * Reads fields at fixed offsets of db-yyyyMMdd-HHmmss: year at 3–6, month at 7–8, day at 9–10,
     * hour at 12–13, minute at 14–15, second at 16–17. The assert checks only when assertions are
     * enabled; otherwise a malformed name fails with a NumberFormatException or an index
     * exception.
     */
    public static Calendar parseBackupDate(File backupFile) {
        TimeZone defaultTz = TimeZone.getDefault();
        Calendar refreshDate;
        String filename = backupFile.getName();
        assert(filename.matches("db\\-\\d{8}\\-\\d{2}\\d{2}\\d{2}\\.bak(\\.zip)?"));
        int year = Integer.valueOf(filename.substring(3, 7));
        int month = Integer.valueOf(filename.substring(7, 9)) - 1; // 0-based!
        int day = Integer.valueOf(filename.substring(9, 11));
        int hour = Integer.valueOf(filename.substring(12, 14));
        int minute = Integer.valueOf(filename.substring(14, 16));
        int seconds = Integer.valueOf(filename.substring(16, 18));
        // The fields are set in UTC because createBackupFile formats the name in UTC.
        refreshDate = Calendar.getInstance(AppUtils.utcZone);
        refreshDate.set(year, month, day, hour, minute, seconds);
        // Convert to default timezone if different from UTC
        if (!defaultTz.equals(AppUtils.utcZone)) {
            // The conversion keeps the same instant and changes only the zone used to read its
            // fields.
            Calendar newCal = Calendar.getInstance(defaultTz);
            newCal.setTimeInMillis(refreshDate.getTimeInMillis());
            refreshDate = newCal;
        }
        return refreshDate;
    }
    
    /**
     * @param incrementalRotate if true only the last 2 automatic backup files
     * are kept, the older one being deleted.
     * @return backup result and associated status message
     */
    public final synchronized OperationResult runAutoBackup(boolean incrementalRotate) {
        OperationResult result;
        String errorMessage = null;
        File backupFile = null;
        
        // Run backup
        try {
            backupFile = createBackupFile();
            result = writeBackup(backupFile);
            // writeBackup catches its own exceptions, so a write failure arrives here as an
            // unsuccessful result.
            if (!result.success) {
                errorMessage = result.message;
            }
        }
        catch (Exception e) {
            // The exception message, or the exception itself when it has none, is reported as
            // the failure reason.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        
        if (errorMessage != null) {
            Log.e(LOG_TAG, "Auto backup failed: " + errorMessage);
            return new OperationResult(false, errorMessage);
        }
        else {
            // Incremental backup rotate
            if (incrementalRotate) {
                // Keeps the two newest rotated backups. With last = A and next-to-last = B, a new
                // backup C deletes B, moves A to next-to-last and records C as last. Backups made
                // with rotation off are never recorded, so they are never deleted here.
                String nextToLastPath = TechParamsHelper.getString(context, "nextToLastAutoBackupPath");
                if (nextToLastPath != null) {
                    // The result of delete is ignored, so an already missing file does not stop
                    // the rotation.
                    new File(nextToLastPath).delete();
                }
                String lastPath = TechParamsHelper.getString(context, "lastAutoBackupPath");
                if (lastPath != null) {
                    TechParamsHelper.putString(context, "nextToLastAutoBackupPath", lastPath);
                }
                TechParamsHelper.putString(context, "lastAutoBackupPath", backupFile.getPath());
            }
            
            String message = context.getString(R.string.autoBackupStatus,
                    backupFile.getName());
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, message);
            }
            return new OperationResult(true, message);
        }
    }
    
    public final synchronized OperationResult autoBackup() {
        return runAutoBackup(true);
    }
    
    public static void scheduleAutoBackup(Context context) {
        // The first run is at the next full hour plus one minute, for example 10:37:12 gives
        // 11:01:00, and then hourly. Because the PendingIntent is the same, calling this again
        // replaces the earlier alarm.
        Calendar firstTime = Calendar.getInstance();
        firstTime.set(Calendar.MINUTE, 0);
        firstTime.set(Calendar.SECOND, 0);
        firstTime.set(Calendar.MILLISECOND, 0);
        firstTime.add(Calendar.HOUR, 1);
        firstTime.add(Calendar.MINUTE, 1);
        long firstTimeMs = firstTime.getTimeInMillis();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMs, AlarmManager.INTERVAL_HOUR,
                autoBackupIntent(context));
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Started auto backup repeating alarm.");
        }
    }
    
    public static void cancelAutoBackup(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancellation works because autoBackupIntent builds an equal PendingIntent, with the same
        // action and request code 0.
        alarmMgr.cancel(autoBackupIntent(context));
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Stopped auto backup repeating alarm.");
        }
    }
    
    private static PendingIntent autoBackupIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent("net.cyronor.android.g3watchdogpro.ACTION_AUTO_BACKUP"), 0);
    }
}

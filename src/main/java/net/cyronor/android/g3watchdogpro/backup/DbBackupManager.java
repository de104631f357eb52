package net.cyronor.android.g3watchdogpro.backup;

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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingRow;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.RawUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * [Singleton class]
 * 
 * A helper class to backup the most important info of our application, ie the
 * usage data and the settings. This includes backup and restore operations.
 * Backup is not a complete database dump; rather, it just contains the usage
 * data and settings.
 * 
 * This class also supports automatic backups. It rotates these backups,
 * keeping the latest two around.
 */
/*
 * [Time zone consideration] Backups are NOT done in local time zone, and the
 * time data are kept as is (ie, NOT adjusted for current time zone). Backup
 * file names and the header timestamp use UTC.
 */
public class DbBackupManager {

	public static final String TAG = "3gwp.DbBackupManager";

	/**
	 * Backup file format version written into the header line.
	 */
    public static final double CURRENT_VERSION = 5.0;

	/**
	 * Pattern to find the backup file format version, written as
	 * [version=<num>] with "num" being a real like '5.0' or a plain integer.
	 * Only the integer part is extracted.
	 */
	public static final Pattern versionPattern = Pattern
			.compile("\\[version=(\\d+)(\\.\\d+)?\\]");

	/**
     * Format of the timestamp in backup file names, e.g. db-19991231-010203.bak.zip.
     * SimpleDateFormat is NOT thread-safe so we protect it with a ThreadLocal.
     */
	public static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		}
	};

	private Context context;

	private RawUsageProvider mobileUsage;
	
	private UsageProvider billedUsage;
	
	private WifiUsageProvider wifiUsage;

	private SettingsDao settingsStore;

	private AppUsageDao perAppUsage;
	
	private DbBackupManager(Context ctx, RawUsageProvider mobileUsage, 
	        UsageProvider billedUsage, WifiUsageProvider wifiUsage,
	        SettingsDao settingsStore, AppUsageDao perAppUsage) {        
		// The application context is kept so the long-lived singleton does not hold on to a
		// caller's Activity.
		this.context = ctx.getApplicationContext();
		this.mobileUsage = mobileUsage;
		this.billedUsage = billedUsage;
        this.wifiUsage = wifiUsage;
		this.settingsStore = settingsStore;
		this.perAppUsage = perAppUsage;
	}

	/**
	 * Singleton. Access is synchronized, see
	 * {@link #instance}.
	 */
	public static synchronized DbBackupManager getInstance(Context ctx, RawUsageProvider mobileUsage, 
	        UsageProvider billedUsage, WifiUsageProvider wifiUsage,
	        SettingsDao settingsStore, AppUsageDao perAppUsage) {
		// Only the first call's arguments are used. Later calls get the existing instance whatever
		// providers they pass.
		if (instance == null) {
			instance = 
			    new DbBackupManager(ctx, mobileUsage, billedUsage, wifiUsage, settingsStore, perAppUsage);
		}
		return instance;
	}

	/**
	 * The unique instance of this class. Created as soon as first requested.
	 * The constructor is PRIVATE: we manage creation of this unique instance.
	 */
	private static DbBackupManager instance = null;

	/** Pattern of tag indicating start of usage stats in backup file. */
	public static final String usageHeader = String.format("=== %s ===", "usage");

	/** Pattern of tag indicating start of billed usage stats in backup file. */
	public static final String billedUsageHeader = String.format("=== %s ===", "billedUsage");

	/** Pattern of tag indicating start of per-app usage stats. */
    public static final String usagePerAppHeader = String.format("=== %s ===", "usagePerApp");

    /** Pattern of tag indicating start of Wi-Fi usage stats. */
    public static final String wifiUsageHeader = String.format("=== %s ===", "wifiUsage");

    /** Pattern of tag indicating start of settings values in backup file. */
	public static final String settingsHeader = String.format("=== %s ===", "settings");

	/**
	 * Creates the file to backup to, named after the current UTC date/time,
	 * in the backup directory.
	 */
	public final File createBackupFile() {
		SimpleDateFormat dateFormat = DATE_FORMAT.get();
		// The formatter is reused per thread, so the zone is set on every call. Names have
		// one-second resolution, so two backups in the same second share a name and the later one
		// overwrites the earlier.
		dateFormat.setTimeZone(Util2.UTC_ZONE);
		String fileName = String.format("db-%s.bak%s",
		        dateFormat.format(System.currentTimeMillis()),
		        ".zip");
		return new File(SdCardHelper2.getBackupDir(context), fileName);
	}

	/**
	 * Does the actual write of the file containing the backup data, zipped.
	 * Is <tt>synchronized</tt> so that concurrent backups are serialized.
	 */
	public final synchronized OperationResult writeBackup(File backupFile) {
	    boolean backupSucceeded = false;
	    String msg;
        // Holding the service lock keeps the usage tables from changing between section exports.
        // Sections are written in the order usage, billedUsage, usagePerApp, wifiUsage, settings.
        // restoreFromReader expects exactly this order, so any new section must be added in the
        // same place on both sides.
        synchronized (NetMonitorService.getMonitorLock()) {
	        try {
	            StringBuilder strBufBackup = new StringBuilder();

	            strBufBackup.append(buildHeader(context));
	            strBufBackup.append(String.format("\n%s\n", usageHeader));

	            // Write raw usage stats
	            for(String entry: mobileUsage.getNames()) {
	                strBufBackup.append(entry).append('\n');
	            }

	            strBufBackup.append(String.format("\n%s\n", billedUsageHeader));
	            // Write billed usage stats.
	            for(String entry: billedUsage.getNames()) {
	                strBufBackup.append(entry).append('\n');
	            }

	            strBufBackup.append(String.format("\n%s\n", usagePerAppHeader));
                // Write AppUsage stats.
                for(String entry: perAppUsage.exportUsages()) {
                    strBufBackup.append(entry).append('\n');
                }
	            strBufBackup.append(String.format("\n%s\n", wifiUsageHeader));
	            // Write Wi-Fi usage stats.
	            for(String entry: wifiUsage.getNames()) {
	                strBufBackup.append(entry).append('\n');
	            }
                strBufBackup.append(String.format("\n%s\n", settingsHeader));
                // Write settings to backup string.
                for(SettingRow entry: settingsStore.getAllSettings()) {
                    String v = DbOpenHelper.escapeQuotes(entry.value);
                    // Filtered Wi-Fi SSIDs need an extra encoding step.
                    if (entry.name.startsWith("wifiFilteredSsid")) {
                        v = DbOpenHelper.escapeSeparators(v);
                    }
                    // Each settings row is written as id,'name','value'. Values of names starting
                    // with wifiFilteredSsid get the extra SSID encoding on top of formatValue.
                    strBufBackup.append(String.format("%d,'%s','%s'\n", 
                            entry.imsi, entry.name, v));
                }

	            // final step: zip to created file
                strBufBackup.append('\n');
                String backupContents = strBufBackup.toString();
                String backupFilePath = backupFile.getPath();
                String backupFileName = backupFile.getName();
                // When the path ends in ".zip", the zip entry is the file name without it, e.g.
                // db-19991231-010203.bak.zip holds the entry db-19991231-010203.bak. Otherwise
                // ".zip" is appended to the path and the entry keeps the full name.
                // restoreFromFile finds the entry with the same stripping rule.
                if(backupFilePath.endsWith(".zip")) {
                    // Strip .zip ext: only .bak will be embedded
                    int idx = backupFileName.length() - ".zip".length();
                    backupFileName = backupFileName.substring(0, idx);
                } else {
                    // Add .zip ext to backup path
                    backupFilePath += ".zip";
                }
	            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backupFilePath));
	            try {
	            // Store: here we can give .bak ext
                out.putNextEntry(new ZipEntry(backupFileName));
	            // The bytes use the platform default charset. Restore decodes with the same
	            // default through InputStreamReader or FileReader.
	            byte[] buf = backupContents.getBytes();
                out.write(buf, 0, buf.length);
	            out.closeEntry();
	            } finally {
	                out.close();
	            }
	            msg = context.getString(R.string.backupStatus, backupFile.getPath());
	            if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, msg);
	            backupSucceeded = true;
	        } catch (Exception e) {
	            msg = context.getString(R.string.dbCantBackup, e.getMessage());
	            Log.e(TAG, msg);
	        }
        }
	    return new OperationResult(backupSucceeded, msg);
    }

	/** Writes the header for *all* backups: user manual and auto. */
	public static void writeHeader(Context ctx, BufferedWriter writer) throws IOException {
		String header = buildHeader(ctx);
		writer.write(header);
	}

	/**
	 * Builds the header for *all* backups: user manual and auto. Always build
	 * it in UTC: backup doesn't adjust values to the device time zone.
	 */
	private static String buildHeader(Context ctx) {
		// Header line is prefixed with '#' so it's read as a comment line
		return String.format("# 3G Watchdog Pro %s backup [version=%s] created on %s. *** DO NOT MODIFY THIS FILE! ***\n",
				Util2.getAppVersion(ctx),
				CURRENT_VERSION,
				Util2.formatDateTimeLongTime(Calendar.getInstance(Util2.UTC_ZONE)));
	}

	/**
	 * Lists existing backup files, most recent first, or null if none.
	 */
	public final File[] listBackupFiles() {
		File backupDir;
		try {
		    backupDir = SdCardHelper2.getBackupDir(context);
		} catch (Exception e) {
			return null;
		}
		File files[] = backupDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				// This pattern matches the names made by createBackupFile, with or without ".zip".
				return f.getName().matches("db\\-\\d{8}\\-\\d{2}\\d{2}\\d{2}\\.bak(\\.zip)?");
			}
		});
		if (files.length == 0)
			return null;
		// more recent ones 1st:
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f2.getName().compareTo(f1.getName());
			}
		});
		return files;
	}

	/**
	 * Backup restoration from file, zipped or not.
	 * 
	 * @param file
	 *            the backup file.
	 * @param restoreRefTime
	 *            reference time passed on to the per-app usage restore.
	 * @return the result of the restore operation
	 */
	public final OperationResult restoreFromFile(File file, Calendar restoreRefTime) {
		OperationResult result;
		ZipFile zipIn = null;
		try {
			BufferedReader reader;
			String fileName = file.getPath();
			if (fileName.endsWith(".zip")) {
				zipIn = new ZipFile(fileName);
				fileName = file.getName();
				// Strip .zip ext:
				int idx = fileName.length() - ".zip".length();
				fileName = fileName.substring(0, idx);
				// The entry name must match what writeBackup stored: the zip file's name minus
				// ".zip". A renamed zip therefore fails here with "Invalid zipped backup file".
				ZipEntry entry = zipIn.getEntry(fileName);
				if (entry == null) {
				    zipIn.close();
				    String msg = context.getString(R.string.dbCantRestore, "Invalid zipped backup file");
	                Log.e(TAG, msg);
	                return new OperationResult(false, msg);				    
				}
				InputStream in = zipIn.getInputStream(entry);
				reader = new BufferedReader(new InputStreamReader(in));
			} else {
				reader = new BufferedReader(new FileReader(file));
			}
			// zipIn is closed only after the whole restore, because the reader streams from it.
			// restoreFromReader closes the reader itself once parsing ends.
			result = restoreFromReader(file.getPath(), reader, restoreRefTime);
			if(zipIn != null) {
			    zipIn.close();
			}
		} catch (IOException e) {
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e2) {
					// ignore, already failing
				}
			}
			String msg = context.getString(R.string.dbCantRestore, e.getMessage());
			Log.e(TAG, msg);
			result = new OperationResult(false, msg);
		}
		return result;
	}

	/**
	 * Backup *auto* restoration from internal app file.
	 * 
	 * @param fileName
	 *            the backup file name (no path).
	 * @param restoreRefTime
	 *            reference time passed on to the per-app usage restore.
	 * @return OK if restore was successful
	 */
	public final OperationResult restoreFromInternalFile(String fileName,
            Calendar restoreRefTime) {
        FileInputStream in;
        try {
            in = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            String msg = context.getString(R.string.dbCantRestore, e.getMessage());
            Log.e(TAG, msg);
            return new OperationResult(false, msg);
        }
        // Internal auto-restore files are read as plain text and are never unzipped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        return restoreFromReader(fileName, reader, restoreRefTime);
    }

	/**
	 * Restores all data from the given backup reader.
	 * 
	 * @param backupRef
	 *            name identifying this restore operation in messages and logs,
	 *            usually the path of the backup file.
	 * @param reader
	 *            the backup contents.
	 * @param restoreRefTime
	 *            reference time passed on to the per-app usage restore.
	 * @return OK if restore was successful.
	 */
	private OperationResult restoreFromReader(String backupRef,
            BufferedReader reader, Calendar restoreRefTime) {
        String msg;
        // Abort all and don't do anything if some data present in
        // backup file is unreadable, because then probably the file is
        // corrupted.

        SQLiteDatabase db = DbOpenHelper.getExistingInstance().getWritableDatabase();
        SettingsManager settingsMng = SettingsManager.getInstance(context);
        // This is captured before the settings import, so the value compared after the import
        // shows whether the first-day-of-week cache must be refreshed.
        int oldFirstDayOfWeek = settingsMng.getFirstDayOfWeek();
        
        // All sections are read first, so that the restore itself is done in a single transaction.
        List<String> usages;
        List<String> billedUsages;
        List<String> usagePerApp;
        List<String> wifiUsages;
        List<String> settingsEntries;

        // start read all sections
        try {
            String line;
            int version = -1;
            // Parse version comment
            line = reader.readLine();
            if (line != null && line.startsWith("#")) {
                Matcher matcher = versionPattern.matcher(line);
                if (matcher.find()) {
                    // Only the integer part is kept, so "[version=5.0]" gives 5. A first line that
                    // does not start with '#', or that has no version tag, leaves version at -1
                    // and is rejected below. The header is read raw, so even a blank first line
                    // makes the backup unreadable.
                    version = Integer.valueOf(matcher.group(1));
                    if (version < 4) {
                        throw new LoggedException(TAG,
                                context.getString(R.string.restoreBadBackupVersion,
                                        version));
                    }
                }
            }
            if (version == -1)
                throw new LoggedException(TAG, "Backup file version # not found");
            // skip lines until "usage" header line found
            do {
                // readDataLine trims lines and drops blank and '#' lines, so header lines compare
                // equal even with surrounding whitespace.
                line = readDataLine(reader);
            } while (line != null && !line.equals(usageHeader));
            if (line == null) {
                throw new LoggedException(TAG, "Invalid backup file format: " +
                        "can't find raw usage tag");
            }
            usages = new ArrayList<String>();
            // Parse "mobile usage" section until next header line found (or
            // eof)
            while ((line = readDataLine(reader)) != null) {
                if (line.equals(billedUsageHeader)) {
                    break;
                }
                if (version == 4) {
                    // version 4 rows: append fields 33 and 4 as extra columns
                    String[] fields = line.split(",");
                    // A version 4 mobile usage row gets its fields 33 and 4 (zero-based) appended,
                    // so "f0,…,f33" becomes "f0,…,f33,f33,f4". A row with fewer than 34
                    // comma-separated fields throws here, and the outer catch fails the whole
                    // restore before anything is written.
                    line = String.format("%s,%s,%s", line, fields[33], fields[4]);
                } 
                usages.add(line);
            }
            // Must have found Billed usage header: abort parsing and
            // restore if not found
            if (line == null) {
                throw new LoggedException(TAG, "Invalid backup file format: " +
                        "can't find billed usage tag");
            }
            // Parse "billed usage" section until next header line found (or
            // eof)
            billedUsages = new ArrayList<String>();
            while ((line = readDataLine(reader)) != null) {
                if (line.equals(usagePerAppHeader)) {
                    break;
                }
                if (version == 4) {
                    // version 4 rows: append field 4 as extra column
                    String[] fields = line.split(",");
                    // A version 4 billed usage row gets its field 4 appended as an extra last
                    // column. The row needs at least 5 fields, or the restore aborts through the
                    // outer catch.
                    line = String.format("%s,%s", line, fields[4]);
                } 
                billedUsages.add(line);
            }
            // Abort restore if we don't find the per-app header
            if (line == null) {
                throw new LoggedException(TAG, "Invalid backup file format: " +
                        "can't find usage per app tag");
            }
            // Parse "AppUsage" section until next header line found (or eof)
            usagePerApp = new ArrayList<String>();
            boolean headerFound = false;
            while ((line = readDataLine(reader)) != null) {
                // This records whether the per-app loop stopped on the Wi-Fi header. If it stopped
                // on the settings header, headerFound is false and line holds that header. If it
                // reached end of stream, line is null and both the Wi-Fi and settings sections are
                // treated as absent.
                headerFound = line.equals(wifiUsageHeader);
                if(headerFound || line.equals(settingsHeader)) {
                    break;
                }
                usagePerApp.add(line);
            }
            wifiUsages = new ArrayList<String>();
            // Wi-Fi usage section is optional
            if(headerFound) {
                // Read Wi-Fi usage lines until settings header is found
                while ((line = readDataLine(reader)) != null) {
                    if (line.equals(settingsHeader)) {
                        break;
                    }
                    wifiUsages.add(line);
                }
            } else {
                Log.w(TAG, String.format("restore: " +
                        "no Wifi usage present in backup file %s", backupRef));
            }
            // If a settings header line was found, read all settings
            settingsEntries = new ArrayList<String>();
            // Here line is non-null only when it equals settingsHeader, from either the per-app
            // loop or the Wi-Fi loop. Everything after it, up to end of stream, is taken as
            // settings rows.
            if (line != null) {
                // Check the version again in case this line holds one
                Matcher matcher = versionPattern.matcher(line);
                if (matcher.find()) {
                    int version2 = Integer.valueOf(matcher.group(1));
                    if (version2 < 4.0)
                        throw new LoggedException(TAG,
                                context.getString(R.string.restoreBadBackupVersion,
                                        version2));
                }
                // Now extract settings
                while ((line = readDataLine(reader)) != null) {
                    settingsEntries.add(line);
                } 
            } else {
                Log.w(TAG, String.format("restore: " +
                        "no settings present in backup file %s", backupRef));
            }
            // We've done with parsing, close the reader.
            reader.close();
        } catch (Exception e) {
            try {
                reader.close();
            } catch (IOException e2) {
                // ignore, already failing
            }
            msg = context.getString(R.string.dbCantRestore, e.getMessage());
            Log.e(TAG, msg);
            return new OperationResult(false, msg);
        }
        // Parsing above runs outside the lock and the transaction. Only the imports hold both. If
        // any import throws, the early return still runs the finally block, and endTransaction
        // without setTransactionSuccessful rolls back every section together.
        synchronized (NetMonitorService.getMonitorLock()) {
            // Wrap the whole restore in a single transaction.
		db.beginTransaction();
	            try {
	                // Restore settings first: so that billing cycle goes 1st before 
                    // usage entries inserts!
	                if (!settingsEntries.isEmpty()) {
	                    settingsStore.importSettings(settingsEntries);
	                    // Always use the *current* IMSI at the time of restore.
                        settingsMng.setImsi(SimCardHelper2.getImsiToUse(context, true, true));
	                }
	                // Restore RAW usage.
	                mobileUsage.loadNames(usages);
	                // Restore (already computed) billed usage.
	                billedUsage.loadNames(billedUsages);
	                // Restore Wi-Fi usage.
	                wifiUsage.loadNames(wifiUsages);
	                // Restore per-app usage stats
	                if (AppUsageManager.isSupported()) {
	                    perAppUsage.importData(usagePerApp, restoreRefTime);
	                }
                    // Send a settings change notification, also telling the usage
	                // predictor it must change.
	                if(!settingsEntries.isEmpty()) {
    	                String action = "net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED";
    	                Intent intent = new Intent(action);
    	                // Don't forget to update 1st day of week cache!
    	                int newFirstDayOfWeek = settingsMng.getFirstDayOfWeek();
    	                if(newFirstDayOfWeek != oldFirstDayOfWeek) {
    	                    Util2.setFirstDayOfWeekCache(newFirstDayOfWeek);
    	                    intent.putExtra("firstDayOfWeekChanged", newFirstDayOfWeek);
    	                }
    	                intent.putExtra("mustChangeUsagePredictor", true);
    	                context.sendBroadcast(intent);
    	                if (Log.isLoggable(TAG, Log.DEBUG)) {
    	                    Log.d(TAG, "restore: broadcast " + action);
    	                }
	                }
                    db.setTransactionSuccessful();
	            } catch (Exception e) {
	                msg = context.getString(R.string.dbCantRestore, e.getMessage());
	                Log.e(TAG, msg);
	                return new OperationResult(false, msg);
	            } finally {
			db.endTransaction();
	        }
		}
        msg = context.getString(R.string.restoreStatus, backupRef);
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, msg);
        return new OperationResult(true, msg);
    }

    /** Reads the next non-empty, non-comment line, trimmed; null at end of stream. */
    private static String readDataLine(BufferedReader reader) throws IOException {
        String line;
        while(true) {
            line = reader.readLine();
            // A null line means end of stream and is returned as null. Callers treat null as a
            // missing section.
            if(line == null) break;
            line = line.trim();
            if (line.length() > 0 && ! line.startsWith("#")) {
                break;         
            }
        }
        return line;
    }

	/**
	 * Parses backup time in file name. The time in the file name is UTC; the
	 * returned calendar is in the device's default time zone.
	 */
	public static Calendar parseBackupTime(File backupFile) {
	    TimeZone timeZone = TimeZone.getDefault();
	    String fileName = backupFile.getName();
		assert fileName.matches("db\\-\\d{8}\\-\\d{2}\\d{2}\\d{2}\\.bak(\\.zip)?");
		// The offsets follow db-YYYYMMDD-HHMMSS. For db-19991231-010203.bak.zip this gives year
		// 1999, month "12" - 1 = 11 because Calendar months start at 0, day 31, then 01:02:03 UTC.
		int year = Integer.valueOf(fileName.substring(3, 7));
		int month = Integer.valueOf(fileName.substring(7, 9)) - 1;
		int day = Integer.valueOf(fileName.substring(9, 11));
		int hour = Integer.valueOf(fileName.substring(12, 14));
		int minute = Integer.valueOf(fileName.substring(14, 16));
		int second = Integer.valueOf(fileName.substring(16, 18));

		Calendar date = Calendar.getInstance(Util2.UTC_ZONE);
		date.set(year, month, day, hour, minute, second);

		// The instant is unchanged; only the calendar's fields are expressed in the device zone.
		// For example, 01:02:03 UTC reads 02:02:03 in a UTC+1 zone.
		if (!timeZone.equals(Util2.UTC_ZONE)) {
		    // Adapt date timestamp to device time zone
		    Calendar adaptedDate = Calendar.getInstance(timeZone);
		    adaptedDate.setTimeInMillis(date.getTimeInMillis());
		    date = adaptedDate;
        }
		return date;
    }

    /**
	 * Auto backup, rotating the existing auto backups.
	 */
    public final synchronized OperationResult runAutoBackup() {
        // Auto backups started from here always rotate. Calling performAutoBackup(false) writes a
        // backup that is left out of the rotation.
        return performAutoBackup(true);
    }

    /**
     * Performs automatic backup of database, and rotates existing auto backups
     * only when requested.
     *
     * @param rotateAutoBackups
     *            true to delete the next-to-last auto backup and remember the
     *            paths of the last two.
     */
    public final synchronized OperationResult performAutoBackup(boolean rotateAutoBackups) {
        String errMsg = null;
        File backupFile = null;
        try {
        	backupFile = createBackupFile();
            OperationResult backupResult = writeBackup(backupFile);
            if(!backupResult.success) errMsg = backupResult.message;
        } catch (Exception e) {
            errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        String msg;
        if (errMsg != null) { // Backup failed!
            Log.e(TAG, "Auto backup failed: " + errMsg);
            return new OperationResult(false, errMsg);
        } else {
            if (rotateAutoBackups) {
                // Delete 2nd to last auto backup file!
                String filePath = TechParamsHelper.getString(context, "nextToLastAutoBackupPath");
                if (filePath != null) {
                    new File(filePath).delete();
                }
                // Rotate last auto-backup saved file to 2nd to last
                filePath = TechParamsHelper.getString(context, "lastAutoBackupPath");
                if (filePath != null) {
                    TechParamsHelper.putString(context, "nextToLastAutoBackupPath", filePath);
                }
                // Save new backup path
                TechParamsHelper.putString(context, "lastAutoBackupPath", backupFile.getPath());
            }
            msg = context.getString(R.string.autoBackupStatus, backupFile.getName());
            if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, msg);
            return new OperationResult(true, msg);
        }
    }

    /**
     * Schedules a repeating alarm for auto backup, every hour.
     */
    public static void scheduleAutoBackup(Context ctx) {
        // Start at the next hour plus one minute.
        Calendar startAt = Calendar.getInstance();
        // This rounds down to the current hour, then adds one hour and one minute. For example,
        // 14:37:12 gives 15:01:00. Adding to HOUR carries over into the next day at 23:xx.
        startAt.set(Calendar.MINUTE, 0);
        startAt.set(Calendar.SECOND, 0);
        startAt.set(Calendar.MILLISECOND, 0);
        startAt.add(Calendar.HOUR, 1);
        startAt.add(Calendar.MINUTE, 1);
        long startTimeMs = startAt.getTimeInMillis();
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTimeMs, AlarmManager.INTERVAL_HOUR,
                autoBackupIntent(ctx));
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Started auto backup repeating alarm.");
    }

    public static void cancelAutoBackup(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(autoBackupIntent(ctx));        
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Stopped auto backup repeating alarm.");
    }

    private static PendingIntent autoBackupIntent(Context ctx) {
        Intent i = new Intent("net.cyronor.android.g3watchdogpro.ACTION_AUTO_BACKUP");
        // Action and request code are fixed, so scheduleAutoBackup and cancelAutoBackup build
        // matching PendingIntents. Scheduling again replaces the existing alarm instead of adding
        // a second one.
        return PendingIntent.getBroadcast(ctx, 0, i, 0);
    }

}

/*
 * Round-trips the usage tables and settings through a zip written by DbBackupManager. seed inserts
 * rows straight into SQLite, rowsBeforeToday reads them back as comma-joined strings, and the
 * lists are compared after the tables are emptied and restored. Restore refuses a file that is not
 * a backup, or whose version is too old, and reports why in its message. The DbBackupManager
 * singleton is cleared by reflection before each test, so it is built on the app of that test.
 * seed and rowsBeforeToday are static so that the history fixer test can use them too.
 */
package net.cyronor.android.g3watchdogpro.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup of the usage tables and settings to a zip, and restore from it, as the reports screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class DbBackupManagerTest {

	/**
	 * Second IMSI, so that the backup holds rows of more than one SIM.
	 */
	static final long SIM2 = 208150000000002L;
	static final String[] TABLES = { "usage", "billedUsage", "wifiUsage" };
	/**
	 * Column count of each table in TABLES, in the same order: an INSERT without a column list
	 * needs one value per column, so these must match the schema.
	 */
	static final int[] WIDTHS = { 46, 27, 18 };

	private Application app;
	private SQLiteDatabase db;
	private DbBackupManager backups;

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp();
		Field f = DbBackupManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		SettingsManager settings = SettingsManager.getInstance(app);
		backups = DbBackupManager.getInstance(app, RawUsageDaoImpl.getInstance(app, settings),
				BilledUsageDaoDb.getInstance(app, settings), WifiUsageDaoDbImpl.getInstance(app, settings),
				SettingsDao.getInstance(app), AppUsageDao.getInstance(app, settings));
		db = DbOpenHelper.getExistingInstance().getWritableDatabase();
	}

	/** Inserts a row dated daysAgo into each usage table: counters from 5 on, Ns counters -1. */
	static void seed(SQLiteDatabase db, long imsi, int daysAgo, long rxDay, long txDay) {
		// Midnight of today moved back daysAgo days; the week and month starts are derived from
		// that same day.
		Calendar day = Util2.truncateToDay(Calendar.getInstance());
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		for (int t = 0; t < TABLES.length; t++) {
			// Every column starts at 0L and only the indexes set below differ.
			Object[] row = new Object[WIDTHS[t]];
			Arrays.fill(row, 0L);
			row[0] = imsi;
			row[1] = day.getTimeInMillis();
			row[2] = Util2.getStartOfWeek(day).getTimeInMillis();
			row[3] = row[4] = Util2.getStartOfMonth(day).getTimeInMillis();
			// seed(db, SIM, 1, 2000, 200) gives 2000 at indexes 5, 7, 9 and 11, and 200 at 6, 8,
			// 10 and 12.
			row[5] = row[9] = row[11] = rxDay;
			row[6] = row[10] = row[12] = txDay;
			row[7] = rxDay;
			row[8] = txDay;
			if (t == 0) {
				row[22] = 60000L * daysAgo; // connected time of the day
				row[30] = 2L; // connections of the day
				// Column 41 takes the month start held at index 4.
				row[41] = row[4];
				row[42] = row[43] = row[44] = row[45] = -1L;
			} else if (t == 1) {
				row[26] = row[4];
			} else {
				row[16] = row[17] = -1L;
			}
			// repeatString gives one placeholder per column, 18 for wifiUsage. OR REPLACE lets a
			// row with a key already present be overwritten instead of failing on a constraint.
			db.execSQL("INSERT OR REPLACE INTO " + TABLES[t] + " VALUES(" + Util2.repeatString("?", row.length, ",")
					+ ")", row);
		}
	}

	/** The rows of the given table dated before today, one string each. */
	static List<String> rowsBeforeToday(SQLiteDatabase db, String table) {
		long today = Util2.truncateToDay(Calendar.getInstance()).getTimeInMillis();
		// Ordering by imsi then day makes the lists comparable element by element before and after
		// the restore.
		Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE day < ? ORDER BY imsi, day",
				new String[] { Long.toString(today) });
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// getString turns every column, numbers too, into text; a SQL NULL is appended as
				// "null".
				sb.append(c.getString(i)).append(',');
			}
			rows.add(sb.toString());
		}
		c.close();
		return rows;
	}

	@Test
	public void backupRestoredIntoAnEmptiedDatabaseGivesTheSameRows() throws Exception {
		seed(db, EngineTestSupport.SIM, 2, 1000, 100);
		seed(db, EngineTestSupport.SIM, 1, 2000, 200);
		seed(db, SIM2, 1, 3000, 300);
		SettingsDao.getInstance(app).put(SIM2, "testSetting", 5);
		List<List<String>> before = new ArrayList<List<String>>();
		for (String t : TABLES) {
			before.add(rowsBeforeToday(db, t));
		}
		// Two rows for SIM and one for SIM2, all before today, give 3.
		assertEquals(3, before.get(0).size());

		File file = new File(app.getCacheDir(), "db-20260101-010203.bak.zip");
		OperationResult written = backups.writeBackup(file);
		assertTrue(written.message, written.success);
		// The success message names the file's path.
		assertEquals(app.getString(R.string.backupStatus, file.getPath()), written.message);

		// Settings are emptied as well, so testSetting can only come back from the backup.
		for (String t : new String[] { "usage", "billedUsage", "wifiUsage", "settings" }) {
			db.delete(t, null, null);
		}
		OperationResult restored = backups.restoreFromFile(file, Calendar.getInstance());
		assertTrue(restored.message, restored.success);
		assertEquals(app.getString(R.string.restoreStatus, file.getPath()), restored.message);

		for (int t = 0; t < TABLES.length; t++) {
			assertEquals(TABLES[t], before.get(t), rowsBeforeToday(db, TABLES[t]));
		}
		// The setting was put as the int 5 and comes back as the text "5".
		assertEquals("5", SettingsDao.getInstance(app).get(SIM2, "testSetting"));
	}

	@Test
	public void fileThatIsNotABackupIsRefusedWithItsMessage() throws Exception {
		seed(db, EngineTestSupport.SIM, 1, 2000, 200);
		File text = new File(app.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(text);
		// Text with a section header but no version line is refused for the missing version.
		out.write("shopping list\n=== usage ===\n".getBytes());
		out.close();
		OperationResult r = backups.restoreFromFile(text, Calendar.getInstance());
		assertFalse(r.success);
		assertEquals(app.getString(R.string.dbCantRestore, "Backup file version # not found"), r.message);

		File zip = new File(app.getCacheDir(), "db-20260101-010203.bak.zip");
		// A zip whose only entry is not a backup is refused as invalid.
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		zout.putNextEntry(new ZipEntry("photo.jpg"));
		zout.write(1);
		zout.close();
		r = backups.restoreFromFile(zip, Calendar.getInstance());
		assertFalse(r.success);
		assertEquals(app.getString(R.string.dbCantRestore, "Invalid zipped backup file"), r.message);

		// An old backup version is refused before anything is touched.
		FileOutputStream old = new FileOutputStream(text);
		// A version 3.0 header is refused, and the message shows the major version 3.
		old.write("# backup [version=3.0]\n=== usage ===\n".getBytes());
		old.close();
		r = backups.restoreFromFile(text, Calendar.getInstance());
		assertFalse(r.success);
		assertEquals(app.getString(R.string.dbCantRestore, app.getString(R.string.restoreBadBackupVersion, 3)),
				r.message);
		// The row seeded at the start is still there, so the refusal left the database unchanged.
		assertEquals(1, rowsBeforeToday(db, "usage").size());
	}
	@Test
	public void roamingPlanStartKeepsItsTimeOfDayThroughBackupAndRestore() throws Exception {
		seed(db, EngineTestSupport.SIM, 1, 2000, 200);
		// 36000000 ms is ten hours, so the roaming plan start is no longer at midnight; the
		// restored rows must keep that time of day.
		db.execSQL("UPDATE usage SET roamingPlan = roamingPlan + 36000000");
		db.execSQL("UPDATE billedUsage SET roamingPlan = roamingPlan + 36000000");
		List<String> usage = rowsBeforeToday(db, "usage");
		List<String> billed = rowsBeforeToday(db, "billedUsage");
		File file = new File(app.getCacheDir(), "db-20260101-010203.bak.zip");
		assertTrue(backups.writeBackup(file).success);
		OperationResult restored = backups.restoreFromFile(file, Calendar.getInstance());
		assertTrue(restored.message, restored.success);
		assertEquals(usage, rowsBeforeToday(db, "usage"));
		assertEquals(billed, rowsBeforeToday(db, "billedUsage"));
	}
	@Test
	public void schema4DatabaseUpgradesToTheCurrentSchema() {
		// create(null) opens an in-memory database, so the old schema is built apart from the
		// app's own file.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("CREATE TABLE usage (imsi INTEGER, plan INTEGER, startCountingDate INTEGER)");
		old.execSQL("CREATE TABLE billedUsage (imsi INTEGER, plan INTEGER)");
		old.execSQL("CREATE TABLE usagePerApp (imsi INTEGER)");
		// The upgrade from 4 to 9 must create wifiUsage with its Ns columns; the query below
		// throws if either is missing.
		DbOpenHelper.getExistingInstance().onUpgrade(old, 4, 9);
		Cursor c = old.rawQuery("SELECT rxNsDay, txNsDay FROM wifiUsage", null);
		assertEquals(2, c.getColumnCount());
		c.close();
		old.close();
	}
}

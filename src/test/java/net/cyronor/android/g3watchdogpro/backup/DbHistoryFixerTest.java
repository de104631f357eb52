/*
 * Seeds three days of usage for one SIM, asks DbHistoryFixer to set new totals over them, and
 * checks both the raw and the billed day counters. The totals are shared out over the days in
 * proportion to what each day recorded. The billed days are worked out with BillingRules made from
 * the settings, so a rule shows in billedUsage only.
 */
package net.cyronor.android.g3watchdogpro.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Repair of the stored history: counters set over a period are spread over its days and billed by the rules. */
@RunWith(RobolectricTestRunner.class)
public class DbHistoryFixerTest {

	/** {rxDay, txDay} of the rows of table for the SIM, oldest first. */
	private static long[] dayCounters(SQLiteDatabase db, String table) {
		// Ordered by day, so the pairs come oldest first, as the days were seeded.
		Cursor c = db.rawQuery("SELECT rxDay, txDay FROM " + table + " WHERE imsi = ? ORDER BY day",
				new String[] { Long.toString(EngineTestSupport.SIM) });
		// Two slots per row: rx then tx of the first day, then those of the next.
		long[] values = new long[c.getCount() * 2];
		for (int i = 0; c.moveToNext(); i += 2) {
			values[i] = c.getLong(0);
			values[i + 1] = c.getLong(1);
		}
		c.close();
		return values;
	}

	@Test
	public void repairOfAHistoryWithSeveralEntriesBillsEachDay() throws Exception {
		Application app = EngineTestSupport.freshApp();
		SettingsManager settings = SettingsManager.getInstance(app);
		// Set before BillingRules.create so the rules are built with uploads ignored.
		settings.settingsStore.put(EngineTestSupport.SIM, "ruleLocalIgnoreUploads", true);
		BillingRules rules = BillingRules.create(app, settings, new RawUsage(EngineTestSupport.SIM));
		SQLiteDatabase db = DbOpenHelper.getExistingInstance().getWritableDatabase();
		db.delete("billedUsage", null, null);
		// Recorded 100/10, 200/20 and 300/30: 600 received and 60 sent in all, in a 1:2:3 ratio.
		DbBackupManagerTest.seed(db, EngineTestSupport.SIM, 2, 100, 10);
		DbBackupManagerTest.seed(db, EngineTestSupport.SIM, 1, 200, 20);
		DbBackupManagerTest.seed(db, EngineTestSupport.SIM, 0, 300, 30);
		DbHistoryFixer fixer = DbHistoryFixer.getInstance(RawUsageDaoImpl.getInstance(app, settings), rules,
				WifiUsageDaoDbImpl.getInstance(app, settings));

		// The user sets 6000 received and 600 sent over the three days: spread as recorded.
		Calendar start = Util2.truncateToDay(Calendar.getInstance());
		// Starting at midnight two days back makes the period, which runs up to now, cover all
		// three seeded days.
		start.add(Calendar.DAY_OF_MONTH, -2);
		OperationResult r = fixer.fixPeriod(app, new DbHistoryFixer.Period(EngineTestSupport.SIM, start,
				Calendar.getInstance(), 6000, 600, Usage.NetworkType.LOCAL));

		assertTrue(r.message, r.success);
		assertEquals(app.getString(R.string.repairStatus), r.message);
		// 6000 over the 600 recorded is tenfold, giving 1000, 2000 and 3000; 600 over 60 sent
		// gives 100, 200 and 300.
		assertArrayEquals(new long[] { 1000, 100, 2000, 200, 3000, 300 }, dayCounters(db, "usage"));
		// Uploads are ignored by the rules, so the billed days carry none.
		assertArrayEquals(new long[] { 1000, 0, 2000, 0, 3000, 0 }, dayCounters(db, "billedUsage"));
	}
}

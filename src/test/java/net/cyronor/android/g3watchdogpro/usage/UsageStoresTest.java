/*
 * Tests the raw, billed and Wi-Fi usage stores over the app's database. The first test saves
 * different values for two SIMs, reads them back per SIM, and checks the day, week and month key
 * columns of each table. The second writes a raw row dated yesterday straight into the usage
 * table, calls getLastRaw, and checks that today's row keeps the week, month and plan totals while
 * the daily figures start from zero.
 */
package net.cyronor.android.g3watchdogpro.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The raw, billed and Wi-Fi stores save the counters of each SIM under today's day, week, month and plan. */
@RunWith(RobolectricTestRunner.class)
public class UsageStoresTest {

	/**
	 * Second SIM, whose values are doubled to tell its rows apart from the first SIM's.
	 */
	private static final long SIM2 = 208150000000002L;

	@Test
	public void usageIsSavedAndReadBackPerPeriodAndPerSim() throws Exception {
		Application app = EngineTestSupport.freshApp();
		SettingsManager settings = SettingsManager.getInstance(app);
		RawUsageDaoImpl raws = RawUsageDaoImpl.getInstance(app, settings);
		BilledUsageDaoDb billeds = BilledUsageDaoDb.getInstance(app, settings);
		WifiUsageDaoDbImpl wifis = WifiUsageDaoDbImpl.getInstance(app, settings);

		for (long sim : new long[] { EngineTestSupport.SIM, SIM2 }) {
			// n is 1 for the first SIM and 2 for SIM2, so, for example, rxDay is 1 against 2 and
			// txLastPlanStart is 7000 against 14000.
			long n = sim == SIM2 ? 2 : 1;
			RawUsage raw = new RawUsage(sim);
			raw.rxDay = 1 * n; raw.rxWeek = 2 * n; raw.rxMonth = 3 * n; raw.rxPlan = 4 * n;
			raw.txRoamingDay = 5 * n; raw.txRoamingPlan = 6 * n;
			raw.txLastPlanStart = 7000 * n; // connected time today
			raw.txWraps = (int) (8 * n); // connections today
			raws.save(raw);
			BilledUsage billed = new BilledUsage(sim);
			billed.rxDay = 10 * n; billed.txWeek = 20 * n; billed.rxMonth = 30 * n; billed.txPlan = 40 * n;
			billeds.save(billed);
			WifiUsage wifi = new WifiUsage(sim);
			wifi.rxDay = 100 * n; wifi.txWeek = 200 * n; wifi.rxMonth = 300 * n; wifi.txPlan = 400 * n;
			wifis.save(wifi);
		}

		Calendar now = Calendar.getInstance(settings.getPlanTimeZone());
		for (long sim : new long[] { EngineTestSupport.SIM, SIM2 }) {
			long n = sim == SIM2 ? 2 : 1;
			// Reads with the current time in the plan's time zone, so today's row is the one
			// found.
			RawUsage raw = raws.getRawUsageAt(sim, now);
			assertArrayEquals(new long[] { n, 2 * n, 3 * n, 4 * n, 5 * n, 6 * n, 7000 * n, 8 * n },
					new long[] { raw.rxDay, raw.rxWeek, raw.rxMonth, raw.rxPlan, raw.txRoamingDay,
							raw.txRoamingPlan, raw.txLastPlanStart, raw.txWraps });
			BilledUsage billed = billeds.getBilledUsageAt(sim);
			assertArrayEquals(new long[] { 10 * n, 20 * n, 30 * n, 40 * n },
					new long[] { billed.rxDay, billed.txWeek, billed.rxMonth, billed.txPlan });
			WifiUsage wifi = wifis.getWifiUsageAt(sim);
			assertArrayEquals(new long[] { 100 * n, 200 * n, 300 * n, 400 * n },
					new long[] { wifi.rxDay, wifi.txWeek, wifi.rxMonth, wifi.txPlan });
		}
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// No row exists for yesterday, so the lookup by day returns null rather than today's row.
		assertNull(raws.getRawUsageAt(SIM2, yesterday));

		// Each row is keyed by its day and the starts of its week and month.
		SQLiteDatabase db = DbOpenHelper.getExistingInstance().getWritableDatabase();
		// The stored keys must equal the Util2 truncations of the same now, for all three tables.
		for (String table : new String[] { "usage", "billedUsage", "wifiUsage" }) {
			Cursor c = db.rawQuery("SELECT day, week, month FROM " + table + " WHERE imsi = ?",
					new String[] { Long.toString(SIM2) });
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertArrayEquals(table, new long[] { Util2.truncateToDay(now).getTimeInMillis(),
					Util2.getStartOfWeek(now).getTimeInMillis(), Util2.getStartOfMonth(now).getTimeInMillis() },
					new long[] { c.getLong(0), c.getLong(1), c.getLong(2) });
			c.close();
		}
	}

	@Test
	public void aNewDayStartsFromTheTotalsOfTheWeekMonthAndPlan() throws Exception {
		Application app = EngineTestSupport.freshApp();
		SettingsManager settings = SettingsManager.getInstance(app);
		RawUsageDaoImpl raws = RawUsageDaoImpl.getInstance(app, settings);
		SQLiteDatabase db = DbOpenHelper.getExistingInstance().getWritableDatabase();
		// Saving an empty raw usage creates one row, and its values are copied into row to get
		// every column in table order.
		raws.save(new RawUsage(EngineTestSupport.SIM));
		Cursor c = db.rawQuery("SELECT * FROM usage", null);
		c.moveToFirst();
		Object[] row = new Object[c.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = c.getLong(i);
		}
		c.close();
		// The table is emptied so the rebuilt row is the only one.
		db.delete("usage", null, null);
		// Yesterday's row, stored in today's week, month and plan: day 1/2, week 3/4, month 5/6, plan 7/8.
		Calendar yesterday = Util2.truncateToDay(Calendar.getInstance(settings.getPlanTimeZone()));
		// Index 1 is the day key; the other indexes follow the table's column order, as the
		// expected values below show.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		row[1] = yesterday.getTimeInMillis();
		row[7] = 1L; row[8] = 2L; row[9] = 3L; row[10] = 4L; row[11] = 5L; row[12] = 6L; row[5] = 7L; row[6] = 8L;
		row[21] = 900L; row[22] = 90L; row[23] = 930L; row[24] = 950L; // connected time plan/day/week/month
		row[29] = 9L; row[30] = 1L; row[31] = 3L; row[32] = 5L; // connections plan/day/week/month
		// repeatString makes one "?" per column joined by commas, so the insert binds the whole
		// row.
		db.execSQL("INSERT INTO usage VALUES(" + Util2.repeatString("?", row.length, ",") + ")", row);

		// getLastRaw is called before the lookup, and the asserts show what today's row holds
		// afterwards.
		raws.getLastRaw();
		RawUsage today = raws.getRawUsageAt(EngineTestSupport.SIM, Calendar.getInstance(settings.getPlanTimeZone()));
		// The day counters 1/2 and today's connected time 90 restart at 0. Week 3/4, month 5/6,
		// plan 7/8 carry over, as do the plan, week and month connected times (900, 930, 950) and
		// the week and month connections (3, 5).
		assertArrayEquals(new long[] { 0, 0, 3, 4, 5, 6, 7, 8, 900, 0, 930, 950, 3, 5 },
				new long[] { today.rxDay, today.txDay, today.rxWeek, today.txWeek, today.rxMonth, today.txMonth,
						today.rxPlan, today.txPlan, today.rxLastPlanStart, today.txLastPlanStart,
						today.rxLastDayStart, today.txLastDayStart, today.rxWrapsWimax, today.txWrapsWimax });
	}
}

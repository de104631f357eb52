/*
 * Robolectric tests of the service's plan period arithmetic. The first test stores a weekly plan
 * that started 17 days ago, and checks that computePlanPeriods moves it forward in whole weeks to
 * the week holding now and saves the new bounds. The second test chains addPeriod over months from
 * January 31 and checks that the anchor day comes back after the short February.
 */
package net.cyronor.android.g3watchdogpro.service;

import static net.cyronor.android.g3watchdogpro.net.EngineTestSupport.SIM;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.settings.ResetPeriod;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plan roll-over: the service moves a past plan period forward to the one holding now, and stores it. */
@RunWith(RobolectricTestRunner.class)
public class PlanPeriodsTest {

	@Test
	public void pastWeeklyPlanRollsToTheCurrentWeekAndIsStored() throws Exception {
		Application app = ServiceTestSupport.freshApp();
		SettingsDao store = SettingsDao.getInstance(app);
		// A fixed zone makes the date arithmetic of start and expected bounds the same as the
		// plan's stored zone.
		TimeZone tz = TimeZone.getTimeZone("Europe/Paris");
		store.put(SIM, "localPlanTZ", tz.getID());
		store.put(SIM, "quotaPeriodType", SettingsManager.QuotaPeriodType.TWO - 1); // weekly
		store.put(SIM, "quotaPeriodValue", 1);
		Calendar start = Calendar.getInstance(tz);
		// Weekly periods from this start are days 0–7, 7–14 and 14–21. Day 17, today, falls in the
		// third, so the expected bounds are start + 14 and start + 21 days.
		start.add(Calendar.DATE, -17);
		store.put(SIM, "quotaCurrentStartTime", start.getTimeInMillis());
		SettingsManager settings = SettingsManager.getInstance(app);

		Calendar[] period = NetMonitorService.computePlanPeriods(SIM, settings);

		Calendar expectedStart = (Calendar) start.clone();
		expectedStart.add(Calendar.DATE, 14);
		Calendar expectedEnd = (Calendar) start.clone();
		expectedEnd.add(Calendar.DATE, 21);
		assertEquals(expectedStart.getTimeInMillis(), period[0].getTimeInMillis());
		assertEquals(expectedEnd.getTimeInMillis(), period[1].getTimeInMillis());
		// computePlanPeriods also stores the rolled period, so the settings read back the same
		// start and end.
		assertEquals(expectedStart.getTimeInMillis(), settings.getQuotaStartCalendar().getTimeInMillis());
		assertEquals(expectedEnd.getTimeInMillis(), settings.getQuotaEndCalendar().getTimeInMillis());
	}

	@Test
	public void monthlyPlanFromThe31stEndsOnThe31stAgainAfterFebruary() {
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		start.clear();
		// clear() zeroes the time fields, so the date is midnight on January 31, 2025 in Paris.
		start.set(2025, Calendar.JANUARY, 31);

		// The last argument is the anchor day, 31. February 2025 has 28 days, so the first step
		// stops on the 28th. The step from there goes back to the anchor and lands on March 31,
		// not March 28.
		Calendar february = NetMonitorService.addPeriod(start, ResetPeriod.MONTH, 1, 31);
		Calendar march = NetMonitorService.addPeriod(february, ResetPeriod.MONTH, 1, 31);

		assertEquals(28, february.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, march.get(Calendar.MONTH));
		assertEquals(31, march.get(Calendar.DAY_OF_MONTH));
	}
}

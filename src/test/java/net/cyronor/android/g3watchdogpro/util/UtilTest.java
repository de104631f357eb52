/*
 * Robolectric tests of Util2's date arithmetic behind the plan periods, ISO duration text, locale
 * and theme switching, and AutoRefresher start and delayed stop. Dates come from at(), which
 * builds them in the Europe/Paris zone, so the plan-period cases span a summer-time change.
 * restoreDefaults runs after each test: it resets the locale and the first-day-of-week cache,
 * stops any refresher and clears the static singletons, so the next test starts from its own
 * application.
 */
package net.cyronor.android.g3watchdogpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;

/** Auto-refresh, theme and language, and the date arithmetic the plan periods rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * This zone moves between winter and summer time in spring and autumn, which the plan-period
	 * test crosses.
	 */
	private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");

	@After
	public void restoreDefaults() {
		Util2.setLocale(RuntimeEnvironment.getApplication(), "en-US");
		Util2.setFirstDayOfWeekCache(-1);
		// Later tests get an auto-refresher, settings and SIM of their own application.
		AutoRefresher refresher = ReflectionHelpers.getStaticField(AutoRefresher.class, "instance");
		if (refresher != null) {
			refresher.stop();
		}
		for (Class<?> c : new Class<?>[] { AutoRefresher.class, SettingsManager.class, DbOpenHelper.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(SettingsDao.class, "_instance", null);
		// The cached IMSI field is set back to -50L, the same value the widget tests put into it.
		ReflectionHelpers.setStaticField(SimCardHelper2.class, "ourCachedImsi", -50L);
	}

	@Test
	public void autoRefreshAsksTheServiceToRefresh() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AutoRefresher refresher = AutoRefresher.getInstance(app);
		assertTrue(refresher.start());
		Intent sent = null;
		// This waits in real time rather than idling the looper: up to 50 × 100 ms = 5 s for the
		// refresh broadcast.
		for (int i = 0; i < 50 && sent == null; i++) {
			Thread.sleep(100);
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if ("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW".equals(intent.getAction())) {
					sent = intent;
				}
			}
		}
		assertTrue("no refresh request sent", sent != null);
		assertTrue(sent.getBooleanExtra("isAutoRefreshing", false));

		// Leaving the screen schedules the stop after the power-off delay (3 minutes by default).
		assertTrue(refresher.scheduleRefresh());
		// After 2 of the 3 minutes the refresher still runs; one more minute reaches the delay and
		// it stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(refresher.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(refresher.isRunning());
	}

	@Test
	public void chosenThemeAndLanguageAreApplied() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsManager.getInstance(app).settingsStore.put(-2L, "theme", "dark");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ThemeManager.applyTheme(activity);
		assertEquals(R.style.Theme_g3wp_dark, shadowOf(activity).callGetThemeResId().intValue());

		Util2.setLocale(app, "fr");
		assertEquals("fr", Util2.getCurrentLocaleTag(app));
		// With the French locale, the medium date format gives the day, then the lower-case month
		// name, then the year.
		assertEquals("1 mars 2026", Util2.formatMediumDate(at(2026, Calendar.MARCH, 1, 12)));
	}

	@Test
	public void weekStartsOnTheChosenFirstDay() {
		Calendar wednesday = at(2026, Calendar.MARCH, 18, 15);
		// 18 March 2026 is a Wednesday, so the week starts on the 14th if the first day is
		// Saturday, the 15th if Sunday, and the 16th if Monday, each at midnight.
		int[][] expected = { { Calendar.SATURDAY, 14 }, { Calendar.SUNDAY, 15 }, { Calendar.MONDAY, 16 } };
		for (int[] e : expected) {
			Util2.setFirstDayOfWeekCache(e[0]);
			assertSameTime(at(2026, Calendar.MARCH, e[1], 0), Util2.getStartOfWeek(wednesday));
		}
		// On the first day itself the week starts that day.
		Util2.setFirstDayOfWeekCache(Calendar.MONDAY);
		assertSameTime(at(2026, Calendar.MARCH, 16, 0), Util2.getStartOfWeek(at(2026, Calendar.MARCH, 16, 9)));
	}

	@Test
	public void monthStartsOnTheFirstAtMidnight() {
		// The last hour of a month and the first instant of a month both map to the 1st at 00:00.
		assertSameTime(at(2026, Calendar.MARCH, 1, 0), Util2.getStartOfMonth(at(2026, Calendar.MARCH, 31, 23)));
		assertSameTime(at(2026, Calendar.DECEMBER, 1, 0), Util2.getStartOfMonth(at(2026, Calendar.DECEMBER, 1, 0)));
	}

	@Test
	public void planPeriodsKeepLocalMidnightAcrossDaylightSaving() {
		// Weekly plan starting Monday 7 April 2025 (summer time); 26 March is in winter time.
		Calendar planStart = at(2025, Calendar.APRIL, 7, 0);
		// Stepping back whole weeks from Monday 7 April gives 31 March, then 24 March. A fixed 14
		// × 24 h back from 00:00 summer time would land on 23 March at 23:00 winter time, so the
		// expected 24 March 00:00 shows that local midnight is kept.
		Calendar start = Util2.getPlanStart(at(2025, Calendar.MARCH, 26, 12), SettingsManager.QuotaPeriodType.TWO, 1,
				planStart);
		assertSameTime(at(2025, Calendar.MARCH, 24, 0), start);
		// Monthly plan starting 15 November 2024 (winter), asked in summer time: 15 June 2024.
		start = Util2.getPlanStart(at(2024, Calendar.JUNE, 20, 8), SettingsManager.QuotaPeriodType.THREE, 1,
				at(2024, Calendar.NOVEMBER, 15, 0));
		assertSameTime(at(2024, Calendar.JUNE, 15, 0), start);
	}

	@Test
	public void isoDurationsReadBackAndBadOnesAreRefused() {
		// 26 h 3 min 4 s is (1563 × 60 + 4) × 1000 = 93,784,000 ms, negated here; 26 hours is
		// written as 1 day and 2 hours in the text.
		long ms = -(((26 * 60L + 3) * 60 + 4) * 1000);
		assertEquals("-P1DT2H3M4S", Util2.formatDurationIso(ms));
		assertEquals(ms, Util2.parseDurationIso("-P1DT2H3M4S"));
		assertEquals(0, Util2.parseDurationIso(Util2.formatDurationIso(0)));
		// Refused inputs: one with no leading P, one with the unknown unit X, and one with a
		// number after T but no unit.
		for (String bad : new String[] { "1H", "P1X", "PT5" }) {
			try {
				Util2.parseDurationIso(bad);
				fail(bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	private static void assertSameTime(Calendar expected, Calendar actual) {
		assertEquals(expected.getTime(), actual.getTime());
	}

	private static Calendar at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(PARIS);
		// clear() zeroes every field, milliseconds included, so two Calendars for the same wall
		// time compare equal by getTime().
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c;
	}
}

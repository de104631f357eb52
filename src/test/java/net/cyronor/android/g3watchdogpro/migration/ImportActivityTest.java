/*
 * Checks that the import screen copies plan settings and usage counters from a fake free edition.
 * setUp clears the singletons by reflection and forces the test SIM. The test installs the free
 * package and writes its SharedPreferences, then accepts the import offer and continues past the
 * result alert. Finally it reads the quota, warning level and counters back through this app's own
 * stores.
 */
package net.cyronor.android.g3watchdogpro.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Import from the free edition: its plan settings and its counters come over. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	/**
	 * IMSI forced for the test; the plan settings and usage are read back under it.
	 */
	static final long SIM = 208150000000001L;

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Each entry is a class, a static field and a value. The singletons go to null so they
		// rebuild for this test, and the cached IMSI is overwritten with -50L so an earlier value
		// is not reused.
		for (Object[] f : new Object[][] { { SettingsManager.class, "instance", null },
				{ SettingsDao.class, "_instance", null }, { DbOpenHelper.class, "instance", null },
				{ RawUsageDaoImpl.class, "instance", null }, { BilledUsageDaoDb.class, "instance", null },
				{ SimCardHelper2.class, "ourCachedImsi", -50L } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, f[2]);
		}
		app = RuntimeEnvironment.getApplication();
		// The forced IMSI, stored under key -2L, makes the app treat SIM as its card.
		SettingsDao.getInstance(app).put(-2L, "forcedImsi", SIM);
		// Background import work runs inline on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static AlertDialog latestDialog() {
		// Drains the main looper first, so a dialog posted by the last step is showing before it
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void importBringsPlanAndUsageOver() throws Exception {
		PackageInfo free = new PackageInfo();
		free.packageName = Migrator.FREE_PACKAGE;
		free.applicationInfo = new ApplicationInfo();
		free.applicationInfo.packageName = Migrator.FREE_PACKAGE;
		// The free edition's data directory sits beside this app's; createPackageContext resolves
		// the free edition's preferences from it.
		free.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), Migrator.FREE_PACKAGE).getPath();
		shadowOf(app.getPackageManager()).installPackage(free);
		Context freeContext = app.createPackageContext(Migrator.FREE_PACKAGE, 0);
		// Plan start three days back; its date keys the plan counters.
		Calendar planStart = Calendar.getInstance();
		planStart.add(Calendar.DAY_OF_MONTH, -3);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		freeContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putLong("quota", 500000000L)
				.putInt("warnLevel", 80).putLong("quotaCurrentStartTime", planStart.getTimeInMillis()).commit();
		// Counters are stored as "received,sent" text keyed by yyyy-MM-dd. The assertions expect
		// 1000 and 2000 as plan counts and 300 and 400 as today's.
		freeContext.getSharedPreferences("QUOTA_COUNTERS", Context.MODE_PRIVATE).edit()
				.putString(day.format(planStart.getTime()), "1000,2000").commit();
		freeContext.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE).edit()
				.putString(day.format(Calendar.getInstance().getTime()), "300,400").commit();

		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
		// The first alert offers the import; its positive button runs it inline.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The result alert counts the one usage row stored; its OK continues the start-up
		AlertDialog result = latestDialog();
		assertTrue(shadowOf(result).getMessage().toString().startsWith("Settings and 1 usage records imported"));
		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity ends with result code 2.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		SettingsManager settings = SettingsManager.getInstance(app);
		assertEquals(500000000L, settings.getQuotaAt(SIM));
		assertEquals(80, settings.getWarnLevel());
		// Reads the usage row that holds now, in the plan's time zone.
		RawUsage usage = RawUsageDaoImpl.getInstance(app, settings).getRawUsageAt(SIM,
				Calendar.getInstance(settings.getPlanTimeZone()));
		assertEquals(1000L, usage.rxPlan);
		assertEquals(2000L, usage.txPlan);
		assertEquals(300L, usage.rxDay);
		assertEquals(400L, usage.txDay);
	}
}

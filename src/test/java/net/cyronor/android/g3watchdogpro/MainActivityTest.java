/*
 * Drives MainActivity's start-up under Robolectric. Each test builds the activity, idles the main
 * looper, reads the latest alert dialog, clicks a button and checks which dialog, activity or
 * service follows. Singletons live for the whole process, so setUp clears them by reflection
 * before any test touches the settings. It also makes AsyncTasks run at once on the calling
 * thread. A SIM is made present by storing forcedImsi before the activity is built; without it the
 * no-SIM question comes first.
 */
package net.cyronor.android.g3watchdogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Start-up: no-SIM question, licence check, disclaimer, welcome, what's new, service start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final long SIM = 208150000000001L;

	private Application app;

	/** Drops the process-wide singletons and the IMSI cache left by an earlier test. */
	static void resetSingletons() throws Exception {
		// Each row is {class, static field name, value to set}; getDeclaredField also finds
		// private fields, and setAccessible lets them be written.
		for (Object[] f : new Object[][] { { SettingsManager.class, "instance", null },
				{ SettingsDao.class, "_instance", null }, { DbOpenHelper.class, "instance", null },
				{ SimCardHelper2.class, "ourCachedImsi", -50L } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			// The target is null because the fields are static.
			field.set(null, f[2]);
		}
	}

	@Before
	public void setUp() throws Exception {
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks then run synchronously where they are executed, so their work is done before
		// a test reads the dialogs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static AlertDialog latestDialog() {
		// Idling first lets a dialog posted to the looper be created, so the one returned is the
		// newest.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// The button is taken from a shown dialog, as getButton gives null before show; the idle
		// afterwards runs what the click posts, such as the next dialog.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A SIM is in: the start-up goes past the no-SIM question to the licence check. */
	private MainActivity startWithSim() {
		// Stored before the activity is built, since the SIM check already runs during setup.
		SettingsDao.getInstance(app).put(-2L, "forcedImsi", SIM);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void noSimQuestionThenLicenceRefusalThenNoThanksFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog noSim = latestDialog();
		assertEquals(app.getString(R.string.migDevWithoutSim), shadowOf(noSim).getMessage().toString());

		// Yes on the no-SIM question carries the start-up on to the licence check.
		click(noSim, AlertDialog.BUTTON_POSITIVE);
		// The licence stand-in refuses: the purchase prompt shows
		AlertDialog purchase = latestDialog();
		assertEquals(app.getString(R.string.licPurchase), shadowOf(purchase).getMessage().toString());

		// Declining the purchase ends the start-up.
		click(purchase, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noSimAnsweredNoExplainsThenFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No on the no-SIM question leads to an explanation instead of the licence check.
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog explanation = latestDialog();
		assertEquals(app.getString(R.string.migNoSimCard), shadowOf(explanation).getMessage().toString());
		click(explanation, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunShowsDisclaimerThenWelcomeThenStartsService() {
		MainActivity activity = startWithSim();
		// startWithSim stops at the licence check; continueStartup carries it on to the
		// disclaimer.
		activity.continueStartup();
		AlertDialog disclaimer = latestDialog();
		assertEquals(app.getString(R.string.discReadThisFirst), shadowOf(disclaimer).getTitle().toString());

		click(disclaimer, AlertDialog.BUTTON_POSITIVE);
		// The welcome screen is started for a result; its Intent is kept so the result can be
		// handed back to the activity.
		Intent welcome = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		// Welcome answered Next; no free edition is installed, so the import is skipped
		shadowOf(activity).receiveResult(welcome, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing else is started for a result, so no import step was offered.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NetMonitorService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("firstRunAfterInstall", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upgradeShowsWhatsNewThenReports() {
		SettingsDao.getInstance(app).put(-2L, "forcedImsi", SIM);
		SettingsManager settings = SettingsManager.getInstance(app);
		// Clearing the just-installed flag and giving an older installed version makes this an
		// upgrade, so What's new shows in place of the disclaimer.
		settings.clearJustInstalled();
		settings.setLastInstalledVersion("0.9.0");
		MainActivity activity = startWithSim();
		activity.continueStartup();
		AlertDialog whatsNew = latestDialog();
		assertEquals(app.getString(R.string.whatsNewTitle), shadowOf(whatsNew).getTitle().toString());

		// Acknowledging What's new both starts the service and opens the reports.
		click(whatsNew, AlertDialog.BUTTON_POSITIVE);
		assertEquals(NetMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(UsageReportsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Acknowledged: the next start goes straight to the reports
		assertEquals(activity.currentVersion, settings.getWhatsNewLastRelease());
	}
}

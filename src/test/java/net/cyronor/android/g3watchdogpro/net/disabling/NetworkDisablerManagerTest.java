/*
 * Checks NetworkDisablerManager's disablers against the test SIM's settings: a 1000-byte quota
 * with auto-disable at 90%, so usage reaching 900 turns mobile data off. Each test picks a
 * disabler and feeds it usage through setUsageLimits or a manual rule. It then reads what
 * Robolectric recorded: broadcasts for one app, a started activity for another, a started service
 * for the built-in disabler, and the install screen with its result alert for the root disabler.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.AutoDisableTechnology;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Auto-disable of mobile data at quota, the manual switch, and the root disabler's install screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDisablerManagerTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// freshApp does not clear the disabler manager's own instance, so it is reset here.
		app = EngineTestSupport.freshApp();
		ReflectionHelpers.setStaticField(NetworkDisablerManager.class, "instance", null);
		SettingsDao dao = SettingsDao.getInstance(app);
		// Per-SIM settings are keyed by the forced IMSI; 90% of 1000 puts the cut-off at 900.
		dao.put(EngineTestSupport.SIM, "quota", 1000L);
		dao.put(EngineTestSupport.SIM, "autoDisableMobileNetwork", true);
		dao.put(EngineTestSupport.SIM, "autoDisableOnQuotaUsed", true);
		dao.put(EngineTestSupport.SIM, "autoDisableQuotaThresholdPct", 90);
		// Turns the MMS-keeping option on; the change-request test checks it.
		dao.put(EngineTestSupport.SIM, "apndroidKeepMmsEnabled", true);
	}

	/** The disabler the service uses: the one chosen in the settings, its app installed. */
	private NetworkDisabler chosen(AutoDisableTechnology technology, String packageName) {
		// Installing a package under that name makes the chosen app count as present.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The technology is stored as its enum ordinal.
		SettingsDao.getInstance(app).put(EngineTestSupport.SIM, "autoDisableTechnology", technology.ordinal());
		// getActiveDisabler returns the disabler for the stored technology, or null when that app
		// is not installed.
		return NetworkDisablerManager.getInstance(app, SettingsManager.getInstance(app)).getActiveDisabler();
	}

	private Intent lastBroadcast() {
		// All broadcasts sent so far, oldest first, so the last entry is the latest one.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void juiceDefenderSwitchesMobileDataOffAtQuotaAndOnAgainWhenUsageIsUnderIt() {
		NetworkDisabler disabler = chosen(AutoDisableTechnology.JUICEDEFENDER, "com.latedroid.juicedefender");

		// 899 is one byte under the 900 cut-off, so nothing is sent.
		disabler.setUsageLimits(899, 0, 899, 0, 0, 0);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// Reaching 900 broadcasts the disable action with the tag extra and moves the state to
		// DISABLED.
		disabler.setUsageLimits(900, 0, 900, 0, 0, 0);
		assertEquals("com.latedroid.juicedefender.action.DISABLE_APN", lastBroadcast().getAction());
		assertEquals("3G Watchdog", lastBroadcast().getStringExtra("tag"));
		assertEquals(NetworkState.DISABLED, disabler.getState());

		// New period: usage back to zero, re-enable is on by default.
		disabler.setUsageLimits(0, 0, 0, 0, 0, 0);
		// The allow action follows, and the state returns to ENABLED.
		assertEquals("com.latedroid.juicedefender.action.ALLOW_APN", lastBroadcast().getAction());
		assertEquals(NetworkState.ENABLED, disabler.getState());
	}

	@Test
	public void apnDroidGetsAChangeRequestKeepingMms() {
		NetworkDisabler disabler = chosen(AutoDisableTechnology.APNDROID, "com.google.code.apndroid");

		// 1000 is past the cut-off, so a change request is started as an activity.
		disabler.setUsageLimits(1000, 0, 1000, 0, 0, 0);

		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", request.getAction());
		// Target state 0 for data, and MMS state 1 because the MMS-keeping setting is on.
		assertEquals(0, request.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", -1));
		assertEquals(1, request.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", -1));
		assertTrue(request.getBooleanExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", false));
	}

	@Test
	public void aChosenDisablerWhoseAppIsMissingIsNotUsed() {
		// A technology is chosen, but no package is installed for it.
		SettingsDao.getInstance(app).put(EngineTestSupport.SIM, "autoDisableTechnology",
				AutoDisableTechnology.JUICEDEFENDER.ordinal());
		assertNull(NetworkDisablerManager.getInstance(app, SettingsManager.getInstance(app)).getActiveDisabler());
	}

	@Test
	public void manualSwitchAsksTheBuiltInServiceToTurnMobileDataOff() {
		// Mobile data starts on in the global settings.
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
		G3WNetworkDisabler builtIn = NetworkDisablerManager.getInstance(app, SettingsManager.getInstance(app))
				.getBuiltInDisabler();
		assertTrue(builtIn.isAvailable());

		// Applying the manual rule starts a service in the helper package, carrying a
		// setMobileDataEnabled command with state false.
		builtIn.setNetworkRule(app.getString(R.string.mobileManuallyDisabled), false, false);

		Intent command = shadowOf(app).getNextStartedService();
		assertEquals("net.cyronor.android.g3w.nmdisabler", command.getComponent().getPackageName());
		assertEquals("setMobileDataEnabled", command.getStringExtra("cmd"));
		assertFalse(command.getBooleanExtra("state", true));
	}

	@Test
	public void rootInstallScreenShowsItsOfferAndWithoutRootSaysTheInstallFailed() {
		Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
		// showInstallOffer starts an activity; its intent is used to build the install screen.
		new NetworkRootDisabler(app, SettingsManager.getInstance(app)).showInstallOffer(settings, 0);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(ServiceInstallOrUninstallActivity.class, intent).setup().get();
		String offer = ((TextView) screen.findViewById(R.id.installMessage)).getText().toString();
		assertTrue(offer, offer.startsWith(app.getString(R.string.bidRootDisablerInstallOffer)));

		// The install then runs inline. Without root under Robolectric it fails and shows a
		// failure alert.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen.findViewById(R.id.installOrUninstallButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(result).getMessage().toString();
		assertTrue(message, message.startsWith(app.getString(R.string.bidRootInstallFailure)));
		// Dismissing the alert with its neutral button finishes the screen.
		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}

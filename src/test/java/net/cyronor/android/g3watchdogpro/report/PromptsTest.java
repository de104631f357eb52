/*
 * Robolectric tests for the two prompts the usage reports screen can show on opening: the
 * protected-apps dialog and the usage-access banner. Each test starts from a fresh application
 * without usage access and with the plan periods already stored. It opens the screen, drives the
 * prompt's buttons and main-looper queue, and then checks what the prompt wrote to preferences or
 * started. Finally it opens the screen again, or pauses and resumes it, to show whether the prompt
 * comes back.
 */
package net.cyronor.android.g3watchdogpro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Usage reports screen's prompts: Huawei protected apps, usage access. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp(); // usage access not granted
		// Clearing the helper's static preferences makes the next read load them from this test's
		// fresh application, so no "don't show again" flag carries over from an earlier test.
		ReflectionHelpers.setStaticField(TechParamsHelper.class, "prefs", null);
		SettingsManager settings = SettingsManager.getInstance(app);
		// The screen needs stored plan periods. They are computed here the way the service would
		// compute them, then saved as the roaming plan period for the test SIM.
		Calendar[] plan = NetMonitorService.computePlanPeriods(EngineTestSupport.SIM, settings);
		settings.setRoamingPlanPeriodAt(EngineTestSupport.SIM, plan[0], plan[1]);
	}

	@Test
	public void protectedAppsPromptWhenProtectActivityResolves() {
		// Registering this component lets the package manager resolve it, and that is the
		// condition under which the screen shows the protected-apps dialog.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity"));
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.huaweiProtectedAppsMsg, app.getString(R.string.appName)),
				((TextView) dialog.findViewById(R.id.huaweiProtectedAppsMsg)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.cbDontShowAgain)).setChecked(true);
		// The button runs "am start" on ProtectActivity (no shell here); the dialog closes
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted to the main looper, so the dialog is only closed
		// and the flag only saved once the queue has run.
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(TechParamsHelper.getBoolean(app, "skipHuaweiProtectedAppsMessage", false));

		// Not shown again
		ShadowAlertDialog.reset();
		open();
		// With the skip flag stored as true, opening the screen a second time shows no dialog at
		// all, so the latest dialog stays null after the reset.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void usageAccessPromptOpensItsSettings() {
		// The controller is kept so the test can pause and resume the same activity later and
		// watch the banner react to onResume.
		ActivityController<UsageReportsActivity> controller = Robolectric.buildActivity(UsageReportsActivity.class).setup();
		idle();
		UsageReportsActivity activity = controller.get();
		View alert = activity.findViewById(R.id.permissionRequiredAlert);
		assertEquals(View.VISIBLE, alert.getVisibility());
		alert.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts the system usage-access settings screen and hides the banner
		// at the same time.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(View.GONE, alert.getVisibility());

		// Back without granting: asked again; "don't show again" is kept
		controller.pause().resume();
		assertEquals(View.VISIBLE, alert.getVisibility());
		alert.performClick();
		idle();
		// Choosing the neutral button in the second prompt keeps the banner hidden after the next
		// pause and resume, even though access was still not granted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		controller.pause().resume();
		assertEquals(View.GONE, alert.getVisibility());
	}

	/**
	 * Builds and fully sets up a new screen, then drains the main looper so that prompts posted
	 * during setup get shown.
	 */
	private void open() {
		Robolectric.buildActivity(UsageReportsActivity.class).setup();
		idle();
	}

	/**
	 * Runs every task queued on the main looper, because dialog and view changes are posted there
	 * rather than done at once.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

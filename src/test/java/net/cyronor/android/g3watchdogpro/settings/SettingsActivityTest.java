/*
 * Robolectric tests of the settings screen for the current SIM. Each test seeds values into the
 * settings store, opens the activity, then edits views or picks menu items through the helpers. It
 * then checks the store, the settings model and the broadcasts. setUp stores a 2 GB quota for
 * SIM_A and makes SIM_A current through the forced-IMSI setting, so every test starts from that
 * untouched quota. The idle helper runs posted main-looper work, so dialogs and listeners have
 * settled before anything is asserted.
 */
package net.cyronor.android.g3watchdogpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.util.Calendar;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsage;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.PasswordChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Settings screen: shows, validates and saves the settings of the current SIM. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Bytes in one gigabyte, 1024^3 = 1073741824; the quota is stored in bytes, so entering "3" in
	 * the GB unit is expected to save 3 * GB.
	 */
	private static final long GB = 1024L * 1024 * 1024;

	private Application app;
	private SettingsDao store;
	private SettingsManager settings;

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp();
		store = SettingsDao.getInstance(app);
		// The 2 GB seeded here is the value later asserts use to prove that nothing was saved.
		store.put(SettingsManagerTest.SIM_A, "quota", 2 * GB);
		settings = SettingsManagerTest.settingsFor(store, app, SettingsManagerTest.SIM_A);
	}

	private static SettingsActivity open() {
		// setup() takes the activity through create, start and resume; the idle after it lets work
		// posted while opening finish before a test reads the views.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(SettingsActivity activity, int itemId) {
		// Hands a bare menu item carrying only the given id to onOptionsItemSelected, as an
		// action-bar tap would, then idles so any dialog it opens gets shown.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, itemId, 0, 0, ""));
		idle();
	}

	private static void setText(SettingsActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Goes through every recorded broadcast and keeps the last settings-changed one, so the newest
	 * extras are checked; returns null if none was sent.
	 */
	private Intent lastSettingsChanged() {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED".equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void opensWithTheStoredValues() {
		SettingsActivity activity = open();

		// The stored 2 GB shows as "2" with the unit spinner at position 3.
		assertEquals(2d, Double.parseDouble(((TextView) activity.findViewById(R.id.quota)).getText().toString()), 0d);
		assertEquals(3, ((Spinner) activity.findViewById(R.id.unitSpinner1)).getSelectedItemPosition());
		// Spinner positions start at 0 while period types are one higher, hence THREE - 1 here and
		// TWO - 1 when the period is picked below.
		assertEquals(QuotaPeriodType.THREE - 1, ((Spinner) activity.findViewById(R.id.periodSpinner)).getSelectedItemPosition());
	}

	@Test
	public void okSavesThePlanAndBroadcastsTheChange() {
		SettingsActivity activity = open();
		setText(activity, R.id.quota, "3");
		((Spinner) activity.findViewById(R.id.periodSpinner)).setSelection(QuotaPeriodType.TWO - 1);
		idle();
		// A start two days back at 08:30:00.000 in the plan's time zone, with seconds and
		// milliseconds cleared, so the saved start can be compared to the millisecond.
		Calendar start = Calendar.getInstance(settings.getPlanTimeZone());
		start.add(Calendar.DAY_OF_MONTH, -2);
		start.set(Calendar.HOUR_OF_DAY, 8);
		start.set(Calendar.MINUTE, 30);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		activity.findViewById(R.id.bPickStartDate).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DateTimePicker) picker.findViewById(R.id.DateTimePicker)).a(start);
		// The set button applies the picker's date and time to the screen.
		picker.findViewById(R.id.SetDateTime).performClick();

		select(activity, R.id.ok);
		// A new plan start asks to recount the history; the change is broadcast once it is recounted.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// From here on, async tasks run on the calling thread, so the recount started by the
		// dialog button finishes before the asserts.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the neutral button of the alert raised by OK leads, as the asserts show, to the
		// save, the recount and a broadcast with both flags set.
		confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();

		assertEquals(3 * GB, settings.getQuota());
		assertEquals(QuotaPeriodType.TWO, settings.getQuotaPeriodType());
		assertEquals(start.getTimeInMillis(), settings.getQuotaStartCalendar().getTimeInMillis());
		Intent changed = lastSettingsChanged();
		// mustSetStartCountingDate and dbRecalcRequested are both expected because the plan start
		// moved.
		assertTrue(changed.getBooleanExtra("mustSetStartCountingDate", false));
		assertTrue(changed.getBooleanExtra("dbRecalcRequested", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void warnLevelsKeepTheirValueInCountdownMode() {
		// The display mode is stored as its type minus one, like the spinner positions.
		store.put(SettingsManagerTest.SIM_A, "notifUsageDisplayMode", SettingsManager.NotifUsageDisplayMode.TWO - 1);
		store.put(SettingsManagerTest.SIM_A, "warnLevel", 80);
		store.put(SettingsManagerTest.SIM_A, "roamingWarnLevel", 70);
		store.put(SettingsManagerTest.SIM_A, "roamingQuota", GB);
		SettingsActivity activity = open();
		// Countdown mode shows the percentage left.
		assertEquals("20", ((TextView) activity.findViewById(R.id.warnLevel)).getText().toString());
		// In this mode 80 % used shows as 100 - 80 = 20 left, and the roaming level 70 shows as
		// 30.
		assertEquals("30", ((TextView) activity.findViewById(R.id.roamingWarnLevel)).getText().toString());

		setText(activity, R.id.quota, "4");
		select(activity, R.id.ok);

		assertEquals(4 * GB, settings.getQuota());
		// Saving converts the shown 20 and 30 back, so the stored 80 and 70 come out unchanged
		// instead of being read as used percentages.
		assertEquals(80, settings.getWarnLevel());
		assertEquals(70, settings.getRoamingWarnLevel());
	}

	@Test
	public void wrongEntriesAreAllShownAndNothingIsSaved() {
		SettingsActivity activity = open();
		setText(activity, R.id.quota, "");
		// Two errors at once: an empty quota, and a warn level of 150, outside the 1 to 100 range.
		setText(activity, R.id.warnLevel, "150");

		select(activity, R.id.ok);

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains(activity.getString(R.string.settingsErrInvalidWarnLevel, 1, 100)));
		// Each error is listed after a newline and a dash, so two errors split into three pieces.
		assertEquals(2, message.split("\n- ").length - 1);
		// Nothing is written when validation fails: the quota stays 2 GB and the screen stays
		// open.
		assertEquals(2 * GB, settings.getQuota());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelSavesNothing() {
		SettingsActivity activity = open();
		setText(activity, R.id.quota, "5");

		select(activity, R.id.cancel);

		assertEquals(2 * GB, settings.getQuota());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newPasswordIsStoredEncryptedAndMustBeCheckedAgain() {
		// A non-zero checked time stands for a password check already made; storing a new password
		// must reset it to 0.
		PasswordChecker.getInstance(app).checkedTime = 1234L;
		SettingsActivity activity = open();
		setText(activity, R.id.etPassword, "secret");

		select(activity, R.id.ok);

		assertFalse(settings.hasNoPassword());
		assertNotEquals("secret", settings.getPassword());
		// The stored value must equal encryptPassword of the typed text, not the text itself.
		assertEquals(settings.encryptPassword("secret"), settings.getPassword());
		assertEquals(0L, PasswordChecker.getInstance(app).checkedTime);
	}

	@Test
	public void excludedAppsPickerStoresTheChosenPackages() {
		SettingsActivity activity = open();
		// The manager loads its apps on opening; two installed apps with usage are added after it.
		Map<Integer, AppUsage> apps = ReflectionHelpers.getField(AppUsageManager.getInstance(app, settings), "monitoredApps");
		// The manager's private map is read by reflection and emptied, so the picker offers only
		// the two apps added below.
		apps.clear();
		for (String label : new String[] { "Maps", "Video" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example." + label.toLowerCase();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			// Uids come from the map size before each put: 10100 for Maps, 10101 for Video.
			info.applicationInfo.uid = 10100 + apps.size();
			shadowOf(app.getPackageManager()).installPackage(info);
			apps.put(info.applicationInfo.uid, new AppUsage(SettingsManagerTest.SIM_A, info.applicationInfo.uid, info.packageName, label));
		}

		activity.findViewById(R.id.cbRuleExcludeApps).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects item 1 to be Video, so only that package is stored and its label shown.
		shadowOf(picker).clickOnItem(1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The chosen packages are stored under the SIM's rule key.
		assertEquals("com.example.video", store.get(SettingsManagerTest.SIM_A, "ruleLocalExcludeApps"));
		assertTrue(((CheckBox) activity.findViewById(R.id.cbRuleExcludeApps)).isChecked());
		assertEquals("Video", ((TextView) activity.findViewById(R.id.etRuleExcludedAppList)).getText().toString());
	}

	@Test
	public void boxesThatCannotBeCheckedTogether() {
		SettingsActivity activity = open();
		CheckBox timePeriods = (CheckBox) activity.findViewById(R.id.cbExcludeTimePeriods);
		timePeriods.setChecked(true);
		((CheckBox) activity.findViewById(R.id.cbExcludeWeekEnd)).setChecked(true);
		// Unchecking is refused while the weekend box still excludes a period.
		timePeriods.setChecked(false); // a period is still excluded
		assertTrue(timePeriods.isChecked());

		CheckBox atPeriodEnd = (CheckBox) activity.findViewById(R.id.cbAutoDisableOnEndPeriod);
		CheckBox reenable = (CheckBox) activity.findViewById(R.id.cbAutoReenableMobileNetwork);

		// The period-end auto-disable box and the re-enable box exclude each other: checking
		// either one clears the other.
		atPeriodEnd.setChecked(true);
		reenable.setChecked(true);
		assertFalse(atPeriodEnd.isChecked());
		atPeriodEnd.setChecked(true);
		assertFalse(reenable.isChecked());
	}
}

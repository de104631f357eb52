/*
 * Robolectric tests of the usage reports screen. Each test gets a freshly built screen that has
 * already received one faked data broadcast from the service, so the tabs can be checked against
 * known byte counts. Menu actions are triggered through select(), which calls
 * onOptionsItemSelected directly. A few tests start the real monitoring service and talk to it
 * through broadcasts. Background results come back on other threads, so the helpers poll the main
 * looper with short sleeps until the expected alert, toast fragment or broadcast appears, and fail
 * after a bounded number of tries.
 */
package net.cyronor.android.g3watchdogpro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.history.HistoriesActivity;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.ServiceTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsActivity;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Usage reports screen: tabs filled from the service's data, set/reset counters, menu actions. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportsActivityTest {

	/**
	 * Every custom action and the screen's intents share this package prefix, for example PREFIX +
	 * "ACTION_NET_DATA_CHANGED".
	 */
	static final String PREFIX = "net.cyronor.android.g3watchdogpro.";
	private Application app;
	private UsageReportsActivity activity;

	@Before
	public void setUp() throws Exception {
		app = ServiceTestSupport.freshApp();
		// The disabler manager is a static singleton. Dropping it makes the screen create a new
		// one tied to this test's application.
		ReflectionHelpers.setStaticField(NetworkDisablerManager.class, "instance", null);
		// The plan periods, as the service computes them before it broadcasts
		SettingsManager settings = SettingsManager.getInstance(app);
		Calendar[] plan = NetMonitorService.computePlanPeriods(EngineTestSupport.SIM, settings);
		settings.setRoamingPlanPeriodAt(EngineTestSupport.SIM, plan[0], plan[1]);
		// The screen is built and idled before the broadcast, so its data receiver is registered
		// when the broadcast is sent.
		activity = Robolectric.buildActivity(UsageReportsActivity.class).setup().get();
		idle();
		// What the service broadcasts: 3 MB received and 1 MB sent in the plan, 200 KB received today
		RawUsage raw = new RawUsage(EngineTestSupport.SIM);
		// Shifts give exact binary sizes: 3 << 20 is 3,145,728 bytes (3 MB), 1 << 20 is 1,048,576
		// bytes and 200 << 10 is 204,800 bytes (200 KB).
		raw.rxPlan = 3 << 20;
		raw.txPlan = 1 << 20;
		raw.rxDay = 200 << 10;
		// This JSON stands for a period with zero usage and is reused for the day and roaming
		// periods.
		String none = new PeriodUsageStatusInfo(0L).toJson();
		// The extras mirror a real service broadcast: raw, billed and Wi-Fi usage as arrays,
		// status per period as JSON, and a plan quota of 100 MB. The plan status carries 4 MB, the
		// sum of 3 MB received and 1 MB sent.
		app.sendBroadcast(new Intent(PREFIX + "ACTION_NET_DATA_CHANGED")
				.putExtra("mobileRawUsage", raw.toArray())
				.putExtra("mobileBilledUsage", new BilledUsage(raw).toArray())
				.putExtra("wifiUsage", new WifiUsage(EngineTestSupport.SIM).toArray())
				.putExtra("planUsageStatusInfo", new PeriodUsageStatusInfo(4L << 20).toJson())
				.putExtra("dayUsageStatusInfo", none).putExtra("planRoamingUsageStatusInfo", none)
				.putExtra("dayRoamingUsageStatusInfo", none).putExtra("planQuota", 100L << 20));
		// Broadcast delivery to the screen's receiver happens on the main looper, so the tabs are
		// only filled after this idle.
		idle();
	}

	@Test
	public void tabsShowTheBroadcastFigures() {
		// Four action bar tabs are expected; tab 0 is the plan and tab 1 is the day, as the
		// assertions below read them.
		assertEquals(4, activity.getSupportActionBar().getTabCount());
		View plan = tab(0).findViewById(R.id.llLocal);
		assertEquals(Util2.formatFileSize(3 << 20), text(plan, R.id.measuredRxValue));
		assertEquals(Util2.formatFileSize(1 << 20), text(plan, R.id.measuredTxValue));
		assertEquals(Util2.formatFileSize(4 << 20), text(plan, R.id.measuredTotalValue));
		// The day tab shows the 200 KB day figure (204,800 bytes), not the plan's 3 MB.
		assertEquals(Util2.formatFileSize(200 << 10), text(tab(1).findViewById(R.id.llLocal), R.id.measuredRxValue));

		// A long press on the graph swaps the graph for the bars, and back
		int graphShown = plan.findViewById(R.id.proGraph).getVisibility();
		plan.findViewById(R.id.usageGraph).performLongClick();
		// After one long press the free bar view takes the visibility the pro graph had, and the
		// pro graph's visibility changes. A second press brings back the starting state.
		assertEquals(graphShown, plan.findViewById(R.id.freeUsageGraph).getVisibility());
		assertTrue(graphShown != plan.findViewById(R.id.proGraph).getVisibility());
		plan.findViewById(R.id.usageGraph).performLongClick();
		assertEquals(graphShown, plan.findViewById(R.id.proGraph).getVisibility());
	}

	@Test
	public void speedGraphMeasuredWithoutWidthDoesNotThrow() {
		View graph = tab(0).findViewById(R.id.llLocal).findViewById(R.id.speedGraph);
		// An exact width of 0 with a height of 120 pixels; the test passes if measuring the graph
		// does not throw and it reports a width of 0.
		graph.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		assertEquals(0, graph.getMeasuredWidth());
	}

	@Test
	public void destroyUnbindsTheServiceBeforeItConnects() {
		ActivityController<UsageReportsActivity> screen = Robolectric.buildActivity(UsageReportsActivity.class).setup();
		// The connection object is read from the activity's private field, so the test can check
		// that this exact instance was unbound.
		ServiceConnection connection = ReflectionHelpers.getField(screen.get(), "netMonitorConnection");
		// Robolectric never connects the binding unless a service binder is registered, so destroy
		// here runs while the connection is still pending.
		screen.destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void settingsAskForThePasswordFirst() {
		SettingsManager.getInstance(app).setPassword("secret");
		// With a password set, a wrong entry shows the wrong-password toast and starts no
		// activity; the right entry then opens the settings screen.
		typePassword("wrong");
		assertEquals(activity.getString(R.string.passwordWrong), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		typePassword("secret");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the settings item, expects the password dialog (its custom view is the EditText),
	 * types the text, confirms, and drains the main looper so the check and its result run.
	 */
	private void typePassword(String typed) {
		select(R.id.settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.passwordTitle), shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(typed);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void setCountersSendsBytesAndRefusesBadInput() throws Exception {
		AlertDialog dialog = openSetCounters();
		((EditText) dialog.findViewById(R.id.rxDataValue)).setText("2"); // unit MB, as the plan's 3 MB
		((EditText) dialog.findViewById(R.id.txDataValue)).setText("512");
		((Spinner) dialog.findViewById(R.id.txUnitSpinner)).setSelection(1); // KB
		// The spinner's selection is applied through the main looper, so it must run before the
		// dialog reads the unit.
		idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent set = awaitBroadcast(PREFIX + "ACTION_SET_MOBILE_PLAN_CTRS");
		// 2 MB with the megabyte unit is 2 << 20 = 2,097,152 bytes, and 512 KB is 512 << 10 =
		// 524,288 bytes. Values travel in bytes, not in the typed units.
		assertEquals(2L << 20, set.getLongExtra("rxValue", -1));
		assertEquals(512L << 10, set.getLongExtra("txValue", -1));
		// No service runs in this test, so the test sends the service's "completed" answer itself,
		// and that answer makes the screen show its toast.
		app.sendBroadcast(new Intent(PREFIX + "ACTION_SET_CTRS_COMPLETED").putExtra("ok", true));
		awaitToast(activity.getString(R.string.countersSet));

		// Reset sends zeros
		shadowOf(app).clearBroadcastIntents();
		// The neutral button is the reset: it sends the same set command with rxValue 0.
		openSetCounters().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		set = awaitBroadcast(PREFIX + "ACTION_SET_MOBILE_PLAN_CTRS");
		assertEquals(0L, set.getLongExtra("rxValue", -1));
		app.sendBroadcast(new Intent(PREFIX + "ACTION_SET_CTRS_COMPLETED").putExtra("ok", true));
		awaitToast(activity.getString(R.string.countersReset));

		// A value that is no number is refused with its message, and nothing is sent
		shadowOf(app).clearBroadcastIntents();
		dialog = openSetCounters();
		((EditText) dialog.findViewById(R.id.rxDataValue)).setText("1x");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The unparseable text is put into the invalid-value message, and the screen reports it
		// through the same toast fragment.
		awaitToast(activity.getString(R.string.invalidRxData, "1x"));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void faqAboutShareHistoryAndFeedback() {
		select(R.id.faq);
		AlertDialog faq = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) faq.findViewById(R.id.lvFaq);
		// Each entry of this string array is a title, a newline, then the content. The list item
		// splits it at the first '\n' and starts with the content collapsed (GONE).
		String[] faqs = activity.getResources().getStringArray(R.array.faqs);
		assertEquals(faqs.length, list.getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(faqs[0].substring(0, faqs[0].indexOf('\n')), text(item, R.id.faqTitle));
		assertEquals(faqs[0].substring(faqs[0].indexOf('\n') + 1), text(item, R.id.faqContent));
		assertEquals(View.GONE, item.findViewById(R.id.faqContent).getVisibility());

		select(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Util2.getAppVersion(activity), text(about.getWindow().getDecorView(), R.id.version));

		select(R.id.share);
		// Share and feedback are sent through a chooser, so the real intent is in the started
		// intent's EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));

		select(R.id.history);
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoriesActivity.class.getName(), history.getComponent().getClassName());
		// The history screen opens on the plan tab, selected by the "PLAN" tag extra.
		assertEquals("PLAN", history.getStringExtra("initialTabTag"));

		select(R.id.feedback);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.feedbackTo), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.feedbackSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backupRestoreAndRepairFromTheMenu() throws Exception {
		// The real service is started for this test and destroyed in the finally block, so a
		// failed assertion does not leave it running for the next test.
		ServiceController<NetMonitorService> service = ServiceTestSupport.start();
		try {
			SettingsDao store = SettingsDao.getInstance(app);
			// The setting is 5 at backup time and changed to 6 before restore, so reading 5
			// afterwards shows the settings table came back from the file.
			store.put(EngineTestSupport.SIM, "testSetting", 5);
			// Plan counters of 4 MB + 256 KB are the billed figures the backup must hold. A skip
			// of 0 waits for the first "completed" answer.
			setPlanCounters(4L << 20, 256L << 10, 0);
			select(R.id.backup);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The file path is read from the screen's field only after the confirm click, because
			// the backup step sets it.
			File backup = activity.backupFile;
			awaitAlert(activity.getString(R.string.backupStatus, backup.getPath()));
			assertTrue(backup.exists());

			// Restore: pick the file in the list, confirm; the service is told and the rows come back
			store.put(EngineTestSupport.SIM, "testSetting", 6);
			// The second set command overwrites the counters with 300 MB + 30 MB. A skip of 1
			// passes the "completed" answer already received for the first command.
			setPlanCounters(300L << 20, 30L << 20, 1);
			Thread.sleep(1100); // past the engine's cache interval
			select(R.id.restore);
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			// The restore list shows backup files, and exactly one exists at this point: the one
			// just written.
			assertEquals(1, list.getListView().getCount());
			shadowOf(list).clickOnItem(0);
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Only one task is run, not idle(), so the restore begins but the later steps stay
			// queued for the loops below to drive.
			shadowOf(Looper.getMainLooper()).runOneTask(); // the click starts the restore
			// As seen on a device: the service takes the restore's settings broadcast and counts once
			// before the restored one reaches it
			for (int i = 0; i < 250 && ServiceTestSupport.count(app, PREFIX + "ACTION_DATABASE_RESTORED") == 0; i++)
				Thread.sleep(20);
			// The count before the restore is taken, so the loop waits for the service to count
			// again. Tasks run one at a time so the order of broadcasts matches the device.
			int sent = ServiceTestSupport.count(app, PREFIX + "ACTION_NET_DATA_CHANGED");
			for (int i = 0; i < 250 && ServiceTestSupport.count(app, PREFIX + "ACTION_NET_DATA_CHANGED") == sent; i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				Thread.sleep(20);
			}
			awaitBroadcast(PREFIX + "ACTION_DATABASE_RESTORED");
			awaitAlert(activity.getString(R.string.restoreStatus, backup.getPath()));
			assertEquals("5", store.get(EngineTestSupport.SIM, "testSetting"));
			// The service counts on from the restored billed usage, and the plan tab shows it
			String billed = Util2.formatFileSize((4 << 20) + (256 << 10));
			View plan = tab(0).findViewById(R.id.llLocal);
			// The plan tab updates only when a later data broadcast reaches the screen, so the
			// test polls up to 100 × 20 ms for the text to change.
			for (int i = 0; i < 100 && !billed.equals(text(plan, R.id.billableTotalValue)); i++) {
				idle();
				Thread.sleep(20);
			}
			assertEquals(billed, text(plan, R.id.billableTotalValue));
			BilledUsage row = BilledUsageDaoDb.getInstance(app, SettingsManager.getInstance(app)).getBilledUsage();
			assertEquals((4 << 20) + (256 << 10), row.rxPlan + row.txPlan);

			// Repair backs the database up first, then fixes the history
			backup.delete();
			select(R.id.repairdDb);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			awaitAlert(activity.getString(R.string.dbRepaired));
			assertEquals(1, SdCardHelper2.getBackupDir(app).list().length);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void pauseAndResumeCountingThroughTheBoundService() throws Exception {
		ServiceController<NetMonitorService> service = ServiceTestSupport.start();
		try {
			// Waiting for the service's first data broadcast ensures it is running before its
			// binder is handed to Robolectric.
			ServiceTestSupport.await(app, PREFIX + "ACTION_NET_DATA_CHANGED", 1);
			// Registering the service's binder for this component makes bindService from the
			// screen connect to this running service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetMonitorService.class),
					service.get().onBind(null));
			// A new screen is built after the registration, so its binding connects to the
			// service.
			activity = Robolectric.buildActivity(UsageReportsActivity.class).setup().get();
			idle();
			select(R.id.pauseResumeCounting);
			// Pausing asks for confirmation first, but the second selection resumes counting at
			// once, with no dialog button pressed.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(NetMonitorService.isCountingPaused(service.get()));
			select(R.id.pauseResumeCounting);
			assertFalse(NetMonitorService.isCountingPaused(service.get()));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void mobileDataSwitchedOffAndOnFromTheMenu() {
		// The global "mobile_data" value is what the menu reads. With 1 (on) the command asks to
		// switch data off, and with 0 it asks to switch it on.
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
		select(R.id.enableDisableMobile);
		Intent command = nextDisablerCommand();
		assertEquals("setMobileDataEnabled", command.getStringExtra("cmd"));
		assertFalse(command.getBooleanExtra("state", true));

		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
		select(R.id.enableDisableMobile);
		assertTrue(nextDisablerCommand().getBooleanExtra("state", false));
	}

	/** The next command to the disabler service, past the screen's own service starts. */
	private Intent nextDisablerCommand() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!"net.cyronor.android.g3w.nmdisabler".equals(intent.getComponent().getPackageName()));
		return intent;
	}

	/**
	 * Polls for up to about 5 s for the latest alert dialog's message to equal the expected text.
	 * A missing dialog or a dialog without a message counts as null.
	 */
	private void awaitAlert(String expected) throws InterruptedException {
		String shown = null;
		for (int i = 0; i < 250 && !expected.equals(shown); i++) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shown = dialog != null && shadowOf(dialog).getMessage() != null ? shadowOf(dialog).getMessage().toString() : null;
			Thread.sleep(20);
		}
		assertEquals(expected, shown);
	}

	/** Sets the plan counters through the service, as the screen's dialog does, and waits for its answer. */
	private void setPlanCounters(long rx, long tx, int skip) throws InterruptedException {
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_SET_MOBILE_PLAN_CTRS").putExtra("rxValue", rx)
				.putExtra("txValue", tx));
		ServiceTestSupport.await(app, PREFIX + "ACTION_SET_CTRS_COMPLETED", skip);
	}

	private AlertDialog openSetCounters() {
		select(R.id.setCounters);
		// The latest dialog of any kind is taken here, because the set counters dialog is read as
		// a plain Dialog and then cast.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Builds a bare menu item with only the id set and calls the handler directly, so no menu
	 * needs inflating. It then drains the main looper.
	 */
	private void select(int id) {
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
		idle();
	}

	private View tab(int position) {
		// This tag has the format a FragmentPagerAdapter gives its pages, "android:switcher:" +
		// pager id + ":" + position, so page fragments can be found by their position.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView();
	}

	/**
	 * Polls the application's sent broadcasts up to 100 times, 20 ms apart, and returns the first
	 * one with the action. It fails with the action name if none appears.
	 */
	private Intent awaitBroadcast(String action) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (Intent intent : sent)
				if (action.equals(intent.getAction()))
					return intent;
			Thread.sleep(20);
		}
		throw new AssertionError("not sent: " + action);
	}

	/** Waits for the toast-like dialog the screen shows once the background step is done. */
	private void awaitToast(String expected) throws InterruptedException {
		String shown = null;
		for (int i = 0; i < 100 && !expected.equals(shown); i++) {
			idle();
			DialogFragment toast = (DialogFragment) activity.getSupportFragmentManager()
					.findFragmentByTag("holoToastDialog");
			shown = toast != null && toast.getView() != null ? text(toast.getView(), R.id.tvText) : null;
			Thread.sleep(20);
		}
		assertEquals(expected, shown);
	}

	/**
	 * Fails the test if the view is missing, instead of throwing a NullPointerException, and
	 * returns its text as a String.
	 */
	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Robolectric tests drive the per-app usage screen through its real entry points and then read the
 * rows from the static page views and the saved settings. The entry points are the launch intent,
 * options-menu items, row taps with their action dialogs, and a data-changed broadcast. open()
 * builds the activity and empties its loader's monitored apps, so the list holds only the apps
 * that install() adds. install() registers a package with the shadow package manager and puts a
 * matching AppUsage into that map. Helpers idle the main looper after each action so queued work
 * runs before the assertions.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The usage by app screen (list, sort, hide, reset, exclude, restrict) and the restriction's dialog. */
@RunWith(RobolectricTestRunner.class)
public class UsageByAppActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp();
		// Dropping the monitor's static instance makes code that fetches it build a new one for
		// this test's application.
		ReflectionHelpers.setStaticField(BackgroundAppMonitor.class, "instance", null);
		SettingsManager.getInstance(app).clearUsageByAppFirstUse();
	}

	/** An installed app (uid 10000 and up) with the given PLAN local usage and change tallies (rx, tx). */
	private AppUsage install(UsageByAppActivity activity, int uid, String label, long planTotal, long rxTally,
			long txTally) {
		// The package is built from the label, so "Alpha" gives "com.example.alpha", the name
		// later tests look up in the exclusion and restriction settings.
		String pkg = "com.example." + label.toLowerCase();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
		AppUsage usage = new AppUsage(EngineTestSupport.SIM, uid, pkg, label);
		// The plan total is split between rx and tx, with the odd byte going to tx, so the sum is
		// exactly planTotal: 99999 gives 49999 rx and 50000 tx.
		usage.setBytes(Period.PLAN, NetworkType.LOCAL, planTotal / 2, planTotal - planTotal / 2);
		// These tallies drive the delta and change sort orders; sortsByUsageDeltaChangeAndName
		// gives each app different values.
		usage.localUsage.rxCurrent = rxTally;
		usage.localUsage.txCurrent = txTally;
		// The map is keyed by uid, so installing a second app with the same uid replaces the
		// first.
		activity.usageLoader.monitoredApps.put(uid, usage);
		return usage;
	}

	private static UsageByAppActivity open(Intent intent) {
		UsageByAppActivity activity = Robolectric.buildActivity(UsageByAppActivity.class, intent).setup().get();
		// Idling before the clear lets work queued during start-up finish first, so apps it loads
		// are emptied out along with the rest.
		idle();
		activity.usageLoader.monitoredApps.clear();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewGroup page(Period period) {
		// pageViews is keyed by the period's name string, not by the enum value.
		return (ViewGroup) UsageByAppActivity.pageViews.get(period.name());
	}

	private static ListAdapter rows(Period period) {
		return ((ListView) page(period).findViewById(R.id.lvAppUsage)).getAdapter();
	}

	private static List<String> labels(Period period) {
		List<String> labels = new ArrayList<String>();
		ListAdapter adapter = rows(period);
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((AppUsage) adapter.getItem(i)).getPrimaryLabel());
		}
		return labels;
	}

	private static void menu(UsageByAppActivity activity, int id) {
		// A detached menu item carrying only the item id reaches the activity's handler without
		// inflating the real menu.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
		idle();
	}

	/** Taps the app's row, then the item of its action dialog that has the given text. */
	private static void appAction(UsageByAppActivity activity, String label, int itemText) {
		ListView list = (ListView) page(Period.PLAN).findViewById(R.id.lvAppUsage);
		// The label is looked up in the PLAN list's current order; an unlisted label gives -1 and
		// the next call fails.
		int pos = labels(Period.PLAN).indexOf(label);
		View row = list.getAdapter().getView(pos, null, list);
		// Clicking through the ListView passes the same position and id to the item-click listener
		// that a real tap would.
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			// Items are matched by their shown text against the string resource, so the order of
			// the dialog's items does not matter.
			if (items[i].toString().equals(activity.getString(itemText))) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + activity.getString(itemText));
	}

	@Test
	public void listShowsEachAppsUsageForThePeriodAndTypePickedAndTheUnaccountedRestMakesUpTheTotal() {
		Activity reports = Robolectric.buildActivity(Activity.class).setup().get();
		// Launching through AppUsageManager from a plain activity means the extras the screen
		// reads come from the real launcher; the test then opens the intent it recorded.
		AppUsageManager.startUsageByAppActivity(reports, Period.DAY, NetworkType.ROAMING, DisplayMode.TOTAL,
				SortOrder.BY_USAGE_DESC, false);
		UsageByAppActivity activity = open(shadowOf(reports).getNextStartedActivity());
		// Alpha's plan total has no effect here; only the DAY/ROAMING figures set on the next line
		// are listed.
		AppUsage alpha = install(activity, 10001, "Alpha", 99999, 0, 0);
		alpha.setBytes(Period.DAY, NetworkType.ROAMING, 3000, 1000);
		install(activity, 10002, "Bravo", 99999, 0, 0).setBytes(Period.DAY, NetworkType.ROAMING, 500, 500);
		// The raw roaming day counters add up to 5000 + 2000 = 7000, the total the screen must
		// show.
		RawUsage raw = new RawUsage(EngineTestSupport.SIM);
		raw.rxRoamingDay = 5000;
		raw.txRoamingDay = 2000;

		// The broadcast carries the raw mobile counters and an empty Wi-Fi usage, each in array
		// form.
		activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED")
				.putExtra("mobileRawUsage", raw.toArray())
				.putExtra("wifiUsage", new WifiUsage(EngineTestSupport.SIM).toArray()));
		idle();

		// Alpha 4000, the unaccounted rest 7000 - 5000 = 2000, Bravo 1000.
		ListAdapter adapter = rows(Period.DAY);
		assertEquals(3, adapter.getCount());
		assertEquals("Alpha", ((AppUsage) adapter.getItem(0)).getPrimaryLabel());
		assertTrue(adapter.getItem(1) instanceof SpecialApp);
		assertEquals(2000, ((AppUsage) adapter.getItem(1)).getTotal(Period.DAY, NetworkType.ROAMING));
		assertEquals("Bravo", ((AppUsage) adapter.getItem(2)).getPrimaryLabel());
		String totals = ((TextView) page(Period.DAY).findViewById(R.id.tvTotals)).getText().toString();
		// The totals line shows the raw 7000, not the 5000 summed from the two app rows.
		assertTrue(totals, totals.contains(AppUtils.humanizeSizeShort(7000)));
	}

	@Test
	public void sortsByUsageDeltaChangeAndName() {
		UsageByAppActivity activity = open(null);
		install(activity, 10001, "Alpha", 100, 50, 100);
		install(activity, 10002, "Bravo", 300, 10, 200);
		install(activity, 10003, "Charlie", 200, 30, 300);
		int[] radios = { R.id.rbSortByName, R.id.rbSortByDelta, R.id.rbSortByChange, R.id.rbSortByUsage };
		// Worked through the tallies: by name gives alphabetical order; delta sorts by rx tally,
		// descending (50, 30, 10); change sorts by tx tally, descending (Charlie 300, Bravo 200,
		// Alpha 100); usage sorts by plan total, descending (300, 200, 100).
		String[] orders = { "[Alpha, Bravo, Charlie]", "[Alpha, Charlie, Bravo]", "[Charlie, Bravo, Alpha]",
				"[Bravo, Charlie, Alpha]" };
		SortOrder[] saved = { SortOrder.BY_NAME_ASC, SortOrder.BY_DELTA_USAGE_DESC, SortOrder.BY_CHANGE_CTR_DESC,
				SortOrder.BY_USAGE_DESC };

		for (int i = 0; i < radios.length; i++) {
			// The sort dialog is reopened on each pass because picking an order closes it.
			menu(activity, R.id.sort);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.findViewById(radios[i]).performClick();
			idle();

			assertEquals(orders[i], labels(Period.PLAN).toString());
			assertEquals(saved[i], activity.settings.getUsageByAppSortOrder());
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void hidesAppsWithoutUsage() {
		UsageByAppActivity activity = open(null);
		install(activity, 10001, "Alpha", 100, 0, 0);
		install(activity, 10002, "Zero", 0, 0, 0);

		// One press of the item turns the setting on and drops Zero, whose plan total is 0.
		menu(activity, R.id.excludeZeroUsage);

		assertEquals("[Alpha]", labels(Period.PLAN).toString());
		assertTrue(activity.settings.isUsageByAppHideZeroUsage());
	}

	@Test
	public void resetsTheCountersOfTheSelectedPeriodAndType() {
		// The period and network type are passed as enum ordinals, choosing the DAY/ROAMING page.
		UsageByAppActivity activity = open(new Intent().putExtra("periodType", Period.DAY.ordinal())
				.putExtra("usageType", NetworkType.ROAMING.ordinal()));
		AppUsage alpha = install(activity, 10001, "Alpha", 100, 0, 0);
		alpha.setBytes(Period.DAY, NetworkType.ROAMING, 300, 100);
		alpha.setBytes(Period.DAY, NetworkType.LOCAL, 30, 10);
		alpha.setBytes(Period.PLAN, NetworkType.ROAMING, 3000, 1000);

		menu(activity, R.id.resetCounters);
		// Counters are reset only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(0, alpha.getTotal(Period.DAY, NetworkType.ROAMING));
		// Only the chosen pair is zeroed; DAY/LOCAL keeps 30 + 10 = 40 and PLAN/ROAMING keeps
		// 4000.
		assertEquals(40, alpha.getTotal(Period.DAY, NetworkType.LOCAL));
		assertEquals(4000, alpha.getTotal(Period.PLAN, NetworkType.ROAMING));
	}

	@Test
	public void excludesAnAppFromTheLocalCount() {
		UsageByAppActivity activity = open(null);
		install(activity, 10001, "Alpha", 100, 0, 0);
		// install() only fills the map, so the PLAN list is rebuilt here before appAction looks
		// for Alpha's row by label.
		UsageByAppActivity.refreshGroup(activity, Period.PLAN, activity.sortOrder, false);

		appAction(activity, "Alpha", R.string.ubaExcludeApp);

		assertTrue(activity.appUsageHelper.isExcluded("com.example.alpha"));
		// The exclusion is saved per SIM under "ruleLocalExcludeApps"; with a single excluded app
		// the value is just its package name.
		assertEquals("com.example.alpha",
				SettingsDao.getInstance(app).get(EngineTestSupport.SIM, "ruleLocalExcludeApps", ""));
	}

	@Test
	public void restrictsAnAppToWifiAndAllowsItAgain() {
		UsageByAppActivity activity = open(null);
		install(activity, 10001, "Alpha", 100, 0, 0);
		UsageByAppActivity.refreshGroup(activity, Period.PLAN, activity.sortOrder, false);

		appAction(activity, "Alpha", R.string.ubaRestrictToWifi);
		assertTrue(activity.backgroundDataHelper.isPackageWatched("com.example.alpha"));
		assertEquals("com.example.alpha", activity.settings.getAppsRestrictedToWifi());

		appAction(activity, "Alpha", R.string.ubaAllowOnMobile);
		assertFalse(activity.backgroundDataHelper.isPackageWatched("com.example.alpha"));
		// Allowing the app again removes it from the setting, which leaves an empty string when no
		// other app is restricted.
		assertEquals("", activity.settings.getAppsRestrictedToWifi());
	}

	@Test
	public void restrictionFailureNotificationOpensTheDialogThatTurnsTheseWarningsOff() throws Exception {
		UsageByAppActivity screen = open(null);
		AppTracker tracker = new AppTracker(screen.backgroundDataHelper, 10001, "com.example.alpha", "Alpha");
		// notifyRestriction is not public, so it is called by reflection with a KILL_ERROR status
		// for a tracker of Alpha.
		Method notify = BackgroundAppMonitor.class.getDeclaredMethod("notifyRestriction", AppTracker.class,
				KillStatus.class);
		notify.setAccessible(true);
		notify.invoke(screen.backgroundDataHelper, tracker, KillStatus.KILL_ERROR);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(
				android.content.Context.NOTIFICATION_SERVICE)).getNotification(3001);
		assertNotNull(notification);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// The content intent must carry FLAG_ACTIVITY_NEW_TASK because it is started from a
		// notification rather than from inside an activity.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity dialog = Robolectric.buildActivity(DisableRestrictNotifDlgActivityHolo.class, intent).setup().get();
		CheckBox box = (CheckBox) dialog.findViewById(R.id.cbDisableUnkillableAppNotifs);
		assertFalse(box.isChecked());
		// Ticking the box and then pressing OK both saves the setting and closes the dialog
		// activity.
		box.performClick();
		dialog.findViewById(R.id.bOk).performClick();

		assertTrue(SettingsManager.getInstance(app).isDisableUnkillableAppNotifs());
		assertTrue(dialog.isFinishing());
	}
}

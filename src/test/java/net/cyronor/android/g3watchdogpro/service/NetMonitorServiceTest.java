/*
 * Robolectric tests of the running monitoring service. Each test starts it through
 * ServiceTestSupport and destroys it afterwards. The tests send it command broadcasts, then wait
 * for its data broadcasts by counting how many were already sent, and decode the usage arrays and
 * JSON status extras. Sleeps of 1.1 s get past the engine's cache interval, so a refresh really
 * counts again. Other tests force a plan end through reflection and check what is stored in the
 * settings.
 */
package net.cyronor.android.g3watchdogpro.service;

import static net.cyronor.android.g3watchdogpro.net.EngineTestSupport.SIM;
import static net.cyronor.android.g3watchdogpro.service.ServiceTestSupport.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** The monitoring service as Main starts it: it counts, broadcasts the data, notifies and obeys its commands. */
@RunWith(RobolectricTestRunner.class)
public class NetMonitorServiceTest {

	private static final String DATA = PREFIX + "ACTION_NET_DATA_CHANGED";
	/**
	 * One mebibyte, 1,048,576 bytes; the quota and counter values below are multiples of it.
	 */
	private static final long MB = 1024L * 1024L;

	private Application app;
	private ServiceController<NetMonitorService> controller;

	/**
	 * A fresh application and a newly started service for each test; tearDown destroys the service
	 * even when an assertion failed.
	 */
	@Before
	public void setUp() throws Exception {
		app = ServiceTestSupport.freshApp();
		controller = ServiceTestSupport.start();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void countsTrafficBroadcastsItAndPostsTheNotification() throws Exception {
		ServiceTestSupport.await(app, DATA, 0);
		ServiceTestSupport.mobileCounters(3000, 800);
		Thread.sleep(1100); // past the engine's cache interval
		// The current count is taken before the refresh, so the await skips all earlier data
		// broadcasts and returns the one this refresh causes.
		int sent = ServiceTestSupport.count(app, DATA);
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_REFRESH_NOW"));
		Intent data = ServiceTestSupport.await(app, DATA, sent);

		RawUsage raw = new RawUsage(data.getLongArrayExtra("mobileRawUsage"));
		assertEquals(2000, raw.rxPlan);
		assertEquals(300, raw.txPlan);
		// The default plan quota is expected to be 1024 MB, that is 1 GB.
		assertEquals(1024L * MB, data.getLongExtra("planQuota", 0));
		PeriodUsageStatusInfo plan = new PeriodUsageStatusInfo(data.getStringExtra("planUsageStatusInfo"));
		assertEquals(AlertLevel.OK, plan.used.status);
		assertTrue(data.getBooleanExtra("connected", false));

		// The service's notification is looked up under id 1.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertNotNull(notification);
	}

	@Test
	public void setCountersCommandAnswersAndWarnsAtTheWarnLevel() throws Exception {
		ServiceTestSupport.await(app, DATA, 0);
		int sent = ServiceTestSupport.count(app, DATA);
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_SET_MOBILE_PLAN_CTRS")
				.putExtra("rxValue", 800 * MB).putExtra("txValue", 100 * MB));

		assertTrue(ServiceTestSupport.await(app, PREFIX + "ACTION_SET_CTRS_COMPLETED", 0).getBooleanExtra("ok", false));
		Intent data = ServiceTestSupport.await(app, DATA, sent);
		BilledUsage billed = new BilledUsage(data.getLongArrayExtra("mobileBilledUsage"));
		// The billed plan total is 800 MB + 100 MB = 900 MB, 943,718,400 bytes.
		assertEquals(900 * MB, billed.rxPlan + billed.txPlan);
		PeriodUsageStatusInfo plan = new PeriodUsageStatusInfo(data.getStringExtra("planUsageStatusInfo"));
		assertEquals(AlertLevel.WARNING, plan.used.status); // 88 % of 1 GB, warn level 75 %
	}

	@Test
	public void eachCommandIsHeardAndRefreshes() throws Exception {
		ServiceTestSupport.await(app, DATA, 0);
		// Every one of these actions must lead to a new data broadcast; the action is passed as
		// the assertion message, so a failure names the silent one.
		String[] actions = { PREFIX + "ACTION_SETTINGS_CHANGED", PREFIX + "ACTION_SIM_SWITCHED",
				PREFIX + "ACTION_SIM_MIGRATED", PREFIX + "ACTION_DATABASE_RESTORED", PREFIX + "ACTION_LOCAL_MIDNIGHT_REACHED",
				PREFIX + "ACTION_END_PLAN_PERIOD_REACHED", Intent.ACTION_TIME_CHANGED };
		for (String action : actions) {
			Thread.sleep(1100); // past the engine's cache interval
			int sent = ServiceTestSupport.count(app, DATA);
			ServiceTestSupport.send(app, new Intent(action));
			assertNotNull(action, ServiceTestSupport.await(app, DATA, sent));
		}
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_AUTO_BACKUP"));
		// The auto-backup command records the path of the file it wrote, so a non-null value shows
		// the backup ran.
		assertNotNull(TechParamsHelper.getString(app, "lastAutoBackupPath"));
	}

	@Test
	public void roamingPlanEndTakesTheOveruseFromTheRoamingCarryoverOnly() throws Exception {
		SettingsDao store = SettingsDao.getInstance(app);
		// The starting carryovers are 10 MB normal and 50 MB roaming, with a 100 MB roaming quota.
		store.put(SIM, "quotaCarryover", 10 * MB);
		store.put(SIM, "roamingQuota", 100 * MB);
		store.put(SIM, "roamingQuotaCarryover", 50 * MB);
		ServiceTestSupport.await(app, DATA, 0);
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_SET_ROAMING_PLAN_CTRS")
				.putExtra("rxValue", 180 * MB).putExtra("txValue", 0L));
		assertTrue(ServiceTestSupport.await(app, PREFIX + "ACTION_SET_CTRS_COMPLETED", 0).getBooleanExtra("ok", false));

		// The end date is private and set in the past through reflection, so the
		// end-of-roaming-period action finds the period over and settles it.
		Field end = NetMonitorService.class.getDeclaredField("roamingPlanEndDate");
		end.setAccessible(true);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		end.set(controller.get(), yesterday);
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_END_ROAMING_PLAN_PERIOD_REACHED"));

		SettingsManager settings = SettingsManager.getInstance(app);
		assertEquals(20 * MB, settings.getRoamingQuotaCarryover()); // 180 used over 100 + 50
		// The normal plan's carryover keeps its 10 MB, showing that roaming overuse is taken only
		// from the roaming carryover.
		assertEquals(10 * MB, settings.getQuotaCarryover());
	}

	@Test
	public void destroyStopsTheMonitorAndUnregistersTheActionReceiver() throws Exception {
		ServiceTestSupport.await(app, DATA, 0);
		controller.destroy();
		// After destroy, no registered receiver may still be an ActionReceiver.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.getBroadcastReceiver() instanceof ActionReceiver);
		}
	}

	@Test
	public void pauseAndResumeCommands() throws Exception {
		ServiceTestSupport.await(app, DATA, 0);
		NetMonitorService service = controller.get();
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_PAUSE_USAGE_COUNTING"));
		assertTrue(NetMonitorService.isCountingPaused(service));
		ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_RESUME_USAGE_COUNTING"));
		// The resume command clears the paused state that the pause command set.
		assertEquals(false, NetMonitorService.isCountingPaused(service));
	}
}

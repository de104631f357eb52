/*
 * Tests the SMS features, which hand each message to a companion app as a broadcast. setUp builds
 * a fresh engine through ServiceTestSupport and installs a package under the companion's name. One
 * test schedules the daily report, fires its alarm by replaying the saved intent, then removes the
 * companion and checks that no request is added. The other test starts the monitoring service,
 * raises the mobile counters and waits for the alert broadcast.
 */
package net.cyronor.android.g3watchdogpro.sms;

import static net.cyronor.android.g3watchdogpro.net.EngineTestSupport.SIM;
import static net.cyronor.android.g3watchdogpro.service.ServiceTestSupport.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.prediction.AmnesicUsagePredictor;
import net.cyronor.android.g3watchdogpro.service.ServiceTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Daily SMS report and SMS usage alert, sent through the SMS companion app. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	private static final String COMPANION = "net.cyronor.android.g3watchdogprosms";
	/**
	 * Action of the send request addressed to the companion.
	 */
	private static final String SEND = COMPANION + ".REQUEST_SEND_SMS";

	private Application app;
	private SettingsDao store;

	@Before
	public void setUp() throws Exception {
		app = ServiceTestSupport.freshApp();
		store = SettingsDao.getInstance(app);
		PackageInfo companion = new PackageInfo();
		companion.packageName = COMPANION;
		shadowOf(app.getPackageManager()).installPackage(companion);
	}

	@Test
	public void dailyReportIsSentAtTheSetTimeAndTheNextOneScheduled() {
		store.put(SIM, "smsReportsOn", true);
		store.put(SIM, "smsReportsDestPhoneNumber", "+33600000001");
		// The report time is in minutes after midnight: 18 * 60 + 30 = 1110, which is 18:30.
		store.put(SIM, "smsReportsTime", 18 * 60 + 30);
		NetworkMonitor2.getInstance(app);
		SmsReporter.getInstance(app, new AmnesicUsagePredictor()).rescheduleAll();

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Replays the alarm's saved intent as a broadcast, as the alarm would when it fires.
		ServiceTestSupport.send(app, shadowOf(alarm.operation).getSavedIntent());
		// The newest broadcast must be the send request, aimed at the companion package.
		Intent sms = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(SEND, sms.getAction());
		assertEquals(COMPANION, sms.getPackage());
		assertEquals("+33600000001", sms.getStringExtra("destinationNumber"));
		assertTrue(sms.getStringExtra("text").contains("Mobile usage"));
		assertTrue(alarms.getNextScheduledAlarm() != null); // the next day's report

		// With the companion removed, firing the same alarm must add no send request.
		shadowOf(app.getPackageManager()).deletePackage(COMPANION);
		int sent = ServiceTestSupport.count(app, SEND);
		ServiceTestSupport.send(app, shadowOf(alarm.operation).getSavedIntent());
		assertEquals(sent, ServiceTestSupport.count(app, SEND));
	}

	@Test
	public void alertIsSentWhenUsageReachesTheWarnLevel() throws Exception {
		store.put(SIM, "smsAlertsOn", true);
		store.put(SIM, "smsAlertsDestPhoneNumber", "+33600000002");
		ServiceController<?> service = ServiceTestSupport.start();
		try {
			// Waits for the first data-changed broadcast so the service's thread is running before
			// the counters are set.
			ServiceTestSupport.await(app, PREFIX + "ACTION_NET_DATA_CHANGED", 0);
			// Sets 900 MB received and nothing sent, which is expected to reach the warn level and
			// trigger the alert.
			ServiceTestSupport.send(app, new Intent(PREFIX + "ACTION_SET_MOBILE_PLAN_CTRS")
					.putExtra("rxValue", 900L * 1024 * 1024).putExtra("txValue", 0L));
			Intent sms = ServiceTestSupport.await(app, SEND, 0);
			assertEquals("+33600000002", sms.getStringExtra("destinationNumber"));
			assertTrue(sms.getStringExtra("text").startsWith("Data Watchdog alert:"));
		} finally {
			// Destroying in finally stops the service even when an await fails.
			service.destroy();
		}
	}
}

/*
 * A single Robolectric test of the service keep-alive path. Starting the life checker schedules a
 * repeating alarm. Feeding that alarm's own intent back into the checker starts the monitoring
 * service with a connectivity check flag. The boot receiver starts it with a boot flag.
 */
package net.cyronor.android.g3watchdogpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Keep-alive: the life checker's alarm restarts a stopped service, and the boot start tells the service so. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	@Test
	public void lifeCheckerAlarmRestartsTheServiceAndBootStartsIt() {
		Application app = RuntimeEnvironment.getApplication();
		NetMonitorServiceLifeChecker.startChecking(app);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// The repeat interval is 15 × 60 × 1000 = 900,000 ms, that is 15 minutes.
		assertEquals(15 * 60 * 1000L, alarm.interval);

		// The intent saved in the alarm's PendingIntent is passed straight to onReceive, which is
		// how the alarm would deliver it.
		new NetMonitorServiceLifeChecker().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NetMonitorService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("checkConnectivity", false));

		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver's start carries "autoStartedFromBoot" so the service can tell this
		// start apart from others.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("autoStartedFromBoot", false));
	}
}

/*
 * Test helpers for the monitoring service. They reset shared singletons and the mobile traffic
 * counters, start the service under Robolectric, and let tests send broadcasts or wait for the
 * ones the service's thread sends. freshApp has to run before start so the service begins on new
 * singletons and known counters. send delivers an intent on the main looper. await polls the
 * recorded broadcasts until a match shows up, and count tallies matches without waiting.
 */
package net.cyronor.android.g3watchdogpro.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import net.cyronor.android.g3watchdogpro.backup.DbBackupManager;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.sms.SmsReporter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

/** Starts the monitoring service on a fresh engine and waits for what its thread broadcasts. */
public final class ServiceTestSupport {

	public static final String PREFIX = "net.cyronor.android.g3watchdogpro.";

	private ServiceTestSupport() {
	}

	public static Application freshApp() throws Exception {
		// Sets the static instance field of both classes to null through reflection, so the next
		// getInstance builds a new object for the new application instead of reusing one from an
		// earlier test.
		for (Class<?> c : new Class<?>[] { SmsReporter.class, DbBackupManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Sets 1000 received and 500 sent bytes before the engine is created and before the
		// traffic-stats methods are reloaded, so both start from these known values.
		mobileCounters(1000, 500);
		Application app = EngineTestSupport.freshApp();
		NetworkMonitor2.reloadTrafficStatsMethods();
		return app;
	}

	public static void mobileCounters(int rx, int tx) {
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
	}

	public static ServiceController<NetMonitorService> start() {
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1, right after create.
		return Robolectric.buildService(NetMonitorService.class).create().startCommand(0, 1);
	}

	/** Sends an action as the app's screens do and delivers it. */
	public static void send(Application app, Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for a broadcast of the action, sent after the first {@code skip} ones. */
	public static Intent await(Application app, String action, int skip) throws InterruptedException {
		// Makes 100 passes, 100 ms apart, which gives the ten seconds; each pass idles the main
		// looper first so pending receivers run.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			for (int j = 0; j < sent.size(); j++) {
				// seen counts matching broadcasts in the order they were sent; with skip 1 the
				// first match is passed over and the second one is returned.
				if (action.equals(sent.get(j).getAction()) && seen++ >= skip) {
					return sent.get(j);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no broadcast " + action);
	}

	public static int count(Application app, String action) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				n++;
			}
		}
		return n;
	}
}

/*
 * Checks collectUsage with two apps put straight into the manager's map. Their daily local bytes
 * are subtracted from a raw total, and the rest comes back as one special entry in the list, while
 * the method returns the interface total.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Per-app usage: the apps' shares plus the "unaccounted" entry make up the interface total. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageManagerTest {

	/**
	 * Builds an app entry whose only bytes are its daily local rx and tx.
	 */
	private static AppUsage app(int uid, long rx, long tx) {
		AppUsage usage = new AppUsage(EngineTestSupport.SIM, uid, "com.example.app" + uid, "App " + uid);
		usage.setBytes(Period.DAY, NetworkType.LOCAL, rx, tx);
		return usage;
	}

	@Test
	public void appUsagesAddUpToTheInterfaceTotalWithTheRestUnaccounted() throws Exception {
		Application context = EngineTestSupport.freshApp();
		AppUsageManager manager = AppUsageManager.getInstance(context, SettingsManager.getInstance(context));
		manager.monitoredApps.clear();
		manager.monitoredApps.put(10001, app(10001, 300, 100));
		manager.monitoredApps.put(10002, app(10002, 200, 50));
		RawUsage raw = new RawUsage(EngineTestSupport.SIM);
		raw.rxDay = 1000;
		raw.txDay = 400;

		// Raw list, filled by collectUsage.
		List list = new ArrayList();
		long[] total = manager.collectUsage(Period.DAY, NetworkType.LOCAL, list, raw, new WifiUsage(EngineTestSupport.SIM));

		// The returned total is the raw day usage, 1000 received and 400 sent.
		assertArrayEquals(new long[] { 1000, 400 }, total);
		assertTrue(list.size() == 1 && list.get(0) instanceof SpecialApp);
		// 1000 - (300 + 200) = 500 and 400 - (100 + 50) = 250 are left as unaccounted; the list
		// ends with that special entry alone.
		assertArrayEquals(new long[] { 500, 250 }, ((AppUsage) list.get(0)).getBytes(Period.DAY, NetworkType.LOCAL));
	}
}

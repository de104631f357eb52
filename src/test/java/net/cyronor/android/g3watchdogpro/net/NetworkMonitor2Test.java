/*
 * Feeds NetworkMonitor2 shadowed mobile counters and fake interface files, then calls
 * updateTraffic once per reading as a REFRESH poll. Each test takes a baseline reading first.
 * Every later poll adds the difference from the previous reading to the counters of the current
 * connection. The mobile usage comes back at index 0 of the result and the Wi-Fi usage at index 2.
 */
package net.cyronor.android.g3watchdogpro.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileWriter;

import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** The counting engine as the service drives it: a traffic update per poll, with the connection states. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitor2Test {

	private static final ConnectionState LOCAL = ConnectionState.CONNECTED_LOCAL;
	private static final ConnectionState ROAMING = ConnectionState.CONNECTED_ROAMING;
	private static final ConnectionState NONE = ConnectionState.NOT_CONNECTED;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private NetworkMonitor2 monitor;

	@Before
	public void setUp() throws Exception {
		// Gives the shadow mobile counters known values before the engine starts reading them.
		mobileCounters(1000, 500);
		app = EngineTestSupport.freshApp();
		NetworkMonitor2.reloadTrafficStatsMethods();
		monitor = NetworkMonitor2.getInstance(app);
	}

	private static void mobileCounters(int rx, int tx) {
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
	}

	private RawUsage poll(ConnectionState cur, ConnectionState prev) {
		// Passes the current and previous connection states and returns index 0 of the result, the
		// mobile usage.
		return (RawUsage) monitor.updateTraffic(MonitorEvent.REFRESH, cur, prev)[0];
	}

	@Test
	public void mobileTrafficIsAddedToDayWeekMonthAndPlan() {
		poll(LOCAL, LOCAL); // first reading: the baseline
		mobileCounters(3000, 800);
		RawUsage raw = poll(LOCAL, LOCAL);
		// 3000 - 1000 = 2000 received and 800 - 500 = 300 sent, added alike to plan, day, week and
		// month.
		assertEquals(2000, raw.rxPlan);
		assertEquals(300, raw.txPlan);
		assertEquals(2000, raw.rxDay);
		assertEquals(2000, raw.rxWeek);
		assertEquals(300, raw.txMonth);
		// Local traffic leaves the roaming counters at 0.
		assertEquals(0, raw.rxRoamingPlan);
	}

	@Test
	public void roamingTrafficGoesToTheRoamingCounters() {
		// The active network is marked roaming to match the states passed to poll.
		EngineTestSupport.setActiveNetwork(app, ConnectivityManager.TYPE_MOBILE, true);
		poll(ROAMING, ROAMING);
		mobileCounters(1600, 700);
		RawUsage raw = poll(ROAMING, ROAMING);
		// 1600 - 1000 = 600 received and 700 - 500 = 200 sent go to the roaming counters, and
		// nothing goes to the local plan.
		assertEquals(600, raw.rxRoamingPlan);
		assertEquals(200, raw.txRoamingDay);
		assertEquals(600, raw.rxRoamingMonth);
		assertEquals(0, raw.rxPlan);
	}

	@Test
	public void counterResetAfterRebootIsNotCountedNegative() {
		poll(LOCAL, LOCAL);
		mobileCounters(3000, 800);
		poll(LOCAL, LOCAL);
		mobileCounters(100, 50); // the system restarted its counters
		RawUsage raw = poll(LOCAL, LOCAL);
		// The drop from 3000 to 100 adds nothing, so the plan stays at 2000/300.
		assertEquals(2000, raw.rxPlan);
		assertEquals(300, raw.txPlan);
		mobileCounters(400, 150);
		// This poll adds 400 - 100 = 300 and 150 - 50 = 100. The next adds 600 - 400 = 200 and 250
		// - 150 = 100, for 500 received and 200 sent since the reset.
		poll(LOCAL, LOCAL);
		mobileCounters(600, 250);
		raw = poll(LOCAL, LOCAL);
		// counting resumes from the first reading after the reset
		assertEquals(2000 + 500, raw.rxPlan);
		assertEquals(300 + 200, raw.txPlan);
	}

	@Test
	public void wifiTrafficGoesToTheWifiCounters() throws Exception {
		// Wi-Fi is the active network, and the polls below pass NOT_CONNECTED for mobile.
		EngineTestSupport.setActiveNetwork(app, ConnectivityManager.TYPE_WIFI, false);
		File wlan = tmp.newFolder("wlan");
		// Writes the starting counters that detection takes as the baseline. The "../../.." prefix
		// below climbs out of /sys/class/net, so the path reaches the temporary folder.
		wifiCounters(wlan, 10000, 4000);
		// the interface found: its counters become the baseline (read from <dir>/statistics, as under /sys/class/net)
		WifiInterface.getInstance().setDetectedInterface(app, "../../.." + wlan.getAbsolutePath(),
				InterfaceDetectionMode.DYNAMIC_LOADED);
		// 15000 - 10000 = 5000 received and 4500 - 4000 = 500 sent.
		wifiCounters(wlan, 15000, 4500);
		// Index 2 is the Wi-Fi usage; with no mobile connection the mobile plan stays at 0.
		Object[] usage = monitor.updateTraffic(MonitorEvent.REFRESH, NONE, NONE);
		WifiUsage wifi = (WifiUsage) usage[2];
		assertEquals(5000, wifi.rxPlan);
		assertEquals(500, wifi.txDay);
		assertEquals(5000, wifi.rxMonth);
		assertEquals(0, ((RawUsage) usage[0]).rxPlan);
	}

	private static void wifiCounters(File dir, long rx, long tx) throws Exception {
		// Same layout as a kernel interface directory: statistics/rx_bytes and
		// statistics/tx_bytes, one number per file.
		File stats = new File(dir, "statistics");
		stats.mkdirs();
		write(new File(stats, "rx_bytes"), rx);
		write(new File(stats, "tx_bytes"), tx);
	}

	private static void write(File f, long value) throws Exception {
		FileWriter w = new FileWriter(f);
		// Writes the number followed by a newline.
		w.write(value + "\n");
		w.close();
	}
}

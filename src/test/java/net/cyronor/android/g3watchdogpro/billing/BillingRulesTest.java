package net.cyronor.android.g3watchdogpro.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing rules built from the settings, applied to local traffic as the engine hands it on. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	private Application app;
	private SettingsManager settings;
	private BillingRules rules;
	private final RawUsage raw = new RawUsage(EngineTestSupport.SIM);

	/** Billed plan {rx, tx} after the rules rebuilt on "settings changed" bill the event. */
	private long[] bill(MonitorEvent event, long rx, long tx) {
		app.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		return update(event, rx, tx, ConnectionState.CONNECTED_LOCAL, ConnectionState.CONNECTED_LOCAL);
	}

	/** Billed plan {rx, tx} added when the current rules bill the event, going from prev to cur. */
	private long[] update(MonitorEvent event, long rx, long tx, ConnectionState cur, ConnectionState prev) {
		BilledUsage billed = rules.getBilled();
		long rx0 = billed.rxPlan;
		long tx0 = billed.txPlan;
		rules.onUsageUpdate(new TrafficTotals(rx, tx, event, cur, prev), raw);
		return new long[] { billed.rxPlan - rx0, billed.txPlan - tx0 };
	}

	private long[] bill() {
		return bill(MonitorEvent.REFRESH, 1000, 600);
	}

	private void set(String name, Object value) {
		if (value instanceof Boolean) {
			settings.settingsStore.put(EngineTestSupport.SIM, name, (Boolean) value);
		} else if (value instanceof Integer) {
			settings.settingsStore.put(EngineTestSupport.SIM, name, (Integer) value);
		} else {
			settings.settingsStore.put(EngineTestSupport.SIM, name, (String) value);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp();
		settings = SettingsManager.getInstance(app);
		rules = BillingRules.create(app, settings, raw);
	}

	@Test
	public void eachRuleChangesTheBilledUsageAsItsSettingSays() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);

		assertArrayEquals(new long[] { 1000, 600 }, bill());

		set("ruleLocalIgnoreUploads", true);
		assertArrayEquals(new long[] { 1000, 0 }, bill());
		set("ruleLocalIgnoreUploads", false);

		set("ruleLocalExcludeDayTimeInterval", "0-24");
		assertArrayEquals(new long[] { 0, 0 }, bill());
		set("ruleLocalExcludeDayTimeInterval", "");

		set("ruleLocalIgnore2G", true);
		assertArrayEquals(new long[] { 1000, 600 }, bill()); // HSPA is 3G
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertArrayEquals(new long[] { 0, 0 }, bill());
		set("ruleLocalIgnore2G", false);

		set("ruleLocalIgnore4G", true);
		assertArrayEquals(new long[] { 1000, 600 }, bill());
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertArrayEquals(new long[] { 0, 0 }, bill());
		set("ruleLocalIgnore4G", false);

		// Packages of 1 KB, rx and tx rounded up apart, at midnight: plan 4000/1800 -> 4096/2048.
		set("ruleLocalCountInPackages", true);
		set("ruleLocalPackageSize", 1);
		set("ruleLocalRoundupTotal", false);
		assertArrayEquals(new long[] { 4096 - 4000, 2048 - 1800 }, bill(MonitorEvent.LOCAL_MIDNIGHT, 0, 0));
	}

	@Test
	public void localPackagesAreBilledWhenALocalConnectionEndsOnly() throws Exception {
		set("ruleLocalCountInPackages", true);
		set("ruleLocalPackageSize", 1);
		set("ruleLocalRoundupTotal", false);
		assertArrayEquals(new long[] { 1000, 600 }, bill(MonitorEvent.CONNECTION, 1000, 600));

		// The end of a roaming connection leaves the local plan alone; the end of a local one
		// rounds it up to 1 KB packages: 1000/600 -> 1024/1024.
		assertArrayEquals(new long[] { 0, 0 }, update(MonitorEvent.DISCONNECTION, 0, 0,
				ConnectionState.NOT_CONNECTED, ConnectionState.CONNECTED_ROAMING));
		assertArrayEquals(new long[] { 24, 424 }, update(MonitorEvent.DISCONNECTION, 0, 0,
				ConnectionState.NOT_CONNECTED, ConnectionState.CONNECTED_LOCAL));
	}

	@Test
	public void aRoundedUpTotalIsSplitOverRxAndTxInFull() throws Exception {
		assertArrayEquals(new long[] { 1000, 601 }, bill(MonitorEvent.REFRESH, 1000, 601));

		// Packages of 1 KB, rx+tx rounded up as one total at midnight: 1601 -> 2048, rx 1279, tx 769.
		set("ruleLocalCountInPackages", true);
		set("ruleLocalPackageSize", 1);
		set("ruleLocalRoundupTotal", true);
		assertArrayEquals(new long[] { 279, 168 }, bill(MonitorEvent.LOCAL_MIDNIGHT, 0, 0));
	}
}

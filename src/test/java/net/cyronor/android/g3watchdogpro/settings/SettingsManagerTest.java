/*
 * Tests of the settings model, where each value is stored under a SIM's IMSI in the settings
 * store. Values are seeded with put and the current SIM is picked through settingsFor. The getters
 * are then checked for the current SIM, and for another SIM through the ...At methods. Other tests
 * check that moving stored rows to a new IMSI and calling onSimCardChanged carries the old SIM's
 * values over, and that an imported line keeps a quoted value that contains commas.
 */
package net.cyronor.android.g3watchdogpro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings model: values per SIM (IMSI), SIM change, restore of a backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	/**
	 * Two IMSIs differing only in their last digit; package access lets SettingsActivityTest use
	 * them.
	 */
	static final long SIM_A = 208150000000001L;
	static final long SIM_B = 208150000000002L;

	private Application app;
	private SettingsDao store;

	/** Makes SIM_A (or another IMSI) the current SIM through the forced-IMSI setting. */
	static SettingsManager settingsFor(SettingsDao store, Application app, long imsi) {
		// Stores the forced IMSI under key -2 rather than under a SIM, then takes the settings
		// instance that resolves it as current.
		store.put(-2L, "forcedImsi", imsi);
		return SettingsManager.getInstance(app);
	}

	@Before
	public void setUp() throws Exception {
		app = EngineTestSupport.freshApp();
		store = SettingsDao.getInstance(app);
	}

	@Test
	public void settingsAreKeptPerSim() {
		store.put(SIM_A, "quota", 2000L);
		// Period types are stored as the type minus one and read back as the type.
		store.put(SIM_A, "quotaPeriodType", QuotaPeriodType.TWO - 1);
		store.put(SIM_A, "localPlanTZ", "Europe/Paris");
		store.put(SIM_B, "quota", 5000L);
		store.put(SIM_B, "quotaPeriodType", QuotaPeriodType.ONE - 1);
		store.put(SIM_B, "quotaPeriodValue", 3);
		store.put(SIM_B, "localPlanTZ", "Asia/Tokyo");
		store.put(SIM_B, "roamingPlanTZ", "Asia/Kolkata");
		store.put(SIM_B, "roamingPlanCurrentStartTime", 1000000L);
		SettingsManager settings = settingsFor(store, app, SIM_A);

		assertEquals(SIM_A, settings.imsi);
		assertEquals(2000L, settings.getQuota());
		assertEquals(QuotaPeriodType.TWO, settings.getQuotaPeriodType());
		assertEquals(5000L, settings.getQuotaAt(SIM_B));
		assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), settings.getPlanTimeZoneAt(SIM_B));
		// A SIM without roaming plan follows its own local plan, not the current SIM's.
		assertEquals(QuotaPeriodType.ONE, settings.getRoamingPlanPeriodTypeAt(SIM_B));
		// SIM_B's roaming period type and value come from its local settings, while its roaming
		// start calendar uses its own roaming time zone.
		assertEquals(3, settings.getRoamingPlanPeriodValueAt(SIM_B));
		assertEquals("Asia/Kolkata", settings.getRoamingStartCalendarAt(SIM_B).getTimeZone().getID());
	}

	@Test
	public void simChangeReassignsTheSettings() {
		store.put(SIM_A, "quota", 2000L);
		store.put(SIM_B, "quota", 9000L);
		SettingsManager settings = settingsFor(store, app, SIM_A);

		// updateImsi moves SIM_A's rows onto SIM_B, replacing SIM_B's 9000. The forced IMSI is
		// switched before onSimCardChanged so that the model reloads as SIM_B and reads the moved
		// 2000.
		assertTrue(store.updateImsi(SIM_A, SIM_B).success);
		store.put(-2L, "forcedImsi", SIM_B);
		settings.onSimCardChanged();

		assertEquals(SIM_B, settings.imsi);
		assertEquals(2000L, settings.getQuota());
		// SIM_A keeps no quota after the move.
		assertNull(store.get(SIM_A, "quota"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent changed = sent.get(sent.size() - 1);
		assertEquals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED", changed.getAction());
		// The SIM change asks for the counting start to be set again.
		assertTrue(changed.getBooleanExtra("mustSetStartCountingDate", false));
	}

	@Test
	public void restoreKeepsValuesWithCommas() {
		// Each line is an IMSI, a quoted key and a quoted value; the commas inside 'com.a,com.b'
		// must not split the value.
		store.importSettings(Arrays.asList("208150000000001,'ruleLocalExcludeApps','com.a,com.b'",
				"-2,'theme','light'"));

		assertEquals("com.a,com.b", store.get(SIM_A, "ruleLocalExcludeApps"));
		assertEquals("light", store.get(-2L, "theme"));
	}
}

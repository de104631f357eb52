/*
 * Checks which IMSI getImsiToUse returns as the phone's subscriber id goes from none, to a number,
 * to a blank string. The forced IMSI and the cached preferences are cleared first, so only the
 * phone and the last SIM seen decide the result.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The SIM the usage is counted for: the SIM read, else the last SIM seen, else -1 (no SIM). */
@RunWith(RobolectricTestRunner.class)
public class SimCardHelper2Test {

	@Test
	public void withoutASimTheLastSimSeenIsUsedElseMinusOne() throws Exception {
		Application app = EngineTestSupport.freshApp();
		// Without this, the forced value set in the settings would be used instead of the phone's.
		SettingsDao.getInstance(app).remove(-2L, "forcedImsi");
		// Drops the preferences (last SIM seen) an earlier test left.
		ReflectionHelpers.setStaticField(TechParamsHelper.class, "prefs", null);
		// The subscriber id is read through the phone-state permission, so it is granted first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

		// With no SIM and no SIM seen yet, the result is -1.
		phone.setSubscriberId(null);
		assertEquals(-1L, SimCardHelper2.getImsiToUse(app, true, false));
		phone.setSubscriberId("208150000000002");
		assertEquals(208150000000002L, SimCardHelper2.getImsiToUse(app, true, false));
		// A blank id counts as no SIM, so the SIM remembered from the previous call is returned.
		phone.setSubscriberId(" ");
		assertEquals(208150000000002L, SimCardHelper2.getImsiToUse(app, true, false));
	}
}

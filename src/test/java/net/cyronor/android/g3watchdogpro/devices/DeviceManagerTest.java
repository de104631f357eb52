/*
 * Checks which device profile DeviceManager picks for a given Build.MODEL. Each case sets the
 * model through Robolectric's shadow and reads the simple class name of the singleton's device.
 * The singleton is cleared between cases and after the test, so each lookup starts from the model
 * just set.
 */
package net.cyronor.android.g3watchdogpro.devices;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The phone profile for Build.MODEL: exact name, then longest "*" prefix, then the default. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	@After
	public void forgetDevice() throws Exception {
		resetSingleton();
	}

	@Test
	public void exactNameWinsThenLongestPrefixThenDefault() throws Exception {
		String[][] cases = {
				{ "GT-I9305", "SamsungGalaxyS3Device" },          // exact, though "GT-*" matches too
				{ "GT-P7501X", "SamsungGalaxyTabP7500Device" },   // "GT-P750*" is longer than "GT-*"
				{ "HTC PH39100 X", "HtcVivid" },
				{ "Pixel 9", "DefaultDevice" } };
		for (String[] c : cases) {
			resetSingleton();
			ShadowBuild.setModel(c[0]);
			assertEquals(c[0], c[1], DeviceManager.getInstance().device.getClass().getSimpleName());
		}
	}

	/**
	 * Nulls the static instance by reflection, so the next getInstance call works from the current
	 * model instead of returning the manager built for an earlier one.
	 */
	private static void resetSingleton() throws Exception {
		Field instance = DeviceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}

package net.cyronor.android.g3watchdogpro.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no tethering service: the framework's getTetheredIfaces() waits a minute for it
 * on every call. Here nothing is tethered.
 */
@Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
public class ShadowTetheringManager {

	@Implementation
	protected String[] getTetheredIfaces() {
		return new String[0];
	}
}

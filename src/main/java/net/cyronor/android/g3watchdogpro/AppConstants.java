package net.cyronor.android.g3watchdogpro;

import android.os.Build;

import net.cyronor.android.g3watchdogpro.devices.Device2;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;

/**
 * Holds application-wide constants and settings.
 */
public final class AppConstants {
	/** Salt bytes; placeholder values to be replaced by the application's own. */
	public final static byte[] payload = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** The currently running device. */
	public final static Device2 device = DeviceManager.getInstance().device;

	/** The running sdk version. */
	public final static int sdkVersion = Build.VERSION.SDK_INT;
}

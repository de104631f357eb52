package net.cyronor.android.g3watchdogpro;

import android.os.Build;

import net.cyronor.android.g3watchdogpro.device.DeviceDescriptor;
import net.cyronor.android.g3watchdogpro.device.DeviceMgr;

/**
 * Holds application-wide constants and settings.
 */
public final class AppConstants {
	/** Salt bytes; placeholder values to be replaced by the application's own. */
	public final static byte[] payload = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** The currently running device settings. */
	public final static DeviceDescriptor settings = DeviceMgr.getInstance().getCurrentDevice();

	/** The running sdk version. */
	public final static int sdkVersion = Build.VERSION.SDK_INT;
}

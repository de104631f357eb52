package net.cyronor.android.g3watchdogpro.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;

/**
 * Utility methods to deal with the SD card.
 */
public final class SdCardHelper2 {

	private static final String TRACE_ID = "3gwp.SdCardHelper";

	/**
	 * Returns the app backup directory, creating it if necessary.
	 */
	public static File getBackupDir(Context ctx) {
		File appDir = getAppDir(ctx);
		File backupDir = new File(appDir, "backup");
		// mkdir creates only one level, so the parent app directory must exist first, which the
		// call to getAppDir ensures.
		if (!backupDir.exists() && !backupDir.mkdir()) {
			throw new LoggedException(TRACE_ID, ctx
					.getString(R.string.cannotCreateBackupDir));
		}
		return backupDir;
	}

	/**
	 * Returns the app directory on the SD card, creating it if necessary.
	 */
	public static File getAppDir(Context ctx) {
		File sd = Environment.getExternalStorageDirectory();
		// Fails before any directory is created when external storage is not writable.
		if (!sd.canWrite())
			throw new LoggedException(TRACE_ID, ctx
					.getString(R.string.cannotWriteToSdCard), new Object[0]);
		File appDir = new File(sd, "3gwatchdog");
		if (!appDir.exists() && !appDir.mkdir()) {
			throw new LoggedException(TRACE_ID, ctx
					.getString(R.string.cannotCreateBackupDir), new Object[0]);
		}
		return appDir;
	}
}

package net.cyronor.android.g3watchdogpro.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;

public final class BackupStorage
{
    private static final String TAG = "3gwp.SdCardHelper";

    /**
     * Returns the folder into which backups should be stored.
     * @throws AppException if the target backup directory doesn't exist and
     *         cannot be created
     */
    public static File getBackupDir(Context context)
    {
        File backupDir = new File(getSdCardDir(context), "backup");
        // mkdir creates only the last path element. The parent already exists here, because
        // getSdCardDir throws instead of returning a missing folder.
        if (!backupDir.exists() && (!backupDir.mkdir()))
        {
            throw new AppException(TAG, context.getString(R.string.cannotCreateBackupDir));
        }
        return backupDir;
    }

    /**
     * Returns the <code>3gwatchdog</code> folder on external storage.
     * @throws AppException if external storage isn't writable, or if the
     *         requested directory doesn't exist and cannot be created
     */
    public static File getSdCardDir(Context context)
    {
        File sdCardDir = Environment.getExternalStorageDirectory();
        // This runs before the subfolder is created. An unwritable card then reports the specific
        // write error instead of the generic directory-creation one.
        if (!sdCardDir.canWrite())
        {
            throw new AppException(TAG, context.getString(R.string.cannotWriteToSdCard));
        }
        File target = new File(sdCardDir, "3gwatchdog");
        if (!target.exists() && (!target.mkdir()))
        {
            throw new AppException(TAG, context.getString(R.string.cannotCreateBackupDir));
        }
        return target;
    }

}

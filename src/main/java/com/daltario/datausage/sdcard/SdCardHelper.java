/*
 * Finds an app folder on external storage, with backup and csv subfolders inside it, and creates
 * each folder when it is missing.
 */
package com.daltario.datausage.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SdCardHelper {

    private static final String TAG = "3gwp.SdCardHelper";

    public static final String G3DOG_DIR = "libDataUsage";
    public static final String BACKUP_DIR = "backup";
    public static final String CSV_DIR = "csv";

    public static File getBackupDir(Context context) {
        // get3GWatchdogDir runs first, so the parent exists, since mkdir creates only one level.
        // Its boolean result is ignored, so the returned File may still not exist.
        File dir = new File(get3GWatchdogDir(context), BACKUP_DIR);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public static File getCsvDir(Context context) {
        File dir = new File(get3GWatchdogDir(context), CSV_DIR);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public static File get3GWatchdogDir(Context context) {
        File dir = new File(getRootDir(context, true), G3DOG_DIR);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public static File getRootDir(Context context, boolean checkWritable) {
        // Always returns the shared external storage root; checkWritable does not change the
        // returned value.
        File dir = Environment.getExternalStorageDirectory();
        // the result of the writability check is not used
        if (checkWritable)
            dir.canWrite();
        return dir;
    }
}

package net.cyronor.android.g3watchdogpro.db;

import java.io.File;
import java.util.Comparator;

final class BackupFileComparator implements Comparator {
    
    final DbBackupManager owner;
    
    BackupFileComparator(DbBackupManager owner) {
        this.owner = owner;
    }

    /*
     * Sort files by name descending, i.e. most recent files first,
     * since the file names contain the backup date.
     */
    public final int compare(Object obj, Object obj1) {
        File f1 = (File)obj;
        File f2 = (File)obj1;
        return f2.getName().compareTo(f1.getName());
    }

}

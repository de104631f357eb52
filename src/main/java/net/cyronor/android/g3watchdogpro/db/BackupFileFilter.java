/*
 * Accepts only names of the form db-yyyyMMdd-HHmmss.bak, optionally followed by .zip, which is the
 * pattern that DbBackupManager.createBackupFile produces.
 */
package net.cyronor.android.g3watchdogpro.db;

import java.io.File;
import java.io.FileFilter;

final class BackupFileFilter implements FileFilter {
    
    final DbBackupManager owner;
    
    @Override
    public final boolean accept(File file) {
        return file.getName().matches("db\\-\\d{8}\\-\\d{2}\\d{2}\\d{2}\\.bak(\\.zip)?");
    }
    
    BackupFileFilter(DbBackupManager owner) {
        this.owner = owner;
    }
}

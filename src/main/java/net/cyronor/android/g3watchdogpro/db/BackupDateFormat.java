/*
 * Gives each thread its own US-locale yyyyMMdd-HHmmss formatter, because a SimpleDateFormat
 * instance must not be shared across threads.
 */
package net.cyronor.android.g3watchdogpro.db;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class BackupDateFormat extends ThreadLocal {
    
    protected final Object initialValue() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    }

}

/*
 * Gives each thread its own 24-hour "HH:mm" SimpleDateFormat, created on first get, because
 * SimpleDateFormat is not safe to share; 2:05 pm formats as 14:05.
 */
package net.cyronor.android.g3watchdogpro.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Per-thread "HH:mm" date format. */
final class HourMinuteFormat extends ThreadLocal<DateFormat> {
    public HourMinuteFormat() {
    }

    @Override
    protected DateFormat initialValue() {
        return new SimpleDateFormat("HH:mm", Locale.US);
    }
}

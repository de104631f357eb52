package net.cyronor.android.g3watchdogpro.settings;

import java.util.Calendar;

/**
 * Receives the date/time picked in the date/time dialog.
 */
public interface DateSelectedListener {
  /**
   * Called with a calendar in the dialog's time zone, with seconds and milliseconds set to zero.
   */
  void onDateSet(Calendar date);
}

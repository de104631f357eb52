/*
 * Handles the dialog's confirm button. It reads the picker's fields and builds a calendar in the
 * dialog's time zone, hands the calendar to the shared static listener and then closes the dialog.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.app.Dialog;
import android.view.View;

import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.util.Calendar;
import java.util.TimeZone;

final class SetDateTimeClickListener implements View.OnClickListener {

  SetDateTimeClickListener(DateTimeDialogFragment dialogFragment,
        DateTimePicker dateTimePicker, boolean showTime,
        TimeZone timeZone, Dialog dateTimeDialog) {
      this.dialogFragment = dialogFragment;
      this.picker = dateTimePicker;
      this.showTime = showTime;
      this.timeZone = timeZone;
      this.dialog = dateTimeDialog;
    }

  @Override
    public final void onClick(View v) {
      picker.clearFocus();
      // The picker's no-argument a() is called only when the showTime flag given to the
      // constructor is false.
      if (!showTime) {
        picker.a();
      }
      // Each field is read with a Calendar field constant, so the month comes back in Calendar's
      // zero-based form that cal.set expects below.
      int year = picker.a(Calendar.YEAR);
      int month = picker.a(Calendar.MONTH);
      int day = picker.a(Calendar.DAY_OF_MONTH);
      int hour = picker.a(Calendar.HOUR_OF_DAY);
      int minute = picker.a(Calendar.MINUTE);

      // The calendar is built in the zone given to the dialog and not the device zone, so the
      // numbers read from the picker are taken as local time in that zone.
      Calendar cal = Calendar.getInstance(timeZone);
      cal.set(year, month, day, hour, minute, 0);
      // Seconds and milliseconds are zeroed, so picking 14:30 gives exactly 14:30:00.000.
      cal.set(Calendar.MILLISECOND, 0);

      // The listener is told before the dialog closes. A null static listener would throw here and
      // leave the dialog open.
      DateTimeDialogFragment.listener.onDateSet(cal);
      dialog.dismiss();
    }

  final DateTimeDialogFragment dialogFragment;
  final DateTimePicker picker;
  final boolean showTime;
  final TimeZone timeZone;
  final Dialog dialog;
  }

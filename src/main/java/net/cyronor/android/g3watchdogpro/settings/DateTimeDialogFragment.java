/*
 * Builds the date/time picker dialog and wires its three buttons to listener classes that share
 * the dialog, picker and starting calendar. newInstance puts the start instant, the showTime flag
 * and the zone ID into the fragment arguments, and onCreateDialog rebuilds the calendar from them.
 * The result listener sits in a static field, so every instance shares it and the most recent
 * newInstance call decides who receives onDateSet. SetDateTimeClickListener reads that field when
 * the user confirms.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

public final class DateTimeDialogFragment extends DialogFragment {

  public static DateTimeDialogFragment newInstance(Calendar cal, boolean showTime,
                                                   DateSelectedListener listener) {
    DateTimeDialogFragment f = new DateTimeDialogFragment();
    Bundle args = new Bundle();
    // The instant and the zone ID are stored separately because a Bundle cannot hold a Calendar,
    // and the zone has to survive so the calendar can be rebuilt in the same zone.
    args.putLong("dateMs", cal.getTimeInMillis());
    args.putBoolean("showTime", showTime);
    args.putString("timeZoneId", cal.getTimeZone().getID());
    // Overwrites any earlier listener, even one still needed by a dialog that is open.
    DateTimeDialogFragment.listener = listener;
    f.setArguments(args);
    return f;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    long dateMillis = args.getLong("dateMs");
    boolean showTime = args.getBoolean("showTime");
    TimeZone timeZone = TimeZone.getTimeZone(args.getString("timeZoneId"));
    Calendar cal = null;
    // A stored value of exactly 0 ms counts as "no date", so a calendar set to the epoch instant
    // opens at the current time.
    if (dateMillis != 0) {
      cal = AppUtils.getCalendarFromMillis(dateMillis, timeZone);
    }
    else {
      // Input timeMillis is zero, use current date/time
      cal = Calendar.getInstance(timeZone);
    }

    Activity activity = getActivity();
    Dialog dateTimeDialog = new Dialog(activity);
    LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
    RelativeLayout dateTimeDialogView = (RelativeLayout) inflater
        .inflate(R.layout.date_time_dialog, null);
    // The feature request comes before setContentView, since Android ignores window features asked
    // for after content has been set.
    dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dateTimeDialog.setContentView(dateTimeDialogView);

    final DateTimePicker dateTimePicker = (DateTimePicker) dateTimeDialog
        .findViewById(R.id.DateTimePicker);
    // a(showTime) is called on the picker before a(cal), which is the last step before the dialog
    // is returned.
    dateTimePicker.a(showTime);
    // The 24-hour flag is read once here and used both for the picker view and for the confirm
    // listener.
    final boolean is24h = AppUtils.is24HourFormat();

    final Button setDateTime = (Button) dateTimeDialog
        .findViewById(R.id.SetDateTime);
    setDateTime.setOnClickListener(
        new SetDateTimeClickListener(this, dateTimePicker, is24h, timeZone, dateTimeDialog));

    final Button cancelDialog = (Button) dateTimeDialog
        .findViewById(R.id.CancelDialog);
    cancelDialog.setOnClickListener(new CancelDialogClickListener(this, dateTimeDialog));

    final Button resetDateTime = (Button) dateTimeDialog
        .findViewById(R.id.ResetDateTime);
    // The reset button gets the starting calendar built above, not the current time.
    resetDateTime.setOnClickListener(
        new ResetDateTimeClickListener(this, dateTimePicker, cal));

    dateTimePicker.setIs24HourView(is24h);
    dateTimePicker.a(cal);
    return dateTimeDialog;
  }

  /**
   * Static and shared across all fragments; it is set only by newInstance.
   */
  static DateSelectedListener listener;
}

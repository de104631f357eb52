package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.util.Calendar;

/**
 * Puts the picker back to the calendar the dialog opened with, so the user can undo edits made
 * before confirming.
 */
final class ResetDateTimeClickListener implements View.OnClickListener {

  ResetDateTimeClickListener(DateTimeDialogFragment dialogFragment,
      DateTimePicker dateTimePicker, Calendar cal) {
    this.dialogFragment = dialogFragment;
    this.picker = dateTimePicker;
    this.calendar = cal;
  }

  @Override
  public final void onClick(View v) {
      // Uses the same a(Calendar) call that onCreateDialog makes last, so the picker returns to
      // its starting state.
      picker.a(calendar);
  }

  final DateTimeDialogFragment dialogFragment;
  final DateTimePicker picker;
  final Calendar calendar;
}

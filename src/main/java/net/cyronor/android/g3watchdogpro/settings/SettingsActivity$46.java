/*
 * Reacts to edits in a field on the settings screen by working out how many days are left until
 * the plan period starts. It then writes that count into the days field and the selected date onto
 * a button.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;

import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class SettingsActivity$46 implements TextWatcher {
  SettingsActivity$46(SettingsActivity settingsactivity, LinearLayout linearlayout, Button button) {
    activity = settingsactivity;
    layout = linearlayout;
    this.button = button;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
  }

  @Override
  public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
  }

  @Override
  public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    // access$6300 checks the new text against the layout; its result also becomes the next call's
    // suppressWatch value.
    boolean flag = SettingsActivity.access$6300(activity, layout, charsequence.toString());
    // The recompute runs only when the check passes now but did not pass on the previous change.
    // Several passing edits in a row therefore recompute once, on the first of them.
    if (flag && !activity.suppressWatch) {
      activity.selectedDate = Util2.getCalendarAt(activity.startTime, activity.planCalendar.getTimeZone());
      button.setText(Util2.formatMediumDate(activity.selectedDate));
      // The spinner's item id is used as an ordinal of QuotaPeriodType, so the ids must stay
      // within the enum's range.
      net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType quotaperiodtype = net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType.values()[(int) activity.periodSpinner.getSelectedItemId()];
      long l;
      int startDay;
      // Field 5 is Calendar.DAY_OF_MONTH, so only monthly plans pass the anchor day; other period
      // types pass 0.
      if (quotaperiodtype == net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType.MONTHLY)
        startDay = activity.planCalendar.get(5);
      else
        startDay = 0;
      l = NetMonitorService.getPlanStart(activity.planCalendar, quotaperiodtype, activity.periodValue, startDay).getTimeInMillis() - activity.selectedDate.getTimeInMillis();
      int days;
      // 0x5265c00 = milliseconds per day
      if (l > 0L)
        days = (int) Math.ceil((double) l / (double) 0x5265c00);
      else
        days = 30;
      activity.daysField.setText(Integer.toString(days));
    }
    activity.suppressWatch = flag;
  }

  final SettingsActivity activity;
  final LinearLayout layout;
  final Button button;
}

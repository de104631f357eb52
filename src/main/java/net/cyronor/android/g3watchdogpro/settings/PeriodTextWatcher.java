/*
 * Watches the period input. Each change is checked with SettingsActivity.validatePeriodInput; on a
 * switch from invalid to valid, the end date is rebuilt and shown, and the days field is filled
 * with the whole days from the end date to the plan start. The validity is saved after the check,
 * so the next call compares against the old state.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;

import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class PeriodTextWatcher
    implements TextWatcher {
    final SettingsActivity activity;
    final LinearLayout inputLayout;
    final Button endDateButton;

    PeriodTextWatcher(SettingsActivity settingsActivity, LinearLayout layout, Button button) {
        activity = settingsActivity;
        inputLayout = layout;
        endDateButton = button;
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        boolean valid = SettingsActivity.validatePeriodInput(activity, inputLayout, text.toString());
        // On becoming valid, recompute the end date and the number of days until the plan start
        if(valid && !activity.periodInputValid) {
            // The end date is rebuilt from activity.endDateMillis in the start date's time zone.
            activity.endDate = AppUtils.getCalendarFromMillis(activity.endDateMillis, activity.startDate.getTimeZone());
            endDateButton.setText(AppUtils.formatLongDate(activity.endDate));
            // The spinner's selected item id indexes ResetPeriod.values(), so the spinner entries
            // must follow that enum's order.
            ResetPeriod period = ResetPeriod.values()[(int)activity.periodSpinner.getSelectedItemId()];
            int dayOfMonth;
            long remainingMillis;
            int days;
            // Field 5 is Calendar.DAY_OF_MONTH; only a monthly period passes it to getPlanStart,
            // and other periods pass 0.
            if(period == ResetPeriod.MONTH)
                dayOfMonth = activity.startDate.get(5);
            else
                dayOfMonth = 0;
            remainingMillis = NetMonitorService.getPlanStart(activity.startDate, period, activity.periodLength, dayOfMonth).getTimeInMillis() - activity.endDate.getTimeInMillis();
            // Ceil counts a partial unit as whole, so a gap of 1.5 times the divisor gives 2; a
            // plan start at or before the end date gives 30.
            if(remainingMillis > 0L)
                days = (int)Math.ceil((double)remainingMillis / (double)0x5265c00L);
            else
                days = 30;
            activity.daysField.setText(Integer.toString(days));
        }
        activity.periodInputValid = valid;
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void afterTextChanged(Editable editable) {
    }
}

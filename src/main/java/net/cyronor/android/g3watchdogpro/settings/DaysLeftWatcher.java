/*
 * Recomputes the days-left value when the watched text becomes valid. It resets the selected date
 * to the plan start, parsed in the plan's time zone, and shows it on the button. It then writes
 * into daysLeftField the whole days from that date to the next reset date.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;

import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

import java.util.Calendar;

/**
 * Text watcher that, once the input becomes valid, resets the selected date,
 * updates the date button label and recomputes the number of days left.
 */
final class DaysLeftWatcher implements TextWatcher {

	DaysLeftWatcher(SettingsActivity activity, LinearLayout layout, Button button) {
		this.activity = activity;
		this.layout = layout;
		this.button = button;
	}

	public final void afterTextChanged(Editable s) {
	}

	public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean isInputOK = SettingsActivity.validateDaysLeft(activity, layout, s.toString());
		// The last line sets dateUpdating to each edit's validity, so only the first valid edit
		// after an invalid one recomputes.
		if (isInputOK && !activity.dateUpdating) {
			activity.selectedDate = AppUtils.parseIsoMillis(activity.planStartIso, activity.planCalendar.getTimeZone());
			button.setText(AppUtils.formatLongDate(activity.selectedDate));
			// The spinner item id indexes ResetPeriod.values(), so the spinner entries must follow
			// the enum order.
			ResetPeriod period = ResetPeriod.values()[(int) activity.resetPeriodSpinner.getSelectedItemId()];
			final int monthReset = (period == ResetPeriod.MONTH) ? activity.planCalendar.get(Calendar.DAY_OF_MONTH) : 0;
			Calendar nextReset = NetMonitorService.getNextResetDate(activity.planCalendar, period, activity.resetDay, monthReset);
			long dt = nextReset.getTimeInMillis() - activity.selectedDate.getTimeInMillis();
			int daysLeft;
			if (dt > 0) {
				// Partial days round up, e.g. 36 hours gives ceil(1.5) = 2.
				daysLeft = (int) Math.ceil(dt / (double) (24 * 60 * 60 * 1000));
			} else {
				// When the next reset is not after the selected date, the field falls back to 30.
				daysLeft = 30;
			}
			activity.daysLeftField.setText(Integer.toString(daysLeft));
		}
		activity.dateUpdating = isInputOK;
	}

	final LinearLayout layout;

	final SettingsActivity activity;

	final Button button;
}

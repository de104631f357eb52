/*
 * Stores the picked calendar as the activity's start date, then shows it on the start date button
 * through SettingsActivity.formatDate; the assignment sits inside the argument.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.Calendar;

final class StartDatePickedListener
    implements DateSelectedListener {
    final StartDateClickListener clickListener;

    StartDatePickedListener(StartDateClickListener startDateClickListener) {
        super();
        clickListener = startDateClickListener;
    }

    public final void onDateSet(Calendar calendar) {
        clickListener.startDateButton.setText(SettingsActivity.formatDate(clickListener.activity.startDate = calendar));
    }
}

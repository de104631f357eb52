/*
 * Receives the picked calendar, stores it as the activity's end date and shows it on the end date
 * button through AppUtils.formatLongDate; the assignment happens inside the call argument.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class EndDatePickedListener
    implements DateSelectedListener {
    final EndDateClickListener clickListener;

    EndDatePickedListener(EndDateClickListener endDateClickListener) {
        super();
        clickListener = endDateClickListener;
    }

    public final void onDateSet(Calendar calendar) {
        clickListener.endDateButton.setText(AppUtils.formatLongDate(clickListener.activity.endDate = calendar));
    }
}

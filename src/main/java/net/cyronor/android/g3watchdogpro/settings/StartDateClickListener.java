/*
 * Click handler that opens the activity's date picker on the current start date, with true as
 * second argument, and routes the result to a StartDatePickedListener.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class StartDateClickListener
    implements android.view.View.OnClickListener {
    final SettingsActivity activity;
    final Button startDateButton;

    StartDateClickListener(SettingsActivity settingsActivity, Button button) {
        activity = settingsActivity;
        startDateButton = button;
    }

    public final void onClick(View view) {
        activity.showDatePicker(activity.startDate, true, new StartDatePickedListener(this));
    }
}

/*
 * Click handler that opens the activity's date picker seeded with the current end date and passes
 * the result to an EndDatePickedListener bound to this listener's button.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.Button;

final class EndDateClickListener
    implements android.view.View.OnClickListener {
    final SettingsActivity activity;
    final Button endDateButton;

    EndDateClickListener(SettingsActivity settingsActivity, Button button) {
        activity = settingsActivity;
        endDateButton = button;
    }

    public final void onClick(View view) {
        activity.pickDate(activity.endDate, new EndDatePickedListener(this));
    }
}

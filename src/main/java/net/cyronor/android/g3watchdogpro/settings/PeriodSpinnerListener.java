/*
 * Spinner listener that stores the selected reset period index and refreshes the date button text
 * from the current start date through SettingsActivity.formatDate.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

final class PeriodSpinnerListener
    implements android.widget.AdapterView.OnItemSelectedListener {
    final SettingsActivity activity;
    final Button dateButton;

    PeriodSpinnerListener(SettingsActivity settingsActivity, Button button) {
        activity = settingsActivity;
        dateButton = button;
    }

    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Only a changed id triggers the update; the id doubles as the index, and a cleared
        // selection does nothing.
        if(id != activity.periodIndex) {
            activity.periodIndex = (int)id;
            dateButton.setText(SettingsActivity.formatDate(activity.startDate));
        }
    }

    public final void onNothingSelected(AdapterView parent) {
    }
}

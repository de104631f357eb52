/*
 * Spinner listener that keeps the activity's third unit index and the matching unit size from
 * UsageReportsActivity.getUnitSize in step with the selection.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class ThirdSpinnerListener
    implements android.widget.AdapterView.OnItemSelectedListener {
    final SettingsActivity activity;

    ThirdSpinnerListener(SettingsActivity settingsActivity) {
        super();
        activity = settingsActivity;
    }

    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The item id serves as the index; reselecting the same id skips the lookup, and
        // onNothingSelected leaves both fields unchanged.
        if(id != activity.thirdUnitIndex) {
            activity.thirdUnitIndex = (int)id;
            activity.thirdUnitSize = UsageReportsActivity.getUnitSize(activity.thirdUnitIndex);
        }
    }

    public final void onNothingSelected(AdapterView parent) {
    }
}

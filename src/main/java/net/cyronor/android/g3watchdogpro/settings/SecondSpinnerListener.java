package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

final class SecondSpinnerListener
    implements android.widget.AdapterView.OnItemSelectedListener {
    final SettingsActivity activity;

    SecondSpinnerListener(SettingsActivity settingsActivity) {
        super();
        activity = settingsActivity;
    }

    /**
     * The item id is used as the unit index. The unit size is recomputed only when the selection
     * actually changes.
     */
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if(id != activity.secondUnitIndex) {
            activity.secondUnitIndex = (int)id;
            activity.secondUnitSize = UsageReportsActivity.getUnitSize(activity.secondUnitIndex);
        }
    }

    public final void onNothingSelected(AdapterView parent) {
    }
}

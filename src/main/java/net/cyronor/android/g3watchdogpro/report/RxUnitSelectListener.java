/*
 * Spinner handler that stores the chosen receive unit's index and size in the activity, where
 * SetCountersListener multiplies typed rx amounts by that size.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.AdapterView;

final class RxUnitSelectListener implements AdapterView.OnItemSelectedListener {
    RxUnitSelectListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // The item id, not the position, is used as the unit index, and the size is recomputed
        // only when the index changes.
        if (id != activity.rxUnitIndex) {
            activity.rxUnitIndex = (int) id;
            activity.rxUnitSize = UsageReportsActivity.getUnitSize(activity.rxUnitIndex);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private final UsageReportsActivity activity;
}

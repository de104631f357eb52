/*
 * Spinner handler that stores the chosen send unit's index and size in the activity, where
 * SetCountersListener multiplies typed tx amounts by that size.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.AdapterView;

final class TxUnitSelectListener implements AdapterView.OnItemSelectedListener {
    TxUnitSelectListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // The item id, not the position, is used as the unit index, and the size is recomputed
        // only when the index changes.
        if (id != activity.txUnitIndex) {
            activity.txUnitIndex = (int) id;
            activity.txUnitSize = UsageReportsActivity.getUnitSize(activity.txUnitIndex);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private final UsageReportsActivity activity;
}

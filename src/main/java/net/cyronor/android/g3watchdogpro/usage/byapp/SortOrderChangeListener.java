/*
 * Reacts to a choice in the sort-order radio group of a dialog. It maps the checked button to a
 * SortOrder and picks the display mode that order needs. If the order differs from the activity's
 * current one, it stores any mode change, applies the new order and refreshes every period's
 * group. The dialog is then dismissed.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class SortOrderChangeListener implements RadioGroup.OnCheckedChangeListener {

    final UsageByAppActivity activity;
    final RadioButton usageRadio, deltaRadio, changeRadio;
    final AlertDialog dialog;

    SortOrderChangeListener(UsageByAppActivity activity,
        RadioButton usageRadio, RadioButton deltaRadio,
        RadioButton changeRadio, AlertDialog dialog)
    {
        this.activity = activity;
        this.usageRadio = usageRadio;
        this.deltaRadio = deltaRadio;
        this.changeRadio = changeRadio;
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Name ascending is the fallback when none of the three radios is checked.
        SortOrder order = SortOrder.BY_NAME_ASC;
        DisplayMode mode = activity.displayMode;    // current by default

        if (usageRadio.isChecked())
        {
            order = SortOrder.BY_USAGE_DESC;
        }
        else if (deltaRadio.isChecked())
        {
            order = SortOrder.BY_DELTA_USAGE_DESC;
            // Delta and change-counter sorts also switch the display mode to the matching one;
            // usage sort keeps the current mode.
            mode = DisplayMode.DELTA_AND_TOTAL;
        }
        else if (changeRadio.isChecked())
        {
            order = SortOrder.BY_CHANGE_CTR_DESC;
            mode = DisplayMode.CHANGE_CTR_AND_TOTAL;
        }
        // Update only on diff selections.
        if (order != activity.sortOrder)
        {
            // Header labels are rebuilt only when the mode changed; the new mode is written to the
            // activity field and to settings in one assignment.
            boolean updateHead = mode != activity.displayMode;
            if (updateHead)    // mode changed
                activity.settings.setUsageByAppDisplayMode(activity.displayMode = mode);
            UsageByAppActivity.changeSortOrder(activity, order);
            // Now we can do the update.
            for (Period p : Period.values())
            {
                if (updateHead)
                    activity.updateHeaderLabels(p, activity.displayMode);
                UsageByAppActivity.refreshGroup(activity, p, order, activity.hideZeroUsage);
            }
        }
        // The dialog closes even when the selection equals the current order and nothing was
        // refreshed.
        dialog.dismiss();       // dialog no longer needed
    }
}

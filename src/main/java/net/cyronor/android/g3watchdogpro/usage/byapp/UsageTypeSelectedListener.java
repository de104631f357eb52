/*
 * Maps a spinner selection to a network type. When it differs from the activity's current type, it
 * stores the new type and rebuilds the view of every tab.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class UsageTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    final UsageByAppActivity activity;

    UsageTypeSelectedListener(UsageByAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(
        AdapterView<?> parentView, View selectedItemView,
        int position, long id)
    {
        // Relies on the spinner's item order matching NetworkType.values(); position 0 selects the
        // first declared type.
        NetworkType tt = NetworkType.values()[position];
        if (tt != activity.usageType)
        {
            activity.usageType = tt;
            // Update usage for usage type in all tabs.
            for (String tab : UsageByAppActivity.tabTags)
                UsageByAppActivity.setupPeriodView(activity, tab);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}

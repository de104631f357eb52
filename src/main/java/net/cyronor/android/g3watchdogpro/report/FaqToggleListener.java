/*
 * Opens or closes an FAQ row on tap. It flips the item's expanded flag in the model and shows or
 * hides that row's content view directly.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

final class FaqToggleListener implements AdapterView.OnItemClickListener {
    FaqToggleListener(UsageReportsActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FaqItem selectedItem = (FaqItem) listView.getItemAtPosition(position);
        // Changing the model flag as well as the view keeps the state when FaqAdapter rebinds the
        // row, for example after the row scrolls away and back.
        selectedItem.expanded = !selectedItem.expanded;
        TextView myview = (TextView) view.findViewById(R.id.faqContent);
        myview.setVisibility(selectedItem.expanded ? View.VISIBLE : View.GONE);
    }

    private final UsageReportsActivity activity;
    private final ListView listView;
}

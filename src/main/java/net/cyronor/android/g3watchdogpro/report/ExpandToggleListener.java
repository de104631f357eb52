/*
 * Click handler that shows or hides a content view and swaps the toggle button's end icon between
 * collapse and expand to match.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.RadioButton;

import net.cyronor.android.g3watchdogpro.R;

final class ExpandToggleListener implements View.OnClickListener {
    ExpandToggleListener(UsageReportsActivity activity, View contentView,
                         RadioButton toggleButton) {
        this.activity = activity;
        this.contentView = contentView;
        this.toggleButton = toggleButton;
    }

    public void onClick(View view) {
        int visibility = 0;
        int icon = 0;

        // Only GONE counts as hidden, so a VISIBLE or INVISIBLE view is set to GONE. The icon goes
        // in the right drawable slot, and the zeros clear the other three slots.
        if (contentView.getVisibility() == View.GONE) {
            visibility = View.VISIBLE;
            icon = R.drawable.collapse_small_paddedleft;
        } else {
            visibility = View.GONE;
            icon = R.drawable.expand_small_paddedleft;
        }

        contentView.setVisibility(visibility);
        toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }

    private final UsageReportsActivity activity;
    private final View contentView;
    private final RadioButton toggleButton;
}

/*
 * Click handler that gives long-press haptic feedback on the clicked view and flips the detail
 * view between shown and removed from layout.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

final class ToggleVisibilityClickListener
    implements android.view.View.OnClickListener {
    final SettingsActivity activity;
    final TextView detailView;

    ToggleVisibilityClickListener(SettingsActivity settingsActivity, TextView textView) {
        activity = settingsActivity;
        detailView = textView;
    }

    public final void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        int visibility;
        // Only GONE becomes VISIBLE; a view that is VISIBLE or INVISIBLE becomes GONE.
        if(detailView.getVisibility() == View.GONE)
            visibility = View.VISIBLE;
        else
            visibility = View.GONE;
        detailView.setVisibility(visibility);
    }
}

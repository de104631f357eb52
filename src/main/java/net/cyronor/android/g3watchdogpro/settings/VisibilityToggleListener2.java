/*
 * Shows or hides a details text when its title view is clicked, with haptic feedback.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

final class VisibilityToggleListener2 implements View.OnClickListener {
  VisibilityToggleListener2(SettingsActivity activity, TextView detailsView) {
      this.activity = activity;
      this.detailsView = detailsView;
  }
  @Override
  public final void onClick(View titleView) {
    titleView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    // Only GONE counts as hidden. A view that is VISIBLE or INVISIBLE is set to GONE, and a GONE
    // view is set to VISIBLE.
    int newVis = detailsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
    detailsView.setVisibility(newVis);
  }

  final SettingsActivity activity;
  final TextView detailsView;
}

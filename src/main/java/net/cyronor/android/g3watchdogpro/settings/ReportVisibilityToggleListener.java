/*
 * Hides or shows four layout groups from a checkbox state. The first two follow this checkbox
 * alone, while the last two are hidden when either this checkbox or reportOptionCheck is checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class ReportVisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;
	final LinearLayout firstLayout, secondLayout, thirdLayout, fourthLayout;

	ReportVisibilityToggleListener(SettingsActivity settings, LinearLayout firstLayout,
			LinearLayout secondLayout, LinearLayout thirdLayout,
			LinearLayout fourthLayout) {
		this.settings = settings;
		this.firstLayout = firstLayout;
		this.secondLayout = secondLayout;
		this.thirdLayout = thirdLayout;
		this.fourthLayout = fourthLayout;
	}

	public final void onCheckedChanged(final CompoundButton abuttonView,
			final boolean aisChecked) {
		int visibility = View.VISIBLE;
		if (aisChecked) {
			visibility = View.GONE;
		}
		firstLayout.setVisibility(visibility);
		secondLayout.setVisibility(visibility);
		// reportOptionCheck is read at the moment of this change; for example, this box unchecked
		// with reportOptionCheck checked leaves the first two visible and the last two gone.
		boolean hidden = settings.reportOptionCheck.isChecked() || aisChecked;
		int visibility2 = View.VISIBLE;
		if (hidden) {
			visibility2 = View.GONE;
		}
		thirdLayout.setVisibility(visibility2);
		fourthLayout.setVisibility(visibility2);
	}
}

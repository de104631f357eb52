package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Check listener that toggles visibility of dependent options, and keeps the
 * box checked while any dependent option is still checked.
 */
final class DependentVisibilityCheckListener implements CompoundButton.OnCheckedChangeListener {

	DependentVisibilityCheckListener(SettingsActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// do not allow removal of dependent options if any is checked
		if (!isChecked && (activity.startZoneBox.isChecked() || activity.endZoneBox.isChecked() || activity.zoneBox3.isChecked())) {
			// Forcing the box back on calls this listener again with isChecked true, so the layout
			// stays visible.
			buttonView.setChecked(true);
		} else {
			// GONE rather than INVISIBLE, so the hidden options take no space.
			layout.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
		}
	}

	final LinearLayout layout;

	final SettingsActivity activity;
}

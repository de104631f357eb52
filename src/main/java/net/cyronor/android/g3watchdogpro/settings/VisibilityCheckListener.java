/*
 * Shows a layout while its checkbox is checked and sets it to GONE when unchecked; the settings
 * reference is stored but not read here.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class VisibilityCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;
	final LinearLayout layout;

	VisibilityCheckListener(SettingsActivity settings, LinearLayout layout) {
		this.settings = settings;
		this.layout = layout;
	}

	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}

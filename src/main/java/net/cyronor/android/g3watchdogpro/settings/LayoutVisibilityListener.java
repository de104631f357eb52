/*
 * Shows a layout while its checkbox is checked and sets it to GONE when unchecked, so the space it
 * used collapses rather than staying blank.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class LayoutVisibilityListener implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	LayoutVisibilityListener(final SettingsActivity activity, final LinearLayout layout) {
		this.activity = activity;
		this.layout =  layout;
	}

	final SettingsActivity activity;
	final LinearLayout layout;
}

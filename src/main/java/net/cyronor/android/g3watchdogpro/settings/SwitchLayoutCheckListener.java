/*
 * Ties a layout's visibility to a compound button. Checking shows the layout, and unchecking hides
 * it with GONE, so it takes no space in its parent.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Check listener that shows the layout when checked and hides it otherwise.
 */
final class SwitchLayoutCheckListener implements CompoundButton.OnCheckedChangeListener {

	SwitchLayoutCheckListener(SettingsActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// GONE rather than INVISIBLE lets the views around the layout close the gap.
		layout.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
	}

	final LinearLayout layout;

	final SettingsActivity activity;
}

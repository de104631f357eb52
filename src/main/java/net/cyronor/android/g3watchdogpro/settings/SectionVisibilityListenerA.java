/*
 * Shows its text view while its checkbox is checked and hides it otherwise; checking also unchecks
 * the bulk option box.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

final class SectionVisibilityListenerA implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			// Unchecking leaves the bulk option box as it is; only the text view changes.
			activity.bulkOptionCheckBox.setChecked(false);
		}
		textView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	SectionVisibilityListenerA(final SettingsActivity activity, final TextView textView) {
		this.activity = activity;
		this.textView =  textView;
	}

	final SettingsActivity activity;
	final TextView textView;
}

/*
 * Turns the label option on or off from a checkbox and sets the selected label to match.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.Spinner;

final class CheckedSpinnerListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;
	final Spinner labels;

	CheckedSpinnerListener(SettingsActivity settings, Spinner labels) {
		this.settings = settings;
		this.labels = labels;
	}

	public final void onCheckedChanged(final CompoundButton abuttonView,
			final boolean aisChecked) {
		settings.labelEnabled = aisChecked;
		// When checked, the spinner's current item becomes the label; unchecking clears the label
		// to an empty string.
		settings.selectedLabel = (aisChecked ? (String) labels.getSelectedItem() : "");
	}
}

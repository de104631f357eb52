/*
 * Keeps the settings screen's selected label id in step with a spinner, and refreshes a button's
 * text when that choice changes.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

final class ButtonLabelSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;
	final Button button;

	ButtonLabelSelectListener(SettingsActivity settings, Button button) {
		this.settings = settings;
		this.button = button;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// Reselecting the row already stored is ignored, so the label is rebuilt only on a real
		// change; the new text comes from labelSource, not from aid.
		if (aid != settings.selectedLabelId) {
			settings.selectedLabelId = (int) aid;
			button.setText(SettingsActivity.buildButtonLabel(settings.labelSource));
		}
	}

	public final void onNothingSelected(final AdapterView<?> aparent) {}
}

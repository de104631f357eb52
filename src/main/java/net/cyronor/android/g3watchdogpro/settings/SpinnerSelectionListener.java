/*
 * Stores the label chosen in a spinner as the settings screen's selected label.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;
	final Spinner labels;

	SpinnerSelectionListener(SettingsActivity settings, Spinner labels) {
		this.settings = settings;
		this.labels = labels;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// The item is read from the labels spinner given at construction, not from aparent, and
		// cast to String, so that spinner's items must be strings.
		settings.selectedLabel = ((String) labels.getSelectedItem());
	}

	public final void onNothingSelected(final AdapterView<?> aparent) {}
}

/*
 * Copies the row id of the chosen spinner item into the settings screen's field index.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

final class FieldIndexSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;

	FieldIndexSelectListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// Stored on every selection without a change check; the long id is narrowed to int.
		settings.fieldIndex = (int) aid;
	}

	public final void onNothingSelected(AdapterView<?> aparent) {}
}

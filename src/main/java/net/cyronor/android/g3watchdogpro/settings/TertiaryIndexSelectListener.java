/*
 * Copies the chosen spinner row id, narrowed to int, into the settings screen's tertiary index
 * each time an item is selected.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

final class TertiaryIndexSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;

	TertiaryIndexSelectListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public final void onItemSelected(final AdapterView<?> aparent,
			final View aview, final int aposition, final long aid) {
		settings.tertiaryIndex = (int) aid;
	}

	/**
	 * No selection leaves the previous tertiaryIndex untouched.
	 */
	public final void onNothingSelected(final AdapterView<?> adapterView) {
	}
}

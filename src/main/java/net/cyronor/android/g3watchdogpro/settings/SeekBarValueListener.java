/*
 * Copies a seek bar's raw progress into the settings screen's slider value and shows it through
 * formatSliderValue in a text view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.SeekBar;
import android.widget.TextView;

final class SeekBarValueListener implements SeekBar.OnSeekBarChangeListener {
	final SettingsActivity settings;
	final TextView text;

	SeekBarValueListener(SettingsActivity settings, TextView text) {
		this.settings = settings;
		this.text = text;
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {}

	public final void onStartTrackingTouch(SeekBar seekBar) {}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Unlike the day count, no offset is added, so position 0 stores 0; user and code changes
		// update it alike.
		settings.sliderValue = progress;
		text.setText(settings.formatSliderValue(settings.sliderValue));
	}
}

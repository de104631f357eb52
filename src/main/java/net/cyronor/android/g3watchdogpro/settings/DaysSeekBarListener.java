/*
 * Maps a seek bar's position to the settings screen's day count and shows it formatted in a text
 * view.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.SeekBar;
import android.widget.TextView;

final class DaysSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final SettingsActivity settings;
	final TextView text;

	DaysSeekBarListener(SettingsActivity settings, TextView text) {
		this.settings = settings;
		this.text = text;
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {}

	public final void onStartTrackingTouch(SeekBar seekBar) {}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress starts at zero, so position 0 gives 1 day and position 29 gives 30; fromUser is
		// ignored, so code-driven moves update it too.
		settings.dayCount = progress + 1;
		text.setText(settings.formatDayCount(settings.dayCount));
	}
}

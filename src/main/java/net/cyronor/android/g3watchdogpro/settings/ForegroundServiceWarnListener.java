/*
 * Shows an information message about the foreground service whenever its switch is turned on.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class ForegroundServiceWarnListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;

	ForegroundServiceWarnListener(SettingsActivity settings) {
		this.settings = settings;
	}

	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		// Only checking shows the message; unchecking is silent, and the switch change itself is
		// not undone here.
		if (isChecked) {
			AppUtils.showInfoById(settings, R.string.lForegroundServiceWarn);
		}
	}
}

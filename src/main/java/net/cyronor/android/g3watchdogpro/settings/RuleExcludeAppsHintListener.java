/*
 * Each click shows the exclude-apps hint dialog and flips the held checkbox.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CheckBox;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.Util2;

final class RuleExcludeAppsHintListener implements View.OnClickListener {

	public final void onClick(final View v) {
		Util2.showAlertDialog(activity, R.string.ruleExcludeAppsHint);
		// The toggle runs on every click, so the checkbox state alternates each time the hint is
		// shown.
		checkBox.toggle();
	}

	RuleExcludeAppsHintListener(final SettingsActivity activity, final CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	final SettingsActivity activity;
	final CheckBox checkBox;
}

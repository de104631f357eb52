package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CheckBox;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Listener for <code>excludeAppsCheck</code> clicks.
 * <p>
 * Displays information message instead of changing <code>CheckBox</code> state.
 */
final class ExcludeAppsClickListener implements View.OnClickListener {

	ExcludeAppsClickListener(SettingsActivity activity, CheckBox box) {
		this.activity = activity;
		this.box = box;
	}

	public final void onClick(View v) {
		// The hint is shown on every click. The checkbox never ends up changed by this listener.
		AppUtils.showAlertById(activity, R.string.ruleExcludeAppsHint, new Object[0]);
		// Undo the check change made by the click
		box.toggle();
	}

	final SettingsActivity activity;

	final CheckBox box;
}

/*
 * Rewrites the minimum-usage description each time an edit finishes, using the
 * enforceMinimumUsageDesc string filled with the number from minUsageField.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Listener for minUsageField changes. Updates the minimum usage description.
 */
final class MinimumUsageWatcher implements TextWatcher {

	MinimumUsageWatcher(SettingsActivity activity, TextView enforceMinimumUsageDescView) {
		this.activity = activity;
		this.view = enforceMinimumUsageDescView;
	}

	public final void afterTextChanged(Editable s) {
		try {
			// It parses activity.minUsageField itself, not the Editable argument. Empty or
			// non-numeric text, or a value beyond int range, throws here and leaves the previous
			// description unchanged.
			int minimumUsage = Integer.parseInt(activity.minUsageField.getText().toString());
			// The same value fills both format arguments of the string resource.
			view.setText(activity.getString(R.string.enforceMinimumUsageDesc, new Object[] { minimumUsage, minimumUsage }));
		} catch (NumberFormatException e) {
			// Ignore
		}
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	final TextView view;

	final SettingsActivity activity;
}

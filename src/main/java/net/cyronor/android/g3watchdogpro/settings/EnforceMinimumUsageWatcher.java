/*
 * Rewrites a description label after each edit of the minimum-usage input, formatting the entered
 * whole number of days into the label's string resource.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

final class EnforceMinimumUsageWatcher implements TextWatcher {

	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	public void afterTextChanged(final Editable s) {
		try {
			// Empty or non-numeric text throws NumberFormatException, which is swallowed, so the
			// label keeps its last valid text.
			int days = Integer.parseInt(activity.enforceMinimumUsageInput.getText().toString());
			// The same number fills both format arguments; for input "7" both placeholders receive
			// 7.
			textView.setText(activity.getString(R.string.enforceMinimumUsageDesc, days, days));
		}
		catch (NumberFormatException e) {
		}
	}

	EnforceMinimumUsageWatcher(final SettingsActivity activity1, final TextView textView1) {
		activity = activity1;
		textView =  textView1;
	}

	final SettingsActivity activity;
	final TextView textView;
}

/*
 * After each edit, copies the number typed into the activity's number input into its numberValue
 * field, parsing with the activity's NumberParser.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.ParseException;

final class NumberFieldWatcher implements TextWatcher {

	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	public void afterTextChanged(final Editable s) {
		try {
			// The parsed number is cut to an int with intValue; if parsing throws ParseException,
			// numberValue keeps its previous value.
			activity.numberValue = SettingsActivity.NumberParser.get().parse(activity.numberInput.getText().toString()).intValue();
		}
		catch (ParseException e) {
		}
	}

	NumberFieldWatcher(final SettingsActivity activity1) {
		activity = activity1;
	}

	final SettingsActivity activity;
}

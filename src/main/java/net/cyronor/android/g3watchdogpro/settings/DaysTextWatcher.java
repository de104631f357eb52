/*
 * Text watcher that, after every edit, re-parses the period length field and stores the number as
 * the activity's integer period length.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.NumberFormat;
import java.text.ParseException;

final class DaysTextWatcher
    implements TextWatcher {
    final SettingsActivity activity;

    DaysTextWatcher(SettingsActivity settingsActivity) {
        super();
        activity = settingsActivity;
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void afterTextChanged(Editable editable) {
        try {
            // The field's text is read rather than the Editable argument; intValue drops any
            // fraction, a leading number is parsed even with trailing text, and empty or
            // non-numeric text throws and keeps the previous value.
            activity.periodLength = ((NumberFormat)SettingsActivity.numberFormat.get()).parse(activity.periodLengthField.getText().toString()).intValue();
        }
        catch(ParseException e) { }
    }
}

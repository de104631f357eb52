/*
 * Dialog button handler that reads the receive and send amounts the user typed, scales each by its
 * selected unit size, and starts the counter update in the chosen reset mode. Parsing stops at the
 * first bad field. That field is reported in a five-second message, and nothing is updated.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class SetCountersListener implements DialogInterface.OnClickListener {
    SetCountersListener(UsageReportsActivity activity,
                        EditText rxInput, EditText txInput,
                        RadioButton firstResetButton, String firstResetMode,
                        RadioButton secondResetButton, String secondResetMode,
                        String thirdResetMode) {
        this.activity = activity;
        this.rxInput = rxInput;
        this.txInput = txInput;
        this.firstResetButton = firstResetButton;
        this.firstResetMode = firstResetMode;
        this.secondResetButton = secondResetButton;
        this.secondResetMode = secondResetMode;
        this.thirdResetMode = thirdResetMode;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        long rxValue = 0;
        long txValue = 0;
        String errorMessage = null;
        String rxStr = rxInput.getText().toString().trim();
        // A lone decimal separator counts as empty, so the value stays 0 instead of failing to
        // parse.
        if (rxStr.equals(".") || rxStr.equals(",")) {
            rxStr = "";
        }
        String txStr = txInput.getText().toString().trim();
        if (txStr.equals(".") || txStr.equals(",")) {
            txStr = "";
        }

        if (rxStr.length() > 0) {
            try {
                // Commas become dots, so either separator works. The long cast truncates toward
                // zero: "1,5" with a unit size of 1000 gives 1500, and "0,0015" gives 1.
                rxValue = (long) (activity.rxUnitSize * Double.valueOf(rxStr
                        .replace(',', '.')));
            } catch (NumberFormatException nfe) {
                errorMessage = activity.getString(R.string.invalidRxData, rxStr);
            }
        }
        // Skipped when rx has already failed, so only the first error is shown.
        if (errorMessage == null && txStr.length() > 0) {
            try {
                txValue = (long) (activity.txUnitSize * Double.valueOf(txStr
                        .replace(',', '.')));
            } catch (NumberFormatException nfe) {
                errorMessage = activity.getString(R.string.invalidTxData, txStr);
            }
        }
        if (errorMessage != null) {
            AppUtils.showToastDialog(activity, errorMessage, 5000L);
        } else {
            // Same choice as the reset dialog: first checked button, then second, otherwise the
            // third mode even if no button is checked.
            String resetMode =
                firstResetButton.isChecked() ? firstResetMode :
                secondResetButton.isChecked() ? secondResetMode : thirdResetMode;
            // An empty field reaches this call as 0.
            activity.runSetCounters(resetMode, rxValue, txValue, R.string.countersSet);
        }
    }

    private final UsageReportsActivity activity;
    private final EditText rxInput;
    private final EditText txInput;
    private final RadioButton firstResetButton;
    private final String firstResetMode;
    private final RadioButton secondResetButton;
    private final String secondResetMode;
    private final String thirdResetMode;
}

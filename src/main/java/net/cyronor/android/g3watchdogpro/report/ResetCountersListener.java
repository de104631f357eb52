/*
 * Dialog button handler that resets the usage counters in the reset mode picked by two radio
 * buttons, with a third mode as the fallback.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.widget.RadioButton;

import net.cyronor.android.g3watchdogpro.R;

final class ResetCountersListener implements DialogInterface.OnClickListener {
    ResetCountersListener(UsageReportsActivity activity, RadioButton firstResetButton,
                          String firstResetMode, RadioButton secondResetButton,
                          String secondResetMode, String thirdResetMode) {
        this.activity = activity;
        this.firstResetButton = firstResetButton;
        this.firstResetMode = firstResetMode;
        this.secondResetButton = secondResetButton;
        this.secondResetMode = secondResetMode;
        this.thirdResetMode = thirdResetMode;
    }

    public void onClick(DialogInterface dialogInterface, int position) {
        // The first button wins if it is checked. If neither button is checked, the third mode is
        // used, so a mode is always chosen.
        String resetMode =
            firstResetButton.isChecked() ? firstResetMode :
            secondResetButton.isChecked() ? secondResetMode : thirdResetMode;
        // Zero rx and tx values turn the shared set-counters path into a reset, confirmed with the
        // countersReset message.
        activity.runSetCounters(resetMode, 0L, 0L, R.string.countersReset);
    }

    final UsageReportsActivity activity;
    final RadioButton firstResetButton;
    final String firstResetMode;
    final RadioButton secondResetButton;
    final String secondResetMode;
    final String thirdResetMode;
}

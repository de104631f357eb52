/*
 * Radio group handler for choosing among three usage presets. It loads the checked preset's rx and
 * tx values into the input fields and unit spinners through the activity. It also restyles the
 * buttons so only the checked one looks selected, and shows the custom editing view only for the
 * first choice. The presets and views are all fixed when the listener is built.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import net.cyronor.android.g3watchdogpro.R;

final class UsageTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
    UsageTypeChangeListener(UsageReportsActivity activity,
                            RadioButton firstButton, long firstRx, long firstTx,
                            RadioButton secondButton, long secondRx, long secondTx,
                            long thirdRx, long thirdTx, RadioButton thirdButton,
                            EditText rxInput, Spinner rxUnit,
                            EditText txInput, Spinner txUnit, View customView) {
        this.activity = activity;
        this.firstButton = firstButton;
        this.firstRx = firstRx;
        this.firstTx = firstTx;
        this.secondButton = secondButton;
        this.secondRx = secondRx;
        this.secondTx = secondTx;
        this.thirdRx = thirdRx;
        this.thirdTx = thirdTx;
        this.thirdButton = thirdButton;
        this.rxInput = rxInput;
        this.rxUnit = rxUnit;
        this.txInput = txInput;
        this.txUnit = txUnit;
        this.customView = customView;
    }

    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        radioGroup.performHapticFeedback(0);

        // The defaults describe a collapsed, unselected state, and the branch below overrides only
        // what the checked choice needs.
        int visibility = View.GONE;
        int toggleIcon = R.drawable.expand_small_paddedleft;
        long rxBytes = 0;
        long bytesTx = 0;
        int firstStyle = R.style.sudUnselectedUsageType;
        int secondStyle = R.style.sudUnselectedUsageType;
        int thirdStyle = R.style.sudUnselectedUsageType;

        // Only the first choice expands the custom view and shows the collapse icon.
        if (firstButton.isChecked()) {
            rxBytes = firstRx;
            bytesTx = firstTx;
            visibility = View.VISIBLE;
            toggleIcon = R.drawable.collapse_small_paddedleft;
            firstStyle = R.style.sudSelectedUsageType;
        } else if (secondButton.isChecked()) {
            rxBytes = secondRx;
            bytesTx = secondTx;
            secondStyle = R.style.sudSelectedUsageType;
        } else {
            rxBytes = thirdRx;
            bytesTx = thirdTx;
            thirdStyle = R.style.sudSelectedUsageType;
        }

        // All three styles are set every time, so the button that was selected before goes back to
        // the unselected style.
        firstButton.setTextAppearance(activity, firstStyle);
        secondButton.setTextAppearance(activity, secondStyle);
        thirdButton.setTextAppearance(activity, thirdStyle);
        // The raw preset values go to the activity, which fills each text field and its unit
        // spinner.
        activity.setRxUsageFields(rxInput, rxUnit, rxBytes);
        activity.setTxUsageFields(txInput, txUnit, bytesTx);
        customView.setVisibility(visibility);
        // Only the first button carries the toggle icon, in its right drawable slot; the zeros
        // clear its other slots.
        firstButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, toggleIcon, 0);
    }

    private final UsageReportsActivity activity;
    private final EditText rxInput;
    private final EditText txInput;
    private final RadioButton firstButton;
    private final RadioButton secondButton;
    private final RadioButton thirdButton;
    private final View customView;
    private final long firstRx;
    private final long firstTx;
    private final long secondRx;
    private final long secondTx;
    private final long thirdRx;
    private final long thirdTx;
    private final Spinner rxUnit;
    private final Spinner txUnit;
}

/*
 * On a click, advances the activity's display mode to the next entry of
 * UsageByAppActivity.displayModes, wrapping at the end. It saves the new mode in settings, applies
 * it to every period's view and invalidates the options menu so menu items reflect it.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.view.HapticFeedbackConstants;
import android.view.View;

import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

final class PeriodCycleListener implements View.OnClickListener {

    final UsageByAppActivity activity;

    PeriodCycleListener(UsageByAppActivity activity) {
        this.activity = activity;
    }

    /**
     * Switches to the next display mode and applies it to all periods.
     */
    @Override
    public final void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        int numModes = UsageByAppActivity.displayModes.length;
        // Linear search for the position of the current mode in the displayModes array.
        int curModeIndex = 0;
        for (; curModeIndex < numModes; ++curModeIndex)
        {
            if (UsageByAppActivity.displayModes[curModeIndex] == activity.displayMode)
                break;
        }
        // Wraps around: with three modes, index 2 becomes (2 + 1) % 3 = 0, and index 0 becomes 1.
        int newModeIndex = (curModeIndex + 1) % numModes;
        DisplayMode newMode = UsageByAppActivity.displayModes[newModeIndex];
        activity.displayMode = newMode;
        activity.settings.setUsageByAppDisplayMode(newMode);
        for (Period p : Period.values())
            UsageByAppActivity.changeDisplayMode(activity, p, newMode);
        activity.invalidateOptionsMenu();
    }
}

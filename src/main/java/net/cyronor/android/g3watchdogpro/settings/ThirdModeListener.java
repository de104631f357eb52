/*
 * Mode button listener that, when checked, enables the root checkbox only if its disabler requires
 * root and unchecks the first and second mode buttons, keeping a single mode selected; unchecking
 * does nothing.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;

final class ThirdModeListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;
    final NetworkDisabler disabler;

    ThirdModeListener(SettingsActivity settingsActivity, NetworkDisabler networkDisabler) {
        activity = settingsActivity;
        disabler = networkDisabler;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            activity.useRootCheckBox.setEnabled(disabler.requiresRoot());
            activity.firstModeButton.setChecked(false);
            activity.secondModeButton.setChecked(false);
        }
    }
}

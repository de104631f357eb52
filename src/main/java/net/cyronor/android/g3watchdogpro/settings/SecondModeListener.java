/*
 * Mode button listener that, when checked, enables the root checkbox per its disabler's
 * requiresRoot and unchecks the first and third mode buttons; unchecking does nothing.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;

final class SecondModeListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;
    final NetworkDisabler disabler;

    SecondModeListener(SettingsActivity settingsActivity, NetworkDisabler networkDisabler) {
        activity = settingsActivity;
        disabler = networkDisabler;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            activity.useRootCheckBox.setEnabled(disabler.requiresRoot());
            // Unlike the other two mode listeners, this one also restores the root checkbox's
            // checked state from helper.getUseRoot.
            activity.useRootCheckBox.setChecked(activity.helper.getUseRoot());
            activity.firstModeButton.setChecked(false);
            activity.thirdModeButton.setChecked(false);
        }
    }
}

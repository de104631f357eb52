/*
 * Mode button listener that, when checked, enables the root checkbox only if its disabler requires
 * root, and unchecks the second and third mode buttons so only one mode stays selected; unchecking
 * does nothing.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;

final class ReceiverModeListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;
    final NetworkDisabler disabler;

    ReceiverModeListener(SettingsActivity settingsActivity, NetworkDisabler networkDisabler) {
        activity = settingsActivity;
        disabler = networkDisabler;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked) {
            activity.useRootCheckBox.setEnabled(disabler.requiresRoot());
            activity.secondModeButton.setChecked(false);
            activity.thirdModeButton.setChecked(false);
        }
    }
}

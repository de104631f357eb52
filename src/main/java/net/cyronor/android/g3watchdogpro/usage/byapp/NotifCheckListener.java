/*
 * Writes each checkbox toggle straight through to SettingsManager as the
 * disable-unkillable-app-notifications setting, with no confirmation step.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.widget.CompoundButton;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

final class NotifCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsManager settings;

    NotifCheckListener(SettingsManager settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setDisableUnkillableAppNotifs(isChecked);
    }
}

/*
 * Condition checkbox listener that recomputes on any change whether the exclusive action checkbox
 * may be used: only with featureEnabled set and at least one of the four condition checkboxes
 * checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

final class SaveButtonEnableListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;

    SaveButtonEnableListener(SettingsActivity settingsActivity) {
        super();
        activity = settingsActivity;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The changed box's state is read back through isChecked, so the checked argument goes
        // unused.
        activity.exclusiveActionCheckBox.setEnabled(activity.featureEnabled && (activity.firstConditionCheckBox.isChecked() || activity.secondConditionCheckBox.isChecked() || activity.thirdConditionCheckBox.isChecked() || activity.fourthConditionCheckBox.isChecked()));
    }
}

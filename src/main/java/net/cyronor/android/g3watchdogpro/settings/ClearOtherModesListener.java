/*
 * When its checkbox becomes checked, unchecks the first, second and third action checkboxes so
 * none stays selected alongside it.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;

final class ClearOtherModesListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;

    ClearOtherModesListener(SettingsActivity settingsActivity) {
        super();
        activity = settingsActivity;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Unchecking leaves the three action checkboxes as they are.
        if(checked) {
            activity.firstActionCheckBox.setChecked(false);
            activity.secondActionCheckBox.setChecked(false);
            activity.thirdActionCheckBox.setChecked(false);
        }
    }
}

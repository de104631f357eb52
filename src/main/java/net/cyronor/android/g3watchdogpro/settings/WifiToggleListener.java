/*
 * Checkbox listener that unchecks the activity's exclusive action checkbox whenever it turns on,
 * and shows its note view only while checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.TextView;

final class WifiToggleListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;
    final TextView noteView;

    WifiToggleListener(SettingsActivity settingsActivity, TextView textView) {
        activity = settingsActivity;
        noteView = textView;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if(checked)
            activity.exclusiveActionCheckBox.setChecked(false);
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden note takes no layout space.
        noteView.setVisibility(checked ? 0 : 8);
    }
}

/*
 * Master checkbox listener for the network disabling section. On each change it enables or
 * disables the four sections, the three mode buttons, the root option and the action checkboxes
 * together. It hides two sections when either hide option is checked, preselects an available mode
 * when the stored source is UNKNOWN, and copies the matching NetworkDisabler into the activity.
 * The order inside onCheckedChanged matters: the disabler choice must follow preselection, and the
 * root checkbox depends on that choice.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;

final class ModeGroupListener
    implements android.widget.CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;
    final LinearLayout firstSection;
    final LinearLayout secondSection;
    final LinearLayout thirdSection;
    final LinearLayout fourthSection;
    /**
     * Availability flags gate both the enabling of each mode button and which button preselection
     * may check.
     */
    final boolean firstModeAvailable;
    final boolean secondModeAvailable;
    final boolean thirdModeAvailable;
    /**
     * Disablers paired by position with the three mode buttons; one of them becomes
     * activity.selectedDisabler.
     */
    final NetworkDisabler firstDisabler;
    final NetworkDisabler secondDisabler;
    final NetworkDisabler thirdDisabler;
    final TextView firstActionLabel;
    final TextView secondActionLabel;
    final TextView thirdActionLabel;

    ModeGroupListener(SettingsActivity settingsActivity, LinearLayout section1, LinearLayout section2, LinearLayout section3, LinearLayout section4, boolean firstAvailable, boolean secondAvailable, boolean thirdAvailable, NetworkDisabler disabler1, NetworkDisabler disabler2, NetworkDisabler disabler3, TextView label1, TextView label2, TextView label3) {
        activity = settingsActivity;
        firstSection = section1;
        secondSection = section2;
        thirdSection = section3;
        fourthSection = section4;
        firstModeAvailable = firstAvailable;
        secondModeAvailable = secondAvailable;
        thirdModeAvailable = thirdAvailable;
        firstDisabler = disabler1;
        secondDisabler = disabler2;
        thirdDisabler = disabler3;
        firstActionLabel = label1;
        secondActionLabel = label2;
        thirdActionLabel = label3;
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // True when either hide option is checked; the second and fourth sections are then hidden
        // but still enabled or disabled with the rest.
        boolean hideOptional;
        if(activity.firstHideOption.isChecked() || activity.secondHideOption.isChecked())
            hideOptional = true;
        else
            hideOptional = false;
        SettingsActivity.setSectionEnabled(activity, firstSection, checked);
        // 8 is View.GONE and 0 is View.VISIBLE.
        secondSection.setVisibility(hideOptional ? 8 : 0);
        SettingsActivity.setSectionEnabled(activity, secondSection, checked);
        SettingsActivity.setSectionEnabled(activity, thirdSection, checked);
        fourthSection.setVisibility(hideOptional ? 8 : 0);
        SettingsActivity.setSectionEnabled(activity, fourthSection, checked);
        // A mode button is usable only while the group is on and that mode is available, so an
        // unavailable mode stays disabled even when checked is true.
        activity.firstModeButton.setEnabled(checked && firstModeAvailable);
        activity.secondModeButton.setEnabled(checked && secondModeAvailable);
        activity.thirdModeButton.setEnabled(checked && thirdModeAvailable);
        // Preselect the first available mode when none has been chosen yet
        if(checked && activity.helper.getApnSource() == ApnSource.UNKNOWN) {
            // Preselection tries first, second, third in order: with the first unavailable and the
            // second available, the second is checked; with none available nothing is checked.
            if(firstModeAvailable)
                activity.firstModeButton.setChecked(true);
            else
            if(secondModeAvailable)
                activity.secondModeButton.setChecked(true);
            else
            if(thirdModeAvailable)
                activity.thirdModeButton.setChecked(true);
        }
        // When neither the first nor the second button is checked, the third disabler is taken
        // whether or not the third button is checked.
        if(activity.firstModeButton.isChecked())
            activity.selectedDisabler = firstDisabler;
        else
        if(activity.secondModeButton.isChecked())
            activity.selectedDisabler = secondDisabler;
        else
            activity.selectedDisabler = thirdDisabler;
        // The root option can be used only when the group is on and the chosen disabler reports
        // requiresRoot.
        activity.useRootCheckBox.setEnabled(checked && activity.selectedDisabler.requiresRoot());
        activity.firstActionCheckBox.setEnabled(checked);
        firstActionLabel.setEnabled(checked);
        activity.secondActionCheckBox.setEnabled(checked);
        secondActionLabel.setEnabled(checked);
        activity.thirdActionCheckBox.setEnabled(checked);
        thirdActionLabel.setEnabled(checked);
        // The exclusive action checkbox needs the group on and at least one of the four condition
        // checkboxes checked, the same rule SaveButtonEnableListener applies with featureEnabled.
        activity.exclusiveActionCheckBox.setEnabled(checked && (activity.firstConditionCheckBox.isChecked() || activity.secondConditionCheckBox.isChecked() || activity.thirdConditionCheckBox.isChecked() || activity.fourthConditionCheckBox.isChecked()));
    }
}

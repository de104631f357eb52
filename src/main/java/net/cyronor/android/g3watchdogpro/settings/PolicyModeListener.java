/*
 * Applies its checkbox state to every control that depends on it. On each change it enables or
 * disables the mobile and roaming sections, checks a default policy when the stored technology is
 * UNKNOWN, and records the checked policy as the activity's selectedPolicy. The keep-MMS box, the
 * three mode boxes with their labels and the bulk option are then enabled from that result. Which
 * policies may be used is fixed at construction through the three enabled flags.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.net.disabling.DisablingPolicy;

final class PolicyModeListener implements CompoundButton.OnCheckedChangeListener {

	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Computed once up front; when either the mobile or the roaming option is checked both
		// sub-sections are hidden, otherwise both are shown.
		final boolean mobileOrRoaming = activity.mobileOptionCheckBox.isChecked() || activity.roamingOptionCheckBox.isChecked();
		// Sections are enabled or disabled through the activity helper whether or not they are
		// visible.
		SettingsActivity.setSectionEnabled(activity, mobileSection, isChecked);
		mobileSubSection.setVisibility(mobileOrRoaming ? View.GONE : View.VISIBLE);
		SettingsActivity.setSectionEnabled(activity, mobileSubSection, isChecked);
		SettingsActivity.setSectionEnabled(activity, roamingSection, isChecked);
		roamingSubSection.setVisibility(mobileOrRoaming ? View.GONE : View.VISIBLE);
		SettingsActivity.setSectionEnabled(activity, roamingSubSection, isChecked);

		// A policy box is enabled only when this box is checked and that policy was marked
		// available at construction.
		activity.policyOneCheckBox.setEnabled(isChecked && policyOneEnabled);
		activity.policyTwoCheckBox.setEnabled(isChecked && policyTwoEnabled);
		activity.policyThreeCheckBox.setEnabled(isChecked && policyThreeEnabled);

		// Runs only when this box is being checked; the order One, Two, Three sets the preference,
		// and if none is available no box is checked.
		if (isChecked && activity.settingsManager.getAutoDisableTechnology() == SettingsManager.AutoDisableTechnology.UNKNOWN) {
			// No technology set yet: check the first available policy.
			if (policyOneEnabled) {
				activity.policyOneCheckBox.setChecked(true);
			}
			else if (policyTwoEnabled) {
				activity.policyTwoCheckBox.setChecked(true);
			}
			else if (policyThreeEnabled) {
				activity.policyThreeCheckBox.setChecked(true);
			}
		}

		// Any case where neither of the first two is checked falls to policyThree, even if its box
		// is unchecked too, so selectedPolicy is reassigned on every call.
		if (activity.policyOneCheckBox.isChecked()) {
			activity.selectedPolicy = policyOne;
		}
		else if (activity.policyTwoCheckBox.isChecked()) {
			activity.selectedPolicy = policyTwo;
		}
		else {
			activity.selectedPolicy = policyThree;
		}
		// Keep-MMS is enabled only while this box is checked and the selected policy reports that
		// it can keep MMS.
		activity.keepMmsCheckBox.setEnabled(isChecked && activity.selectedPolicy.canKeepMms());

		// Mode boxes and labels follow this box directly, with no per-mode availability check.
		activity.modeOneCheckBox.setEnabled(isChecked);
		modeOneLabel.setEnabled(isChecked);
		activity.modeTwoCheckBox.setEnabled(isChecked);
		modeTwoLabel.setEnabled(isChecked);
		activity.modeThreeCheckBox.setEnabled(isChecked);
		modeThreeLabel.setEnabled(isChecked);

		// Same rule as BulkOptionEnableListener, but gated on this box's state instead of the
		// activity's localEnabled.
		activity.bulkOptionCheckBox.setEnabled(isChecked && (activity.bulkOptionOneCheckBox.isChecked() ||
				activity.bulkOptionTwoCheckBox.isChecked() ||
				activity.bulkOptionThreeCheckBox.isChecked() ||
				activity.bulkOptionFourCheckBox.isChecked()));
	}

	/**
	 * Flags and policies are paired by position: policyOneEnabled guards policyOne and its
	 * checkbox, and so on.
	 */
	PolicyModeListener(final SettingsActivity activity, final LinearLayout mobileSection,
			final LinearLayout mobileSubSection, final LinearLayout roamingSection, final LinearLayout roamingSubSection, final boolean policyOneEnabled,
			final boolean policyTwoEnabled, final boolean policyThreeEnabled, final DisablingPolicy policyOne, final DisablingPolicy policyTwo,
			final DisablingPolicy policyThree, final TextView modeOneLabel, final TextView modeTwoLabel, final TextView modeThreeLabel) {
		this.activity = activity;
		this.mobileSection = mobileSection;
		this.mobileSubSection =  mobileSubSection;
		this.roamingSection =  roamingSection;
		this.roamingSubSection =  roamingSubSection;

		this.policyOneEnabled = policyOneEnabled;
		this.policyTwoEnabled = policyTwoEnabled;
		this.policyThreeEnabled = policyThreeEnabled;
		this.policyOne = policyOne;
		this.policyTwo = policyTwo;
		this.policyThree = policyThree;
		this.modeOneLabel = modeOneLabel;
		this.modeTwoLabel = modeTwoLabel;
		this.modeThreeLabel = modeThreeLabel;
	}

	final SettingsActivity activity;
	final LinearLayout mobileSection;
	final LinearLayout mobileSubSection;
	final LinearLayout roamingSection;
	final LinearLayout roamingSubSection;

	final boolean policyOneEnabled;
	final boolean policyTwoEnabled;
	final boolean policyThreeEnabled;
	final DisablingPolicy policyOne;
	final DisablingPolicy policyTwo;
	final DisablingPolicy policyThree;
	final TextView modeOneLabel;
	final TextView modeTwoLabel;
	final TextView modeThreeLabel;
}

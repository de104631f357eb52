/*
 * Enables or disables the usage spinner from a switch and sets the selected usage id to match.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.widget.CompoundButton;
import android.widget.Spinner;

import net.cyronor.android.g3watchdogpro.usage.UsageTotals;

final class UsageSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final SettingsActivity settings;
	final UsageTotals[] usages;
	final long adid;
	final Spinner usageSpinner;

	UsageSwitchListener(SettingsActivity settings, UsageTotals[] ausages, long adid,
			Spinner usageSpinner) {
		this.settings = settings;
		usages = ausages;
		this.adid = adid;
		this.usageSpinner = usageSpinner;
	}

	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		if (isChecked) {
			// Checking takes the rxTotal of the usage at the spinner's current position.
			settings.selectedUsageId = usages[usageSpinner.getSelectedItemPosition()].rxTotal;
		} else {
			int i;
			// Finds the first usage whose rxTotal equals adid: for rxTotal values 5, 9, 12 and
			// adid 9 the loop stops at 1 and the spinner moves there; with no match, i equals the
			// length and the selection is left alone.
			for (i = 0; i < usages.length
					&& usages[i].rxTotal != adid; i++);
			if (i < usages.length) {
				usageSpinner.setSelection(i);
			}
			// Unchecking resets the id to 0 whether or not a match was found.
			settings.selectedUsageId = 0L;
		}
		usageSpinner.setEnabled(isChecked);
	}
}

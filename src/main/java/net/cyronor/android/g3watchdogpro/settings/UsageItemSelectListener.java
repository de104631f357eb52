/*
 * Sets the selected usage id from a spinner of usage totals while the usage filter box is checked.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.usage.UsageTotals;

final class UsageItemSelectListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity settings;
	final UsageTotals[] usages;

	UsageItemSelectListener(SettingsActivity settings, UsageTotals[] ausages) {
		this.settings = settings;
		this.usages = ausages;
	}

	public final void onItemSelected(final AdapterView<?> aparent, final View aview,
			final int aposition, final long aid) {
		// With the filter off, selections change nothing; the position indexes usages directly, so
		// the array must match the spinner's item order.
		if (settings.usageFilterCheck.isChecked()) {
			settings.selectedUsageId = usages[aposition].rxTotal;
		}
	}

	public final void onNothingSelected(final AdapterView<?> aparent) {}
}

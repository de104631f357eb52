package net.cyronor.android.g3watchdogpro.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NetworkState;

/** Listener invoked when the usage display mode spinner selected item changes (to update the UI when needed). */
final class UsageModeSelectedListener implements AdapterView.OnItemSelectedListener {
	final DataWidgetConfiguratorActivity activity;
	final CheckBox mobileDataBox;
	final CheckBox firstBox;
	final CheckBox secondBox;
	final CheckBox thirdBox;
	
	UsageModeSelectedListener(DataWidgetConfiguratorActivity activity, CheckBox mobileDataBox, CheckBox firstBox, CheckBox secondBox, CheckBox thirdBox) {
		this.activity = activity;
		this.mobileDataBox = mobileDataBox;
		this.firstBox = firstBox;
		this.secondBox = secondBox;
		this.thirdBox = thirdBox;
	}
	
	/**
	 * The position is used as an index into NetworkState.values(), so the spinner items must follow
	 * enum order. An out-of-range position throws.
	 */
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {								
		// An item was selected. You can retrieve the selected item using
		// parent.getItemAtPosition(pos)
		final NetworkState umode = NetworkState.values()[position];
		// When isNotWifiUsage is false, all four boxes are GONE.
		final boolean visible = SettingsManager.isNonWifi(umode);				
		mobileDataBox.setVisibility(visible ? View.VISIBLE : View.GONE);							
		firstBox.setVisibility(visible ? View.VISIBLE : View.GONE);
		secondBox.setVisibility(visible ? View.VISIBLE : View.GONE);
		// secondBox is enabled only while it is visible and firstBox is checked.
		secondBox.setEnabled(visible && firstBox.isChecked());
		thirdBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
		
}

package net.cyronor.android.g3watchdogpro;

import android.widget.CompoundButton;

/**
 * "Don't show again" box of the Huawei protected apps dialog: stores whether the dialog is skipped.
 */
public final class HuaweiCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final HuaweiHelper huaweiHelper;

	public HuaweiCheckListener(HuaweiHelper huaweiHelper) {
		this.huaweiHelper = huaweiHelper;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		huaweiHelper.setSkipProtectedAppsMessage(isChecked);
	}
}

package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

/**
 * Positive button of the Huawei protected apps dialog: opens the Huawei protected apps screen.
 */
public final class HuaweiPositiveListener implements DialogInterface.OnClickListener {
	private final HuaweiHelper huaweiHelper;

	public HuaweiPositiveListener(HuaweiHelper huaweiHelper) {
		this.huaweiHelper = huaweiHelper;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		huaweiHelper.gotoHuaweiProtectedApps();
	}
}

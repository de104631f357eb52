/*
 * Checked-change handler that shows the layout when the button is checked and removes it (GONE)
 * when unchecked.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

final class PeriodToggleListener implements OnCheckedChangeListener {
	final UsageReportsActivity activity;
	final long clickTime;
	final LinearLayout layout;

	PeriodToggleListener(UsageReportsActivity activity, long clickTime,
			LinearLayout layout) {
		super();
		this.activity = activity;
		this.clickTime = clickTime;
		this.layout = layout;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Feedback fires only once more than 1000 ms have passed since clickTime. For example,
		// with clickTime 5000 there is no feedback at 5800, but there is at 6001.
		if (System.currentTimeMillis() > clickTime + 1000)
			buttonView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}

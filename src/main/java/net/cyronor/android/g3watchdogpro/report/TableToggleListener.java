/*
 * Checked-change handler that shows the table when the button is checked and removes it (GONE)
 * when unchecked.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableLayout;

final class TableToggleListener implements OnCheckedChangeListener {
	final UsageReportsActivity activity;
	final long clickTime;
	final TableLayout table;

	TableToggleListener(UsageReportsActivity activity, long clickTime,
			TableLayout table) {
		super();
		this.activity = activity;
		this.clickTime = clickTime;
		this.table = table;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Feedback fires only once more than 1000 ms have passed since clickTime. For example,
		// with clickTime 7000 there is feedback at 8001 but not at 8000.
		if (System.currentTimeMillis() > clickTime + 1000)
			buttonView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		table.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
}

/*
 * Checked-change handler for a section toggle. It shows or hides its layout with the checked
 * state, then starts the activity's auto refresher when shown or updates the auto refresh when
 * hidden.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

final class SectionCheckListener implements OnCheckedChangeListener {
	final UsageReportsActivity activity;
	final long clickTime;
	final LinearLayout layout;

	SectionCheckListener(UsageReportsActivity activity, long clickTime,
			LinearLayout layout) {
		super();
		this.activity = activity;
		this.clickTime = clickTime;
		this.layout = layout;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Feedback is skipped until more than a second after clickTime; with clickTime 10000 it
		// fires only from 11001 ms on.
		if (System.currentTimeMillis() > clickTime + 1000)
			buttonView.performHapticFeedback(0);
		layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// Start auto-refresh when shown, else update it
		if (isChecked)
			activity.autoRefresher.start();
		else
			activity.updateAutoRefresh();
	}
}

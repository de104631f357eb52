/*
 * Reacts to a header tap with haptic feedback and the owner's toggle animation, then schedules the
 * sort for this header's column.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;

final class SortHeaderClickListener implements View.OnClickListener {
	final HistoryView owner;
	
	/**
	 * Column this header stands for; SortTask compares it with the owner's current sort column.
	 */
	final SortColumn column;
	
	SortHeaderClickListener(final HistoryView owner, final SortColumn column) {
		this.owner = owner;
		this.column = column;
	}
	
	@Override
	public final synchronized void onClick(final View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		v.startAnimation(owner.toggleSortAnimation);

		// Sort after a short delay
		new Handler().postDelayed(new SortHeaderRunnable(this, v), 60);
	}
}

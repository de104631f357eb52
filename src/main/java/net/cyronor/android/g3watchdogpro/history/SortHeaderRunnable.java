/*
 * Delayed step of a header click that starts a SortTask, passing the header view and the column as
 * params 0 and 1, which SortTask reads by index.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.view.View;

final class SortHeaderRunnable implements Runnable {
	final SortHeaderClickListener listener;

	final View view;

	SortHeaderRunnable(final SortHeaderClickListener listener, final View view) {
		this.listener = listener;
		this.view = view;
	}

	@Override
	public final void run() {
		new SortTask(listener.owner, view).execute(view, listener.column);
	}
}

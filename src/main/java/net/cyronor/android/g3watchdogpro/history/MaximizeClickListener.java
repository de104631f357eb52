/*
 * Restores the normal view from a maximized chart: on click it makes the preamble layout visible
 * again and asks the owning HistoryView to show the chart in the given container.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class MaximizeClickListener implements View.OnClickListener {
	final HistoryView owner;
	
	final LinearLayout preamble;
	
	final ViewGroup container;
	
	MaximizeClickListener(final HistoryView owner, final LinearLayout preamble, final ViewGroup container) {
		this.owner = owner;
		this.preamble = preamble;
		this.container = container;
	}

	@Override
	public final void onClick(final View v) {
		// Show back min view
		preamble.setVisibility(View.VISIBLE);
		owner.showChart(container);
	}
}

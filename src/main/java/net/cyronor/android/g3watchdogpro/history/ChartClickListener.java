/*
 * Enlarges the clicked chart's container through the owning HistoryView, then clears the stored
 * setting for the click-to-enlarge hint so it stops appearing.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.view.View;
import android.view.ViewGroup;

final class ChartClickListener implements View.OnClickListener {
	final HistoryView owner;
	
	final ViewGroup container;
	
	ChartClickListener(final HistoryView owner, final ViewGroup container) {
		this.owner = owner;
		this.container = container;
	}
	
	@Override
	public final void onClick(final View v) {
		owner.maximizeChart(container);
		owner.settings.setHistoryShowClickToEnlargeHint(false);
	}
}

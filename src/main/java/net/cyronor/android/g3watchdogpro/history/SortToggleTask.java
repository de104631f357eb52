package net.cyronor.android.g3watchdogpro.history;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.history.HistoryProvider.HistoryColumn;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider.SortOrder;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Performs toggling between sort ascending and descending
 * on history table and view, and saves changes into settings.
 */
final class SortToggleTask extends AsyncTask
{
	final HistoryView historyView;
	final View view;
	//
	SortToggleTask(HistoryView historyView, View view) {
		this.historyView = historyView;
		this.view = view;
	}
	
	//
	@Override
	protected final Object doInBackground(Object[] columns) {
		HistoryColumn column = (HistoryColumn)columns[1];
		// A new column resets the order to descending. Clicking the same column again flips
		// ascending and descending.
		if (historyView.sortColumn != column) {
			historyView.sortColumn = column;

			// And save setting
			historyView.settings.settingsStore.put(
				historyView.settings.imsi,
				"historyOrderOn" + historyView.period, 
				historyView.sortColumn.ordinal());
			
			// Reset sort order to default when sort field changes
			historyView.sortOrder = HistoryProvider.DEFAULT_DESCENDING;
		}
		else {
			// Toggle sort order
			historyView.sortOrder = (historyView.sortOrder == SortOrder.ASCENDING ? 
				SortOrder.DESCENDING : SortOrder.ASCENDING);
		}

		// And save setting
		historyView.settings.settingsStore.put(
			historyView.settings.imsi,
			"historyOrdering" + historyView.period, 
			historyView.sortOrder - 1);
		
		//
		return null;
	}

	//
	@Override
	protected final void onPostExecute(Object arg) {
		// Show sort order indicator and order rows
		TextView header = (TextView)view;
		// Runs on the UI thread after doInBackground, so header and table updates are allowed
		// here.
		historyView.setSortIndicator(header);
		
		// Re-render order, whatever the state
		historyView.render(historyView.container);
		try {
			Util2.dismissHourglassFragment();
		} catch (Exception ex) {}
	}    

	//
	@Override
	protected final void onPreExecute() {
		// The hourglass is shown before the background work starts and is dismissed in
		// onPostExecute after the re-render.
		Util2.showHourglassFragment(historyView.activity);
	}
};

/*
 * Applies a header click to the owner's sort state. The background step sets the column and order
 * and saves both to settings. On the UI thread an hourglass shows first; afterwards the header is
 * highlighted, the container is redisplayed and the hourglass is dismissed.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.util.AppUtils;

final class SortTask extends AsyncTask<Object, Void, Object> {
	final HistoryView owner;
	final View view;
	
	SortTask(final HistoryView owner, final View view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	protected final Object doInBackground(final Object... params) {
		// Click on a column header. Sorting is needed.
		final SortColumn column = (SortColumn) params[1]; 
		// Clicking the same column toggles the direction, e.g. DESC becomes ASC; a new column
		// resets to the default DESC order.
		if (owner.sortColumn != column) {
			// New column sorting. Switch to default order.
			owner.sortColumn = column;
			owner.settings.setHistoryOrderOn(owner.period, owner.sortColumn);
			owner.sortOrder = HistoryDataSource.defaultSortOrder;
		}
		else {
			// Toggle sort order.
			owner.sortOrder = owner.sortOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
		}
		// Save new order
		owner.settings.setHistoryOrdering(owner.period, owner.sortOrder);
		return null;
	}
	
	@Override
	protected final void onPostExecute(final Object result) {
		final TextView headerTextView = (TextView) view;
		owner.highlightSortHeader(headerTextView);
		owner.display(owner.container);
		// Any failure while dismissing the hourglass is ignored.
		try {
			AppUtils.dismissHourglass();
		}
		catch (Exception e) {
			// ignored
		}
	}

	@Override
	protected final void onPreExecute() {
		AppUtils.showHourglass(owner.activity);
	}
}

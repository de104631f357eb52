package net.cyronor.android.g3watchdogpro.history;

import java.text.SimpleDateFormat;
import java.util.List;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Collection of historical usage rows which can be sorted according to various columns.
 * <p>
 * Additional constants are defined here to be used by implementors.
 *
 */
public interface HistoryDataSource {
	/** Default sort column */
	final SortColumn defaultSortColumn = SortColumn.DATE;
	/** Alternate default sort column */
	final SortColumn defaultSortColumnAlt = SortColumn.DATE;
	/** Default sort order */
	final SortOrder defaultSortOrder = SortOrder.DESC;
	/** Ascending sort order */
	final SortOrder ascendingSortOrder = SortOrder.ASC;

	/** Thread-safe date format shared by all history classes. */
	final ThreadLocal<SimpleDateFormat> dateFormat = new DateFormatHolder();
	
	/**
	 * HistoryView calls this in MEASURED mode, passing maxItems as the limit.
	 */
	public abstract List<HistoryEntry> getRecords(final SortColumn sortColumn, final NetworkType network, final SortOrder sortOrder, final int limit); 
	public abstract void refresh();	
	/**
	 * HistoryView calls this for every counting mode other than MEASURED, with the same arguments.
	 */
	public abstract List<HistoryEntry> getAverages(final SortColumn sortColumn, final NetworkType network, final SortOrder sortOrder, final int limit); 
}

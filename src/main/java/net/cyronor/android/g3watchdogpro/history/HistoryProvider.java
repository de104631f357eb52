/*
 * Defines the contract for reading usage history as lists of labelled entries, along with the sort
 * constants and the shared date format those callers use. A caller picks a column, a network type,
 * a sort order and a row limit, and gets back entries that carry rx and tx byte counts for local,
 * roaming and plan usage. Entries come from either getHistory or getBilledHistory.
 */
package net.cyronor.android.g3watchdogpro.history;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public interface HistoryProvider {
	/**
	 * Definition of sort orders.
	 */
	public static final class SortOrder {
		public static final int ASCENDING = 1;
		public static final int DESCENDING = 2;
		
		//
		private static final int[] VALUES = {ASCENDING, DESCENDING};
		/**
		 * Returns a copy of the array, so callers cannot change the shared list of valid orders.
		 */
		public static int[] values() { return VALUES.clone(); }

		// No need to define instances of this class
		protected SortOrder() {}
	}
	
	/**
	 * Defines which history field to order by.
	 */
	enum HistoryColumn {
		NONE, DATE, RX, TX, TOTAL
	}
	
	/**
	 * Defines usage for a range of consecutive dates.
	 */
	public final class HistoryEntry {
		/**
		 * Constructor.
		 * @param label  Date range label.
		 */
		public HistoryEntry(String label, long localRx, long localTx, long roamingRx, long roamingTx,	long planRx, long planTx) {
			// Only stores the values; the fields are public and mutable, and no checks are made on
			// them.
			this.label = label;
			this.localRxBytes = localRx;
			this.localTxBytes = localTx;
			this.roamingRxBytes = roamingRx;
			this.roamingTxBytes = roamingTx;			
			this.planRxBytes = planRx;
			this.planTxBytes = planTx;
		}
		public String label;
		public long localRxBytes, localTxBytes, roamingRxBytes, roamingTxBytes, planRxBytes, planTxBytes;
	}
	
	//
	HistoryColumn DEFAULT_COLUMN = HistoryColumn.DATE;
	HistoryColumn DEFAULT_SORT = HistoryColumn.DATE;
	/**
	 * Interface fields are implicitly static and final, so these defaults are shared constants.
	 */
	int DEFAULT_DESCENDING = HistoryProvider.SortOrder.DESCENDING;
	int DEFAULT_ASCENDING =	HistoryProvider.SortOrder.ASCENDING;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The yyyy-MM-dd
	 * pattern with Locale.US formats dates the same way whatever the device locale is.
	 */
	ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};
	
	//
	 List<HistoryEntry> getHistory(HistoryColumn column, NetworkType network, int sortOrder, int limit);
	 void invalidate();
	 /**
	  * Same arguments as getHistory; callers choose between the two methods with the history
	  * source mode.
	  */
	 List<HistoryEntry> getBilledHistory(HistoryColumn column, NetworkType networkType, int sortOrder, int maxRows);
}

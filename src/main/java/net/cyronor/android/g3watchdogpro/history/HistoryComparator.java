/*
 * Orders HistoryEntry objects for the Collections.sort call in queryHistory: it picks the local,
 * roaming or Wi-Fi rx/tx pair by network type, then compares by date, rx, tx or their sum.
 */
package net.cyronor.android.g3watchdogpro.history;

import java.util.Comparator;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class HistoryComparator implements Comparator
{
	final BaseHistory history;
	final SortColumn sortColumn;
	final NetworkType usageType;
	final SortOrder sortOrder;

	HistoryComparator(BaseHistory history,
		SortColumn sortColumn, NetworkType usageType, SortOrder sortOrder )
	{
		this.history = history;
		this.sortColumn = sortColumn;
		this.usageType = usageType;
		this.sortOrder = sortOrder;
	}
	
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		final HistoryEntry entry1 = (HistoryEntry)obj1;
		final HistoryEntry entry2 = (HistoryEntry)obj2;
		final long rx1, tx1;
		final long rx2, tx2;

		if ( sortColumn != SortColumn.DATE )
		{
			switch(usageType)
			{
				case LOCAL:
				{
					rx1 = entry1.rx;
					tx1 = entry1.tx;
					rx2 = entry2.rx;
					tx2 = entry2.tx;
					break;
				}
				case ROAMING:
				{
					rx1 = entry1.rxRoaming;
					tx1 = entry1.txRoaming;
					rx2 = entry2.rxRoaming;
					tx2 = entry2.txRoaming;
					break;
				}
				// Wi-Fi and any other network type fall through to the Wi-Fi counters.
				default:
				{
					rx1 = entry1.rxWifi;
					tx1 = entry1.txWifi;
					rx2 = entry2.rxWifi;
					tx2 = entry2.txWifi;
					break;
				}
			}
		}
		else
		{
			// Date sorting never reads counters; zeroing them only gives the final locals a value.
			rx1 = tx1 = rx2 = tx2 = 0;
		}

		final int result;
		switch ( sortColumn )
		{
			// Returning 0 leaves the order unchanged, because Collections.sort is stable.
			case NONE: result = 0; break;
			// Dates compare as strings and always ascend; sortOrder is not read here, so
			// queryHistory skips sorting for DATE with DESC.
			case DATE: result = entry1.date.compareTo(entry2.date); break;
			// With ASC, rx1=500 and rx2=200 give signum(300)=1, so entry1 sorts after entry2; DESC
			// swaps the subtraction.
			case RX: result = Long.signum(sortOrder == SortOrder.ASC? (rx1-rx2): (rx2-rx1)); break;
			case TX: result = Long.signum(sortOrder == SortOrder.ASC? (tx1-tx2): (tx2-tx1)); break;
			case TOTAL:
			{
				long i1 = (tx1 + rx1);
				long i2 = (tx2 + rx2);
				result = Long.signum(sortOrder == SortOrder.ASC? (i1-i2): (i2-i1));
				break;
			}
			default: result = entry1.date.compareTo(entry2.date); break;
		}

		return result;
	}
	
}

/*
 * Month-period subclass of CountersHistory keyed on the month start date loaded from
 * StartEndDatesDao, in the MONTH_COUNTERS preferences store. Storing is skipped when no start date
 * is loaded. Reads, purging and the current-period check fall back to the current date instead.
 * After an import, the current month's counters go out as one broadcast whose action depends on
 * the usage type.
 */
package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.usage.UsageCounters.UsageType;

import java.util.Calendar;

/**
 * Manages counters for current month under {@link #STORE_ID} storage
 *
 */
public class MonthCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "month";
	public static final String STORE_ID = "MONTH_COUNTERS";

	public MonthCountersHistory(Context context) {
		super(context, COUNTER_TYPE, STORE_ID);
	}

	public synchronized void storeMonthsCounters(long currentLocalReceivedCounter,
			long currentLocalTransmittedCounter, long currentWifiReceivedCounter,
			long currentWifiTransmittedCounter, long currentRoamingReceivedCounter,
			long currentRoamingTransmittedCounter) {
		Calendar monthStartDate = startEndDatesDao.loadMonthStartDate();
		// Without a loaded month start date nothing is written, since there is no key to file the
		// counters under.
		if(monthStartDate != null)
			storeCounters(monthStartDate, currentLocalReceivedCounter, currentLocalTransmittedCounter,
					currentWifiReceivedCounter, currentWifiTransmittedCounter,
					currentRoamingReceivedCounter, currentRoamingTransmittedCounter);
	}

	public synchronized PeriodCounters getMonthsCounters(UsageType usageType) {
		return getCounters(getMonthStartDate(), usageType);
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		return getMonthStartDate();
	}

	private Calendar getMonthStartDate() {
		Calendar monthStartDate = startEndDatesDao.loadMonthStartDate();
		// The fallback keeps callers free of null; with no stored start date, lookups and purges
		// use today's date as the key.
		return monthStartDate != null ? monthStartDate : Calendar.getInstance();
	}

	@Override
	protected boolean isCurrentPeriod(Calendar dateTime) {
		Calendar today = getMonthStartDate();
		// Only the start day itself counts as current: an imported line dated on any other day of
		// the month does not update the live counters.
		return dateTime.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
				dateTime.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageType usageType, long rx, long tx) {
		Intent intent;
		switch(usageType) {
		case LOCAL:
			intent = new Intent("com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS");
			break;

		case WIFI:
			intent = new Intent("com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS");
			break;

		case ROAMING:
			intent = new Intent("com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS");
			break;

		// just to avoid compile "variable intent might not have been initialized" warning:
		default:
			// An unlisted usage type gets a broadcast with no action.
			intent = new Intent();
		}
		intent.putExtra("rxValue", rx);
		intent.putExtra("txValue", tx);
		context.sendBroadcast(intent);
	}

}

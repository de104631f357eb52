/*
 * Week-period subclass of CountersHistory keyed on the week start date from StartEndDatesDao, in
 * the WEEK_COUNTERS preferences store. Storing needs a loaded start date. Reads, purging and the
 * current-period check fall back to the current date when none is loaded. Import results for the
 * current week are broadcast to both the week and the month receivers of the usage type.
 */
package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.usage.UsageCounters.UsageType;

import java.util.Calendar;

/**
 * Manages counters for current week under {@link #STORE_ID} storage
 *
 */
public class WeekCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "week";
	public static final String STORE_ID = "WEEK_COUNTERS";

	public WeekCountersHistory(Context context) {
		super(context, COUNTER_TYPE, STORE_ID);
	}

	public synchronized void storeWeeksCounters(long currentLocalReceivedCounter, long currentLocalTransmittedCounter,
			long currentWifiReceivedCounter, long currentWifiTransmittedCounter,
			long currentRoamingReceivedCounter, long currentRoamingTransmittedCounter) {
		Calendar weekStartDate = startEndDatesDao.loadWeekStartDate();
		// With no week start date the counters are dropped rather than stored under another key.
		if(weekStartDate != null)
			storeCounters(weekStartDate, currentLocalReceivedCounter, currentLocalTransmittedCounter,
					currentWifiReceivedCounter, currentWifiTransmittedCounter,
					currentRoamingReceivedCounter, currentRoamingTransmittedCounter);
	}

	public synchronized PeriodCounters getWeeksCounters(UsageType usageType) {
		Calendar weekStartDate = startEndDatesDao.loadWeekStartDate();
		// Falls back to today's key, the same fallback getCurrentPeriodStartDate uses.
		return getCounters(weekStartDate != null ? weekStartDate : Calendar.getInstance(), usageType);
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		Calendar weekStartDate = startEndDatesDao.loadWeekStartDate();
		return weekStartDate != null ? weekStartDate : Calendar.getInstance();
	}

	@Override
	protected boolean isCurrentPeriod(Calendar dateTime) {
		Calendar today = getCurrentPeriodStartDate();
		// Re-reads the start date on each call; only lines dated on that start day are treated as
		// the current week.
		return dateTime.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
				dateTime.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageType usageType, long rx, long tx) {
		Intent intent;
		// Stays empty for a usage type not handled below, so the loop then sends nothing.
		String[] intents = {};
		switch(usageType) {
		case LOCAL:
			// For week, set month too
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS",
			};
			break;

		case WIFI:
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS",
			};
			break;

		case ROAMING:
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS",
			};
			break;
		}
		for(String action: intents) {
			intent = new Intent(action);
			// Both broadcasts for a usage type carry the same rx and tx values.
			intent.putExtra("rxValue", rx);
			intent.putExtra("txValue", tx);
			context.sendBroadcast(intent);
		}
	}

}

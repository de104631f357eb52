/*
 * Day-period subclass of CountersHistory that keeps six counters per day in the DAY_COUNTERS
 * preferences store, keyed on today's date string. storeTodaysCounters writes the counters and
 * getTodaysCounters reads them back for one usage type. The current-period checks compare against
 * today. When an import finds today's counters, they are broadcast to the day, week and month live
 * counters. The public and overriding methods are synchronized on the instance.
 */
package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltario.datausage.usage.UsageCounters.UsageType;
import net.cyronor.android.g3watchdogpro.AppConstants;

import java.util.Calendar;

/**
 * Manages counters for current day under
 * {@link #STORE_ID} storage
 *
 */
public class DayCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "day";
	public static final String STORE_ID = "DAY_COUNTERS";

	public DayCountersHistory(Context context) {
		super(context, COUNTER_TYPE, STORE_ID);
	}

	public synchronized void storeTodaysCounters(long currentLocalReceivedCounter,
			long currentLocalTransmittedCounter, long currentWifiReceivedCounter,
			long currentWifiTransmittedCounter, long currentRoamingReceivedCounter,
			long currentRoamingTransmittedCounter) {
		try {
			storeCounters(Calendar.getInstance(), currentLocalReceivedCounter, currentLocalTransmittedCounter,
					currentWifiReceivedCounter, currentWifiTransmittedCounter,
					currentRoamingReceivedCounter, currentRoamingTransmittedCounter);
		} catch(ArrayIndexOutOfBoundsException e) {
			// On SDK level 17 an ArrayIndexOutOfBoundsException from storing is logged as a
			// warning and dropped; on any other level it is rethrown to the caller.
			if(AppConstants.sdkVersion == 17)	// Android 4.2.2 ?
				Log.w(TAG, "ArrayIndexOutOfBoundsException while storing todays counters (Android 4.2.2) => ignored");
			else
				throw e;
		}
	}

	public synchronized PeriodCounters getTodaysCounters(UsageType usageType) {
		return getCounters(Calendar.getInstance(), usageType);
	}

	@Override
	protected Calendar getCurrentPeriodStartDate() {
		// Today is the period start, so purgeHistory removes every entry whose key sorts after
		// today's date string.
		return Calendar.getInstance();
	}

	@Override
	protected boolean isCurrentPeriod(Calendar dateTime) {
		Calendar today = Calendar.getInstance();
		// Year plus day-of-year ignores the time of day: two calendars on the same day at
		// different hours match, while the same day-of-year in different years does not.
		return dateTime.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
				dateTime.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected synchronized void setCurrentPeriodLiveCounters(UsageType usageType, long rx, long tx) {
		Intent intent;
		// Stays empty for a usage type not handled below, so the loop then sends nothing.
		String[] intents = {};
		switch(usageType) {
		// Each handled type yields three actions, so today's imported value also sets the week and
		// month live counters.
		case LOCAL:
			// For day, set week and month too
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_MOBILE_DAY_CTRS",
				"com.daltario.datausage.ACTION_SET_MOBILE_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_MOBILE_MONTH_CTRS"
			};
			break;

		case WIFI:
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_WIFI_DAY_CTRS",
				"com.daltario.datausage.ACTION_SET_WIFI_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_WIFI_MONTH_CTRS"
			};
			break;

		case ROAMING:
			intents = new String[] {
				"com.daltario.datausage.ACTION_SET_ROAMING_DAY_CTRS",
				"com.daltario.datausage.ACTION_SET_ROAMING_WEEK_CTRS",
				"com.daltario.datausage.ACTION_SET_ROAMING_MONTH_CTRS"
			};
			break;
		}
		for(String action: intents) {
			intent = new Intent(action);
			// Every broadcast carries the same rx and tx as long extras named rxValue and txValue.
			intent.putExtra("rxValue", rx);
			intent.putExtra("txValue", tx);
			context.sendBroadcast(intent);
		}
	}

}

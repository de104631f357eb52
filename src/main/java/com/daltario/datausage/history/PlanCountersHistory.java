/*
 * Data-plan subclass of CountersHistory keyed on the plan start date supplied by a
 * PlanStartDateGetter, in the QUOTA_COUNTERS preferences store. The getter may be null. In that
 * case storing does nothing and getCurrentPeriodStartDate returns null, so purgeHistory removes
 * nothing and returns 0. Unlike the day, week and month histories, none of its methods are
 * synchronized. An import broadcasts one plan-counter action for the usage type.
 */
package com.daltario.datausage.history;

import android.content.Context;
import android.content.Intent;

import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.usage.UsageCounters.UsageType;

import java.util.Calendar;

/**
 * Manages counters for current <em>data plan period</em> under {@link #STORE_ID} storage
 *
 */
public class PlanCountersHistory extends CountersHistory {
	private static final String COUNTER_TYPE = "plan";
	public static final String STORE_ID = "QUOTA_COUNTERS";

	private PlanStartDateGetter planStartDateGetter;

	public PlanCountersHistory(Context context, PlanStartDateGetter planStartDateGetter) {
		super(context, COUNTER_TYPE, STORE_ID);
		this.planStartDateGetter = planStartDateGetter;
	}

	public void storeCurrentPeriodHistoryCounters(long currentLocalReceivedCounter,
			long currentLocalTransmittedCounter, long currentWifiReceivedCounter,
			long currentWifiTransmittedCounter, long currentRoamingReceivedCounter,
			long currentRoamingTransmittedCounter) {
		// Both a getter and a start date are needed before anything is written; if either is
		// missing, the store is skipped without notice.
		if(planStartDateGetter != null) {
			Calendar planStartDate = planStartDateGetter.getPlanStartDate();
			if(planStartDate != null)
				storeCounters(planStartDate, currentLocalReceivedCounter, currentLocalTransmittedCounter,
						currentWifiReceivedCounter, currentWifiTransmittedCounter,
						currentRoamingReceivedCounter, currentRoamingTransmittedCounter);
		}
	}

	public PeriodCounters getCurrentPeriodHistoryCounters(UsageType usageType) {
		// This method requires a getter; the assert checks that only when assertions are enabled.
		assert(planStartDateGetter != null);
		return getCounters(planStartDateGetter.getPlanStartDate(), usageType);
	}

	@Override
	protected boolean isCurrentPeriod(Calendar dateTime) {
		Calendar startDateTime = planStartDateGetter.getPlanStartDate();
		// An imported line counts as current only when it falls on the plan start day of the same
		// year.
		return dateTime.get(Calendar.YEAR) == startDateTime.get(Calendar.YEAR) &&
				dateTime.get(Calendar.DAY_OF_YEAR) == startDateTime.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected void setCurrentPeriodLiveCounters(UsageType usageType, long rx, long tx) {
		Intent intent;
		switch(usageType) {
		case LOCAL:
			intent = new Intent("com.daltario.datausage.ACTION_SET_MOBILE_PLAN_CTRS");
			break;

		case WIFI:
			intent = new Intent("com.daltario.datausage.ACTION_SET_WIFI_PLAN_CTRS");
			break;

		case ROAMING:
			intent = new Intent("com.daltario.datausage.ACTION_SET_ROAMING_PLAN_CTRS");
			break;

		// just to avoid compile "variable intent might not have been initialized" warning:
		default:
			intent = new Intent();
		}
		intent.putExtra("rxValue", rx);
		intent.putExtra("txValue", tx);
		context.sendBroadcast(intent);
	}

	@Override
	public Calendar getCurrentPeriodStartDate() {
		// Declared public, widening the parent's protected declaration, so callers outside the
		// package can read the plan start date.
		return planStartDateGetter != null ? planStartDateGetter.getPlanStartDate() : null;
	}

}

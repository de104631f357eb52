package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** a rule that rounds up roaming usage totals to billing packages*/
public class RoamingCountInPackagesRule extends CountInPackagesRule {
	
	/** when rounding the totals, the rounding difference is distributed
	 * on incoming and outgoing usage amounts according to their respective traffic share*/
	@Override
	public final void apply(Usage totals,TrafficTotals delta) {
		// With roundupTotal the rx+tx roaming sum is rounded as one amount and then split.
		// Otherwise rx and tx are rounded separately.
		if(roundupTotal) {
			// round each rx+tx total (plan, day, week, month) against the plan total and
			// spread the rounding difference over rx and tx
			long roamingTraffic;
			roamingTraffic = totals.rxRoamingPlan+totals.txRoamingPlan;
			// This is captured before rounding, so day, week and month are rounded against the
			// unrounded roaming plan total.
			long planTraffic = roamingTraffic;
			long roundedUpRoamingTraffic = adjustTotalUsage(roamingTraffic,roamingTraffic);
			long roundingDiff = roundedUpRoamingTraffic-roamingTraffic;
			// Rx gets the rounding difference in proportion to its share (the compound assignment
			// truncates to long) and tx gets the rest, so the sum equals the rounded total. If rx 333
			// and tx 667 round to 1024, rx becomes 340 and tx becomes 684. For a zero total the share
			// is NaN and NaN cast to long is 0, so rx stays zero and tx takes the whole rounded amount.
			totals.rxRoamingPlan+=roundingDiff*(totals.rxRoamingPlan/(double)roamingTraffic);
			totals.txRoamingPlan=roundedUpRoamingTraffic-totals.rxRoamingPlan;
			assert totals.rxRoamingPlan+totals.txRoamingPlan==roundedUpRoamingTraffic;

			roamingTraffic = totals.rxRoamingDay+totals.txRoamingDay;
			roundedUpRoamingTraffic = adjustTotalUsage(roamingTraffic,planTraffic);
			roundingDiff = roundedUpRoamingTraffic-roamingTraffic;
			totals.rxRoamingDay+=roundingDiff*(totals.rxRoamingDay/(double)roamingTraffic);
			totals.txRoamingDay=roundedUpRoamingTraffic-totals.rxRoamingDay;
			assert totals.rxRoamingDay+totals.txRoamingDay==roundedUpRoamingTraffic;
			
			roamingTraffic = totals.rxRoamingWeek+totals.txRoamingWeek;
			roundedUpRoamingTraffic = adjustTotalUsage(roamingTraffic,planTraffic);
			roundingDiff = roundedUpRoamingTraffic-roamingTraffic;
			totals.rxRoamingWeek+=roundingDiff*(totals.rxRoamingWeek/(double)roamingTraffic);
			totals.txRoamingWeek=roundedUpRoamingTraffic-totals.rxRoamingWeek;
			assert totals.rxRoamingWeek+totals.txRoamingWeek==roundedUpRoamingTraffic;
			
			roamingTraffic = totals.rxRoamingMonth+totals.txRoamingMonth;
			roundedUpRoamingTraffic = adjustTotalUsage(roamingTraffic,planTraffic);
			roundingDiff = roundedUpRoamingTraffic-roamingTraffic;
			totals.rxRoamingMonth+=roundingDiff*(totals.rxRoamingMonth/(double)roamingTraffic);
			totals.txRoamingMonth=roundedUpRoamingTraffic-totals.rxRoamingMonth;
			assert totals.rxRoamingMonth+totals.txRoamingMonth==roundedUpRoamingTraffic;

			if(Log.isLoggable("3gwp.RoamgPackageRule",Log.DEBUG)) Log.d("3gwp.RoamgPackageRule",String.format(
					"RoamingCountInPackagesRule: rounded up roaming traffic totals (cause: %s)",delta.source)); 
		} else {
			// The roaming plan is rounded first because the day, week and month calls receive the
			// already rounded plan value.
			totals.rxRoamingPlan = adjustRxUsage( totals.rxRoamingPlan,totals.rxRoamingPlan);
			totals.rxRoamingDay  = adjustRxUsage(totals.rxRoamingDay,totals.rxRoamingPlan);
			totals.rxRoamingWeek = adjustRxUsage(totals.rxRoamingWeek,totals.rxRoamingPlan);
			totals.rxRoamingMonth= adjustRxUsage(totals.rxRoamingMonth,totals.rxRoamingPlan);
			totals.txRoamingPlan = adjustTxUsage( totals.txRoamingPlan,totals.txRoamingPlan);
			totals.txRoamingDay  = adjustTxUsage(totals.txRoamingDay,totals.txRoamingPlan);
			totals.txRoamingWeek = adjustTxUsage(totals.txRoamingWeek,totals.txRoamingPlan);
			totals.txRoamingMonth= adjustTxUsage(totals.txRoamingMonth,totals.txRoamingPlan);
			if(Log.isLoggable("3gwp.RoamgPackageRule",Log.DEBUG)) Log.d("3gwp.RoamgPackageRule",String.format(
					"RoamingCountInPackagesRule: rounded up roaming traffic - rx & tx individually (cause: %s)",delta.source)); 
		}
	}

	public RoamingCountInPackagesRule(Context context,long start, boolean addExtraPlanUnit, boolean addExtraDayUnit,boolean addExtraWeekUnit,
			int startOfWeek,boolean addExtraMonthUnit) {
		super(context,start, addExtraPlanUnit,addExtraDayUnit, addExtraWeekUnit,startOfWeek, addExtraMonthUnit);
	}

	@Override
	protected final ConnectionState getConnectionType() { return ConnectionState.CONNECTED_ROAMING; }	

}

package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/** a rule that rounds up local usage totals to billing packages*/
public class LocalCountInPackagesRule extends CountInPackagesRule {
	
	/** when rounding the totals, the rounding difference is distributed
	 * on incoming and outgoing usage amounts according to their respective traffic share*/
	@Override
	public final void apply(Usage totals,TrafficTotals delta) {
		// With roundupTotal the rx+tx sum is rounded as one amount and then split. Otherwise rx and
		// tx are rounded separately.
		if(roundupTotal) {
			// round each rx+tx total (plan, day, week, month) against the plan total and
			// spread the rounding difference over rx and tx
			long localTraffic;
			localTraffic = totals.rxPlan+totals.txPlan;
			// This is captured before rounding, so day, week and month are rounded against the
			// unrounded plan total.
			long planTraffic = localTraffic;

			long roundedUpLocalTraffic = adjustTotalUsage(localTraffic,localTraffic);
			
			long roundingDiff = roundedUpLocalTraffic-localTraffic;
			// Each direction gets the rounding difference in proportion to its share, and the
			// compound assignment truncates to long. Tx takes the rest of the rounded total, so
			// rx+tx equals it. If rx 333 and tx 667 round to 1024, rx gets 7.992 and becomes 340,
			// and tx becomes 684. For a zero total, 0/0.0 is NaN and NaN cast to long is 0, so rx
			// stays zero and tx takes the whole rounded amount.
			totals.rxPlan+=roundingDiff*(totals.rxPlan/(double)localTraffic);
			totals.txPlan=roundedUpLocalTraffic-totals.rxPlan;
			assert totals.rxPlan+totals.txPlan==roundedUpLocalTraffic;

			localTraffic = totals.rxDay+totals.txDay;

			roundedUpLocalTraffic = adjustTotalUsage(localTraffic,planTraffic);
			
			roundingDiff = roundedUpLocalTraffic-localTraffic;
			totals.rxDay+=roundingDiff*(totals.rxDay/(double)localTraffic);
			totals.txDay=roundedUpLocalTraffic-totals.rxDay;
			assert totals.rxDay+totals.txDay==roundedUpLocalTraffic;
			
			localTraffic = totals.rxWeek+totals.txWeek;

			roundedUpLocalTraffic = adjustTotalUsage(localTraffic,planTraffic);
			
			roundingDiff = roundedUpLocalTraffic-localTraffic;
			totals.rxWeek+=roundingDiff*(totals.rxWeek/(double)localTraffic);
			totals.txWeek=roundedUpLocalTraffic-totals.rxWeek;
			assert totals.rxWeek+totals.txWeek==roundedUpLocalTraffic;
			
			localTraffic = totals.rxMonth+totals.txMonth;

			roundedUpLocalTraffic = adjustTotalUsage(localTraffic,planTraffic);

			roundingDiff = roundedUpLocalTraffic-localTraffic;
			totals.rxMonth+=roundingDiff*(totals.rxMonth/(double)localTraffic);
			totals.txMonth=roundedUpLocalTraffic-totals.rxMonth;
			assert totals.rxMonth+totals.txMonth==roundedUpLocalTraffic;

			if(Log.isLoggable("3gwp.LocalPackageRule",Log.DEBUG)) Log.d("3gwp.LocalPackageRule",String.format(
					"LocalCountInPackagesRule: rounded up local traffic totals (cause: %s)",delta.source)); 
		} else {
			// The plan is rounded first because the day, week and month calls receive the already
			// rounded plan value.
			totals.rxPlan = adjustRxUsage( totals.rxPlan,totals.rxPlan);
			totals.rxDay  = adjustRxUsage(totals.rxDay,totals.rxPlan);
			totals.rxWeek = adjustRxUsage(totals.rxWeek,totals.rxPlan);
			totals.rxMonth= adjustRxUsage(totals.rxMonth,totals.rxPlan);
			totals.txPlan = adjustTxUsage( totals.txPlan,totals.txPlan);
			totals.txDay  = adjustTxUsage(totals.txDay,totals.txPlan);
			totals.txWeek = adjustTxUsage(totals.txWeek,totals.txPlan);
			totals.txMonth= adjustTxUsage(totals.txMonth,totals.txPlan);
			if(Log.isLoggable("3gwp.LocalPackageRule",Log.DEBUG)) Log.d("3gwp.LocalPackageRule",String.format(
					"LocalCountInPackagesRule: rounded up local traffic - rx & tx individually (cause: %s)",delta.source)); 
		}
	}

	public LocalCountInPackagesRule(Context context,long start, boolean addExtraPlanUnit, boolean addExtraDayUnit,boolean addExtraWeekUnit,
			int startOfWeek,boolean addExtraMonthUnit) {
		super(context,start, addExtraPlanUnit,addExtraDayUnit, addExtraWeekUnit,startOfWeek, addExtraMonthUnit);
	}

	@Override
	protected final ConnectionState getConnectionType() { return ConnectionState.CONNECTED_LOCAL; }	

}

package net.cyronor.android.g3watchdogpro.rule;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.net.UsageSnapshot;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage;

/**
 * Roaming traffic counted in packages: roaming totals are rounded up to the package size.
 */
public class RoamingCountInPackagesRule extends PackageRule {

	public RoamingCountInPackagesRule(Context context, long packageSizeMb, boolean roundCombinedTotals, boolean ignoreUploads, 
			boolean ignoreDownloads, int rollOverPeriod, boolean pkgMode) {
		super(context, packageSizeMb, roundCombinedTotals, ignoreUploads, ignoreDownloads, rollOverPeriod, pkgMode);
	}

	@Override
    protected final NetMonitorService.ConnectionType getConnectionType() {
	    return NetMonitorService.ConnectionType.CONNECTED_ROAMING;
    }

	@Override
	public final void apply(Usage usage, UsageSnapshot snapshot) {

		// Combined mode rounds rx+tx up to whole packages and shares the padding pro rata. For
		// example, tx 200 and rx 400 rounded to 1000 give padding 400. Tx gets 133.33 and rx
		// 266.67; the long += truncates tx to 333 and the cycle rx takes the rest, giving 667.
		if (roundCombinedTotals) {
			// rounded up totals (rx + tx) match the amount of packages; the rounding is shared pro rata between rx and tx
			
			// Rounded total for billing cycle
			long new_usage_bc = (usage.roamingTxCycle + usage.roamingRxCycle);
			// For the cycle, both arguments are the cycle total itself; day, week and month pass
			// the cycle total as the second argument.
			long new_usage_bc_ceil = roundUpTotal(new_usage_bc, new_usage_bc);
			long remaining_usage = new_usage_bc_ceil - new_usage_bc;

			// update billing cycle totals 
			double t_diff = remaining_usage * ((double) usage.roamingTxCycle / new_usage_bc);
			usage.roamingTxCycle += t_diff;
			// Rx takes the rest of the rounded total, so the cycle totals match the package multiple.
			usage.roamingRxCycle = new_usage_bc_ceil - usage.roamingTxCycle;
			assert usage.roamingRxCycle + usage.roamingTxCycle == new_usage_bc_ceil;

			// update day totals, rounded against the billing cycle total
			long new_usage_day = usage.roamingTxDay + usage.roamingRxDay;
			// Day, week and month padding is each split by its own rx/tx ratio, not the cycle's.
			long new_usage_day_ceil = roundUpTotal(new_usage_day, new_usage_bc);
			long remaining_usage_day = new_usage_day_ceil - new_usage_day;
			t_diff = remaining_usage_day * ((double) usage.roamingRxDay / new_usage_day);
			usage.roamingRxDay += t_diff;
			usage.roamingTxDay = new_usage_day_ceil - usage.roamingRxDay;
			assert usage.roamingRxDay + usage.roamingTxDay == new_usage_day_ceil;
			
			// update week totals
			long new_usage_week = usage.roamingTxWeek + usage.roamingRxWeek;
			long new_usage_week_ceil = roundUpTotal(new_usage_week, new_usage_bc);
			long remaining_usage_week = new_usage_week_ceil - new_usage_week;
			t_diff = remaining_usage_week * ((double) usage.roamingRxWeek / new_usage_week);
			usage.roamingRxWeek += t_diff;
			usage.roamingTxWeek = new_usage_week_ceil - usage.roamingRxWeek;
			assert usage.roamingRxWeek + usage.roamingTxWeek == new_usage_week_ceil;
	
			// update month totals
			long new_usage_month = usage.roamingRxMonth + usage.roamingTxMonth;
			long new_usage_month_ceil = roundUpTotal(new_usage_month, new_usage_bc);
			long remaining_usage_month = new_usage_month_ceil - new_usage_month;
			t_diff = remaining_usage_month * ((double) usage.roamingRxMonth / new_usage_month);
			usage.roamingRxMonth += t_diff;
			usage.roamingTxMonth = new_usage_month_ceil - usage.roamingRxMonth;
			assert usage.roamingRxMonth + usage.roamingTxMonth == new_usage_month_ceil;
	
			if (Log.isLoggable("3gwp.RoamgPackageRule", Log.DEBUG)) Log.d("3gwp.RoamgPackageRule", String.format("RoamingCountInPackagesRule: rounded up roaming traffic totals (cause: %s)", snapshot.counterState));					
		} else {
			// rx and tx totals are each rounded up independently
			
			// update billing cycle totals
			usage.roamingRxCycle = roundUpRx(usage.roamingRxCycle, usage.roamingRxCycle);
			// update day totals
			usage.roamingRxDay = roundUpRx(usage.roamingRxDay, usage.roamingRxCycle);
			// update week totals
			usage.roamingRxWeek = roundUpRx(usage.roamingRxWeek, usage.roamingRxCycle);
			// update month totals
			usage.roamingRxMonth = roundUpRx(usage.roamingRxMonth, usage.roamingRxCycle);
	
			// The cycle must be rounded first, because the day, week and month calls take the
			// already-rounded cycle value as their second argument.
			usage.roamingTxCycle = roundUpTx(usage.roamingTxCycle, usage.roamingTxCycle);
			usage.roamingTxDay = roundUpTx(usage.roamingTxDay, usage.roamingTxCycle);
			usage.roamingTxWeek = roundUpTx(usage.roamingTxWeek, usage.roamingTxCycle);
			usage.roamingTxMonth = roundUpTx(usage.roamingTxMonth, usage.roamingTxCycle);

			if (Log.isLoggable("3gwp.RoamgPackageRule", Log.DEBUG)) Log.d("3gwp.RoamgPackageRule", String.format("RoamingCountInPackagesRule: rounded up roaming traffic - rx & tx individually (cause: %s)", snapshot.counterState));			
		}
	
	}


}

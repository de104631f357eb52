/*
 * Week-level history: hands BaseHistory the week column names, reusing rxWeek/txWeek for the Wi-Fi
 * table, and groups every network type by the week column.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

public final class WeekHistory extends BaseHistory
{
	private static final Period period4 = Period.WEEK;
	
	public WeekHistory(Context context)
	{
	    // For WEEK, gap filling steps back seven days per entry.
	    super(context, period4,
	    	"rxWeek", "txWeek",
	        "rxRoamingWeek", "txRoamingWeek",
	    	"rxWeek", "txWeek" );
	}
	
	@Override
	public final String getPeriodColumn(NetworkType usageType)
	{
		// Same column whatever the network type
		return "week";
	}
	
}

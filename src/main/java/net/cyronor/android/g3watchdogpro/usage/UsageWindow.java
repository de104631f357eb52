/*
 * Package-private holder tying one BilledUsageDaoDb source to day, week and month boundary
 * calendars and a BilledUsage. The constructor stores the given references directly, and every
 * field except source stays reassignable.
 */
package net.cyronor.android.g3watchdogpro.usage;

import java.util.Calendar;

final class UsageWindow {
    final BilledUsageDaoDb source;
    Calendar dayStart, dayEnd;
    /**
     * The week has only a start, with no matching end field.
     */
    Calendar weekStart;
    Calendar monthStart, monthEnd;
    BilledUsage billed;
    
	UsageWindow(BilledUsageDaoDb source,
				Calendar dayStart, Calendar dayEnd,
				Calendar weekStart,
				Calendar monthStart, Calendar monthEnd,
				BilledUsage billed) {
		this.source = source;
		this.dayStart = dayStart;
		this.dayEnd = dayEnd;
		this.weekStart = weekStart;
		this.monthStart = monthStart;
		this.monthEnd = monthEnd;
		this.billed = billed;
	}
}

package net.cyronor.android.g3watchdogpro.usage.byapp;

import java.util.Comparator;

/**
 * App usage comparator by descending {@code getRxTotal()} of the owner's usage
 * type, ties resolved by the owner's usage comparator.
 */
/* package */final class ByAppStartTimeComparator implements Comparator
{
	ByAppStartTimeComparator(AppUsageManager owner)
	{
		this.owner = owner;
	}


	@Override
	public final int compare(Object first, Object second)
	{
		AppUsage a = (AppUsage) first;
		AppUsage b = (AppUsage) second;
		// Primary ordering: highest value first
		UsageTally uc_a = a.getUsage(owner.usageType);
		UsageTally uc_b = b.getUsage(owner.usageType);
		// Negative when a has received more, so a sorts first; e.g. a=500, b=200 gives -300,
		// reduced to -1 below.
		long diff = uc_b.getRxTotal() - uc_a.getRxTotal();
		if(diff == 0)
		{
			// Secondary ordering: let the "UID by usage" comparator resolve the tie
			return owner.byUsageComparator.compare(a, b);
		}
		return (diff > 0) ? 1 : -1;
	}

	final AppUsageManager owner;

}

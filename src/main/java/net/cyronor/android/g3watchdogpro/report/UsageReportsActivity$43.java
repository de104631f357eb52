/*
 * Static lookup tables that turn constants into fixed case numbers starting at 1, one table each
 * for usage period type, data-disabler state, report mode and network type. The PeriodType,
 * DataDisabler.State and NetworkType tables are sized by values().length and indexed by the
 * constant's ordinal; for example WEEK's slot holds 2. Slots that get no assignment stay 0.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.net.disabling.DataDisabler;
import net.cyronor.android.g3watchdogpro.usage.UsageQuery;

final class UsageReportsActivity$43
{

	static final int $SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$PeriodType[] = new int[UsageQuery.PeriodType.values().length];
	static final int $SwitchMap$net$cyronor$android$g3watchdogpro$net$disabling$DataDisabler$State[];
	static final int modeIndices[];
	static final int $SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$NetworkType[];

	static
	{
		// Each assignment has its own try, so a NoSuchFieldError, thrown when a referenced
		// constant is absent at run time, leaves only that slot at 0 while the others are still
		// filled.
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$PeriodType[UsageQuery.PeriodType.DAY.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$PeriodType[UsageQuery.PeriodType.WEEK.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$PeriodType[UsageQuery.PeriodType.MONTH.ordinal()] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$PeriodType[UsageQuery.PeriodType.PLAN.ordinal()] = 4;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		$SwitchMap$net$cyronor$android$g3watchdogpro$net$disabling$DataDisabler$State = new int[DataDisabler.State.values().length];
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$net$disabling$DataDisabler$State[DataDisabler.State.DISABLED.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$net$disabling$DataDisabler$State[DataDisabler.State.ENABLED.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		modeIndices = new int[UsageReportsActivity.Mode.values().length];
		try
		{
			// Unlike the other tables, modeIndices is indexed by the Mode value minus one, so
			// FIRST lands in slot FIRST - 1 and maps to 1.
			modeIndices[UsageReportsActivity.Mode.FIRST - 1] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			modeIndices[UsageReportsActivity.Mode.SECOND - 1] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			modeIndices[UsageReportsActivity.Mode.THIRD - 1] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$NetworkType = new int[UsageQuery.NetworkType.values().length];
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$NetworkType[UsageQuery.NetworkType.LOCAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$NetworkType[UsageQuery.NetworkType.ROAMING.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$usage$UsageQuery$NetworkType[UsageQuery.NetworkType.WIFI.ordinal()] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror) { }
	}
}

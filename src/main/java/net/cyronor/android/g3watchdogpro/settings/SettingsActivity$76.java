/*
 * Builds four static int tables, sized by the values() arrays of QuotaPeriodType, NetworkType,
 * Section and EstimationMode. Each table gets small case numbers 1 to 3 at fixed positions. Every
 * store sits in its own try block that catches NoSuchFieldError. A missing constant therefore
 * leaves that slot at 0 and does not stop the tables that follow from filling.
 */
package net.cyronor.android.g3watchdogpro.settings;

final class SettingsActivity$76
{

	/**
	 * Only the quota period table is allocated at its declaration. The other three are allocated
	 * inside the static block, just before their own entries are filled.
	 */
	static final int[] quotaPeriodTypeMap = new int[SettingsManager.QuotaPeriodType.values().length];
	static final int[] networkTypeMap;
	static final int[] sectionMap;
	static final int[] $SwitchMap$net$cyronor$android$g3watchdogpro$settings$SettingsManager$EstimationMode;

	static 
	{
		try
		{
			quotaPeriodTypeMap[SettingsManager.QuotaPeriodType.DAYS - 1] = 1;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			quotaPeriodTypeMap[SettingsManager.QuotaPeriodType.WEEKLY - 1] = 2;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			quotaPeriodTypeMap[SettingsManager.QuotaPeriodType.MONTHLY - 1] = 3;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		networkTypeMap = new int[SettingsManager.NetworkType.values().length];
		try
		{
			networkTypeMap[SettingsManager.NetworkType.MOBILE - 1] = 1;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			networkTypeMap[SettingsManager.NetworkType.WIFI - 1] = 2;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		sectionMap = new int[SettingsManager.Section.values().length];
		try
		{
			sectionMap[SettingsManager.Section.ESTIMATION - 1] = 1;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			sectionMap[SettingsManager.Section.REPORTS - 1] = 2;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			sectionMap[SettingsManager.Section.ALERTS - 1] = 3;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		// The estimation mode table is indexed by ordinal(): AMNESIC maps to 1, MOVING_AVERAGE to
		// 2 and MIXED to 3, and any other mode stays 0.
		$SwitchMap$net$cyronor$android$g3watchdogpro$settings$SettingsManager$EstimationMode = new int[SettingsManager.EstimationMode.values().length];
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$settings$SettingsManager$EstimationMode[SettingsManager.EstimationMode.AMNESIC.ordinal()] = 1;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$settings$SettingsManager$EstimationMode[SettingsManager.EstimationMode.MOVING_AVERAGE.ordinal()] = 2;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
		try
		{
			$SwitchMap$net$cyronor$android$g3watchdogpro$settings$SettingsManager$EstimationMode[SettingsManager.EstimationMode.MIXED.ordinal()] = 3;
		}
		catch(NoSuchFieldError nosuchfielderror) { }
	}
}

/*
 * Tables that turn an enum constant's ordinal into a fixed case number for switch statements. Each
 * array is sized to the enum's current values().length, and the static block fills the slots in
 * declaration order of the case numbers, starting at 1. A slot that is never filled stays 0, which
 * matches no case, so a switch through the table takes its default branch. Each assignment has its
 * own NoSuchFieldError catch: if one constant cannot be resolved at run time, only its slot is
 * left at 0 and the rest of the table is still built. For example, UsageLevel.WARNING maps to 2
 * wherever its ordinal falls in the enum.
 */
package net.cyronor.android.g3watchdogpro.service;

import net.cyronor.android.g3watchdogpro.settings.DisplayCondition;
import net.cyronor.android.g3watchdogpro.settings.DisplayedCounter;
import net.cyronor.android.g3watchdogpro.settings.PeriodUnit;

/**
 * Ordinal lookup tables used by switch statements on enums.
 */
final class SwitchMaps
{
    /**
     * Unlike the other three arrays, this one is allocated in its field initializer, which runs
     * before the static block below.
     */
    static final int[] $SwitchMap$net$cyronor$android$g3watchdogpro$settings$PeriodUnit =
            new int[PeriodUnit.values().length];
    static final int[] $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition;
    static final int[] $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel;
    static final int[] $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter;
    static
    {
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$PeriodUnit[PeriodUnit.DAY.ordinal()] = 1; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$PeriodUnit[PeriodUnit.WEEK.ordinal()] = 2; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$PeriodUnit[PeriodUnit.MONTH.ordinal()] = 3; }
        catch(NoSuchFieldError e) { }
        // The other three arrays are created just before their slots are filled; reading one of
        // them before this class is initialized is not possible, because any access triggers the
        // static block first.
        $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition = new int[DisplayCondition.values().length];
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition[DisplayCondition.ALWAYS.ordinal()] = 1; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition[DisplayCondition.NEVER.ordinal()] = 2; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition[DisplayCondition.IF_3G_ON.ordinal()] = 3; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition[DisplayCondition.OVER_WARNING.ordinal()] = 4; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayCondition[DisplayCondition.OVER_QUOTA.ordinal()] = 5; }
        catch(NoSuchFieldError e) { }
        $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel = new int[UsageLevel.values().length];
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel[UsageLevel.OK.ordinal()] = 1; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel[UsageLevel.WARNING.ordinal()] = 2; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel[UsageLevel.CRITICAL.ordinal()] = 3; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$service$UsageLevel[UsageLevel.UNDETERMINED.ordinal()] = 4; }
        catch(NoSuchFieldError e) { }
        $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter = new int[DisplayedCounter.values().length];
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.PLAN_USED.ordinal()] = 1; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.PLAN_LEFT.ordinal()] = 2; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.PLAN_PREDICTED.ordinal()] = 3; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.DAY_USED.ordinal()] = 4; }
        catch(NoSuchFieldError e) { }
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.DAY_LEFT.ordinal()] = 5; }
        catch(NoSuchFieldError e) { }
        // DAY_PREDICTED gets 6, the last of the six DisplayedCounter cases; any constant added to
        // that enum later keeps slot 0.
        try { $SwitchMap$net$cyronor$android$g3watchdogpro$settings$DisplayedCounter[DisplayedCounter.DAY_PREDICTED.ordinal()] = 6; }
        catch(NoSuchFieldError e) { }
    }
}

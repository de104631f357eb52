/*
 * Holds four lookup tables that turn an enum constant's ordinal into a small case number, so code
 * can switch on that number. Each table is sized to its enum's constant count at run time. Each
 * listed constant gets a number counting up from 1, and any constant not listed keeps 0.
 */
package net.cyronor.android.g3watchdogpro.report;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkAccessState;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

/** Ordinal lookup tables used when switching on enums. */
final class EnumSwitchMaps {
    /**
     * Created in its declaration, which runs before the static block, so the block can fill it.
     * The other three tables are created inside the block before their entries are set.
     */
    static final int[] period = new int[Period.values().length];
    static final int[] networkAccessState;
    static final int[] connectionType;
    static final int[] networkType;
    static {
        // Each assignment has its own NoSuchFieldError guard. A constant missing from the enum at
        // run time skips only that entry, which stays 0.
        try { period[Period.DAY.ordinal()] = 1; } catch (NoSuchFieldError ignore) {}
        try { period[Period.WEEK.ordinal()] = 2; } catch (NoSuchFieldError ignore) {}
        try { period[Period.MONTH.ordinal()] = 3; } catch (NoSuchFieldError ignore) {}
        try { period[Period.PLAN.ordinal()] = 4; } catch (NoSuchFieldError ignore) {}
        networkAccessState = new int[NetworkAccessState.values().length];
        try { networkAccessState[NetworkAccessState.DISABLED.ordinal()] = 1; } catch (NoSuchFieldError ignore) {}
        try { networkAccessState[NetworkAccessState.ENABLED.ordinal()] = 2; } catch (NoSuchFieldError ignore) {}
        connectionType = new int[ConnectionType.values().length];
        try { connectionType[ConnectionType.LOCAL.ordinal()] = 1; } catch (NoSuchFieldError ignore) {}
        try { connectionType[ConnectionType.ROAMING.ordinal()] = 2; } catch (NoSuchFieldError ignore) {}
        try { connectionType[ConnectionType.WIFI.ordinal()] = 3; } catch (NoSuchFieldError ignore) {}
        networkType = new int[NetworkType.values().length];
        // Only LOCAL and ROAMING get numbers; any other NetworkType constant maps to 0.
        try { networkType[NetworkType.LOCAL.ordinal()] = 1; } catch (NoSuchFieldError ignore) {}
        try { networkType[NetworkType.ROAMING.ordinal()] = 2; } catch (NoSuchFieldError ignore) {}
    }
}

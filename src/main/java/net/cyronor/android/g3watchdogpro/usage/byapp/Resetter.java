package net.cyronor.android.g3watchdogpro.usage.byapp;

import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.exception.NotImplementedException;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

/**
 * Resets per-app usage; derived classes define how each entry is reset.
 */
class Resetter {

    private NetworkType usageType;
    final AppUsageManager owner;

    public Resetter(AppUsageManager usage, NetworkType usageType) {
        this.owner = usage;
        this.usageType = usageType;
    }

    /**
     * Resets usage of all monitored apps.
     * Uninstalled apps left without usage are removed.
     * @param store true -> the reset entries are stored in the database within
     *  a transaction, false -> they are not stored
     */
    final void reset(boolean store) {
        // With store false, nothing is stored, but erased apps are still deleted from the
        // database, outside any transaction.
        if (store)
            owner.database.beginTransaction();
        try
        {
            // Reset usage.
            // Collect to-be-erased apps because of null usage so we can remove from db later.
            List<Integer> erasables = new ArrayList();
            // Uids are collected and removed after the loop, since removing from monitoredApps
            // inside it would disturb the iteration over its values.
            for (AppUsage u : owner.monitoredApps.values())
            {
                // Both resets run before hasUsage(), so the erase check sees the entry after
                // reset.
                resetEntry(u);
                u.resetCounters(usageType);  // counters
                // Uninstalled apps without usage are erased, the others stored.
                if (u.uninstalled && !u.hasUsage())
                    erasables.add(Integer.valueOf(u.uid));
                else if (store)
                    owner.database.storeAppUsage(u);
            }
            // Finally, remove null-usage uninstalled apps.
            if (!erasables.isEmpty())
            {
                for (int uid : erasables)
                {
                    owner.monitoredApps.remove(Integer.valueOf(uid));
                    owner.database.deleteAppUsage(uid);
                }
            }
            if (store)
                owner.database.commitTransaction();
        }
        catch (Exception e)
        {
            // On failure the transaction ends without commitTransaction; counters already reset
            // and apps already removed in memory stay that way.
            if (store)
                owner.database.endTransaction();
            throw new AppException(e, "3gwp.AppUsageMgr", "Resetter: Can't reset usage per app)");
        }
    }

    /**
     * The base version always throws; every subclass must override it.
     */
    void resetEntry(AppUsage u) {
        throw new NotImplementedException("Should override Resetter.resetUsage() in derived classes");
    }
}

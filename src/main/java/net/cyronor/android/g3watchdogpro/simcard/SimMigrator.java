/*
 * Moves data recorded under one SIM card's IMSI to another. findMigrationPlan compares the IMSI
 * read from the current SIM with the SIM cards known to the raw usage store and returns the others
 * as candidates, or null when there is nothing to migrate. migrateSimCard first runs an automatic
 * database backup. Only if that succeeds does it rewrite the IMSI in raw, billed, app and Wi-Fi
 * usages and in stored settings, inside one SQLite transaction that is committed only when every
 * step reports success.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbBackupManager;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2.SimCardInfo;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.RawUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Migration of IMSI for existing entries (raw usages, billed usages, app usages, wifi usages, config).
 */
public class SimMigrator {

    private static final String TAG = "3gwp.SimMigrator";

    /**
     * Result of findMigrationPlan: imsi is the current SIM's IMSI and otherSims holds the stored
     * SIM cards with a different IMSI; it is never empty when built there.
     */
    public static final class SimMigrationPlan implements Serializable {
        public long imsi;
        public SimCardInfo[] otherSims;
        public SimMigrationPlan(final long p_imsi, final SimCardInfo[] p_otherSims) {
            imsi = p_imsi;
            otherSims = p_otherSims;
        }
    }


    public static SimMigrationPlan findMigrationPlan(final Context ctx) {
        // Check current SIM IMSI
        final long imsi = SimCardHelper2.readImsi(ctx);
        // No SIM or the CDMA pseudo IMSI (NO_IMSI - 3 = -3, what readImsi returns on CDMA without
        // a subscriber ID) yields no plan.
        if ((imsi == SimCardHelper2.NO_IMSI) || (imsi == SimCardHelper2.NO_IMSI - 3))  { return null; }

        // Find orphan SIM cards, i.e. registered but different from current SIM card
        final SimCardInfo[] allSimCards = RawUsageDaoImpl.requireInstance().getSimCards(true);
        final List<SimCardInfo> otherSims = new ArrayList<SimCardInfo>();
        for (final SimCardInfo simCard : allSimCards) {
            // Cards are matched by IMSI only; display names play no part.
            if (simCard.imsi != imsi) { otherSims.add(simCard); }
        }
        final int jCount = otherSims.size();
        // Null when no stored card differs from the current SIM, including when none is stored.
        return (jCount == 0) ? null : new SimMigrationPlan(imsi, otherSims.toArray(new SimCardInfo[jCount]));
    }


    //=== IMSI migration ===========================================================

    public static OperationResult migrateSimCard(final Context ctx, final long p_oldImsi, final long p_newImsi) {
        // Checked only when Java assertions are enabled; otherwise equal IMSIs go through the
        // whole migration.
        assert (p_newImsi != p_oldImsi);

        final SettingsManager settingsMngr = SettingsManager.getInstance(ctx);
        final RawUsageProvider rawUsageDao =
                RawUsageDaoImpl.getInstance(ctx, settingsMngr);
        final UsageProvider billedUsageDao =
                BilledUsageDaoDb.getInstance(ctx, settingsMngr);
        final WifiUsageProvider wifiUsageDao =
                WifiUsageDaoDbImpl.getInstance(ctx, settingsMngr);
        final SettingsDao settingsStore = SettingsDao.getInstance(ctx);
        final AppUsageDao appUsageDao = AppUsageDao.getInstance(ctx, settingsMngr);
        // The backup runs before any change; if it fails nothing is migrated and its message is
        // wrapped in the failure text.
        OperationResult opRes = DbBackupManager.getInstance(
                ctx, rawUsageDao, billedUsageDao, wifiUsageDao, settingsStore, appUsageDao)
                .performAutoBackup(false);
        if (! opRes.success) {
            opRes.message = ctx.getString(R.string.dbSimMigrateFail, opRes.message);
            Log.e(TAG, opRes.message);
        } else {
            final SQLiteDatabase db = DbOpenHelper.getExistingInstance().getWritableDatabase();
            // All five rewrites share this transaction; endTransaction in the finally block
            // commits only if setTransactionSuccessful was reached and rolls back otherwise, also
            // when a step throws.
            db.beginTransaction();
            try {
                // migrate raw usages
                opRes = rawUsageDao.getRange(p_oldImsi, p_newImsi);
                // Each step runs only if the previous one succeeded, so opRes ends up holding
                // either the last success or the first failure, whose message is wrapped below.
                if (opRes.success) {
                    // migrate billed usages
                    opRes = billedUsageDao.getRange(p_oldImsi, p_newImsi);
                }
                if (opRes.success) {
                    // migrate app usages
                    opRes = appUsageDao.updateImsi(p_oldImsi, p_newImsi);
                }
                if (opRes.success) {
                    // migrate Wifi usages
                    opRes = wifiUsageDao.getRange(p_oldImsi, p_newImsi);
                }
                if (opRes.success) {
                    // migrate config
                    opRes = settingsStore.updateImsi(p_oldImsi, p_newImsi);
                }
                if (opRes.success) {
                    opRes.message = ctx.getString(R.string.dbSimMigratedOk, p_oldImsi, p_newImsi);
                    Log.i(TAG, opRes.message);
                    db.setTransactionSuccessful();
                } else {
                    opRes.message = ctx.getString(R.string.dbSimMigrateFail, opRes.message);
                    Log.e(TAG, opRes.message);
                }
            } finally {
                db.endTransaction();
            }
        }

        return opRes;
    }

}

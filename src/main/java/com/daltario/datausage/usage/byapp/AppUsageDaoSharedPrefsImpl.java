/*
 * Stores AppUsage records in the private SharedPreferences file APP_USAGE, one string entry per
 * uid, keyed by the uid in decimal with the record's toCsv line as value. A process-wide singleton
 * is built once from a Context and then fetched with getInstance. Writes share one Editor guarded
 * by a nesting counter: startTransaction opens the editor only at depth zero and only the
 * outermost commit writes, so methods that each open and commit can be grouped into one write.
 * Every public method is synchronized on the instance.
 */
package com.daltario.datausage.usage.byapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AppUsageDaoSharedPrefsImpl implements AppUsageDao {

    private static final String TAG = "3gwp.AppUsageDaoSPImpl";

    public static final String APP_USAGE_STORE_ID = "APP_USAGE";

    private static AppUsageDaoSharedPrefsImpl singleton = null;

    private final Context context;
    private final SharedPreferences storage;
    private SharedPreferences.Editor editor;
    private int transactionNestingLevel = 0;

    private AppUsageDaoSharedPrefsImpl(final Context context) {
        this.context = context;
        this.storage = context.getSharedPreferences(APP_USAGE_STORE_ID, Context.MODE_PRIVATE);
        this.editor = null;
        this.transactionNestingLevel = 0;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static synchronized AppUsageDaoSharedPrefsImpl createOrGetInstance(final Context context) {
        if (singleton == null) {
            singleton = new AppUsageDaoSharedPrefsImpl(context);
        }
        return singleton;
    }

    public static synchronized AppUsageDaoSharedPrefsImpl getInstance() {
        if (singleton == null) {
            // createOrGetInstance must have run before this is called.
            throw new G3WatchdogException(TAG, "Can't get AppUsageDaoSharedPrefsImpl singleton: not created yet.");
        }
        return singleton;
    }

    // AppUsage

    @Override
    public synchronized List<AppUsage> loadAppUsages() {
        final List<AppUsage> appUsages = new ArrayList<AppUsage>();

        // getAll reflects committed data only, so edits pending in an open transaction are not
        // seen; non-string entries are logged and skipped.
        for (final Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            final Object obj = entry.getValue();
            if (obj instanceof String) {
                appUsages.add(AppUsage.createFromCsv((String) obj));
            } else {
                LogUtils.error(context, "AppUsageDaoSharedPrefsImpl.loadAppUsages", new Exception("the data is not string, it is " + obj));
            }
        }
        return appUsages;
    }

    @Override
    public synchronized void storeAppUsages(final Collection<AppUsage> appUsages) {
        startTransaction();
        for (final AppUsage appUsage : appUsages) {
            // All records go through one editor, so they land in a single write; an existing entry
            // for the same uid is replaced.
            editor.putString(Integer.toString(appUsage.uid), appUsage.toCsv());
        }
        commit();
    }

    @Override
    public synchronized AppUsage loadAppUsage(final int uid) {
        AppUsage appUsage = null;
        final String appUsageAsCsv = storage.getString(Integer.toString(uid), null);
        if (appUsageAsCsv != null) {
            appUsage = AppUsage.createFromCsv(appUsageAsCsv);
        }
        return appUsage;
    }

    @Override
    public synchronized void storeAppUsage(final AppUsage appUsage) {
        startTransaction();
        editor.putString(Integer.toString(appUsage.uid), appUsage.toCsv());
        commit();
    }

    @Override
    public synchronized boolean deleteAppUsage(final int uid) {
        final String uidKey = Integer.toString(uid);
        boolean removed = false;

        // Checks committed data only; when the key is absent, no transaction is opened and false
        // is returned.
        if (storage.contains(uidKey)) {
            startTransaction();
            editor.remove(uidKey);
            commit();
            removed = true;
        }
        return removed;
    }

    @Override
    public synchronized int clear() {
        // Counted from committed data before clearing, so inside an open transaction the count
        // ignores pending edits.
        final int size = storage.getAll().size();
        startTransaction();
        editor.clear();
        commit();

        return size;
    }

    // Export / import

    @Override
    public synchronized List<String> getDataToExport() {

        final List<String> csv = new ArrayList<String>();

        for (final AppUsage appUsage : loadAppUsages()) {
            csv.add(appUsage.toCsv());
        }
        return csv;
    }

    @Override
    public synchronized void importData(final List<String> data, final Calendar backupTimestamp) {

        // When called outside another transaction, this outer level makes clear and each
        // storeAppUsage only adjust the nesting depth, and the final commit writes the cleared
        // store and imported records together. If parsing any line throws, rollback at this depth
        // drops the editor and the stored data stays as it was.
        startTransaction();
        boolean imported = false;
        try {
            clear();
            for (final String csv : data) {
                storeAppUsage(AppUsage.createFromCsv(csv));
            }
            imported = true;
        } finally {
            if (imported) {
                commit();
            } else {
                rollback();
            }
        }
    }

    // Transaction methods
    @Override
    public synchronized void startTransaction() {
        // Only the outermost start creates an editor; nested starts reuse it.
        if (transactionNestingLevel == 0) {
            editor = storage.edit();
        }
        transactionNestingLevel++;
    }

    @Override
    public synchronized void commit() {
        // A commit with no open transaction is ignored.
        if (transactionNestingLevel > 0) {
            if (--transactionNestingLevel == 0) {

                // Outermost transaction ended: write the pending changes
                editor.commit();
                // editor.commit writes synchronously; dropping the editor afterwards makes the
                // next outermost startTransaction open a fresh one.
                editor = null;
            }
        }
    }

    @Override
    public synchronized void rollback() {
        if (transactionNestingLevel > 0) {
            // A nested rollback only lowers the depth, so a later outer commit still writes the
            // pending edits; they are discarded only when the outermost level rolls back.
            if (--transactionNestingLevel == 0) {
                // Rollback
                editor = null;
            }
        }
    }
}

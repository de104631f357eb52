/*
 * Runs a history repair off the UI thread. onPreExecute shows an hourglass. doInBackground calls
 * DbHistoryFixer.fixHistory under the NetMonitorService lock and, on success, reloads usage
 * through NetworkMonitor. onPostExecute dismisses the hourglass and reports the result through the
 * Notifier, or shows an alert when none was given.
 */
package net.cyronor.android.g3watchdogpro.db;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.cyronor.android.g3watchdogpro.net.NetworkMonitor;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * {@link DbHistoryFixer} long running background task impl.
 */
final class HistoryFixTask extends AsyncTask {
    
    final DbHistoryFixer owner;
    final SherlockFragmentActivity activity;
    final DbBackupManager backupManager;
    final BillingPlan target;
    final int mode;
    final Notifier listener;
    
    HistoryFixTask(DbHistoryFixer owner, SherlockFragmentActivity activity,
            DbBackupManager backupManager, BillingPlan target,
            int mode, Notifier notifier) {
        this.owner = owner;
        this.activity = activity;
        this.backupManager = backupManager;
        this.target = target;
        this.mode = mode;
        this.listener = notifier;
    }

    protected final Object doInBackground(Object... aparams) {
        OperationResult result = (OperationResult)repairInBackground();
        return result;
    }

    protected final void onPostExecute(Object obj) {
        OperationResult result = (OperationResult)obj;
        try {
            // Errors while dismissing the hourglass are ignored so that the result is still
            // reported.
            AppUtils.dismissHourglass();
        }
        catch (Exception e) {
        }
        
        // Notify result
        if (listener != null) {
            listener.showMessage(activity, result);
        }
        else {
            AppUtils.showAlert(activity, result.message);
        }
    }

    protected final void onPreExecute() {
        AppUtils.showHourglass(activity);
    }
    
    private OperationResult repairInBackground() {
        // fixHistory takes the same lock again; Java monitors are reentrant, so this nesting does
        // not deadlock.
        synchronized (NetMonitorService.getLock()) {
            OperationResult result = owner.fixHistory(activity, backupManager,
                    target, mode);
            if (result.success) {
                NetworkMonitor.createInstance(activity).reloadUsage();
            }
            return result;
        }
    }
}

package net.cyronor.android.g3watchdogpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Iterator;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageStore;
import net.cyronor.android.g3watchdogpro.usage.RawUsageStore;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.UsageDao;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Historical usage fixer: repairs the usage history stored in the database.
 */
public final class DbHistoryFixer {
    
    private static final String LOG_TAG = "3gwp.DbHistoryFixer";
    
    /**
     * Shared default notifier.
     */
    public static Notifier listener = new ToastNotifier();
    
    private static DbHistoryFixer instance = null;
    private RawUsageStore usageStore;
	private BilledUsageStore billedStore;
	private BillingRules usageRecords;
	private UsageDao wifiStore;
    private SQLiteDatabase database;
    
    /**
     * The first call fixes the stores used. Arguments passed on later calls are ignored.
     */
    public static synchronized DbHistoryFixer getInstance(RawUsageStore usageStore,
    		BillingRules usageRecords, UsageDao wifiStore) {
    	if (instance == null) {
    		instance = new DbHistoryFixer(usageStore, usageRecords, wifiStore);
    	}
    	return instance;
    }
    
    private DbHistoryFixer(RawUsageStore usageStore, BillingRules usageRecords,
    		UsageDao wifiStore) {
    	this.usageStore = usageStore;
    	this.usageRecords = usageRecords;
    	this.billedStore = usageRecords.getBilledStore();
    	this.wifiStore = wifiStore;
        // Opened once here and reused for every repair transaction.
        this.database = DbOpenHelper.getInstance().getWritableDatabase();
   }
    
    /**
     * Repairs history in a background task and reports the status via notifier.
     * @param activity caller activity
     * @param backupManager optional backup manager used to auto-backup before
     * applying fixes to plan data. If null, skip backup
     * @param mode repair mode
     * @param notifier notifier to report the result to; if null an alert is shown
     */
    public final void fixInBackground(SherlockFragmentActivity activity, DbBackupManager backupManager,
    		int mode, Notifier notifier) {
    	new HistoryFixTask(this, activity, backupManager, null,
    			mode, notifier).execute();
    }
    
    /**
     * Repairs history in the current thread context.
     * @param context caller context
     * @param backupManager optional backup manager used to auto-backup before
     * applying fixes to plan data. If null, skip backup
     * @param target plan to target data repair to
     * @param mode repair mode
     * @return repair operation result - success status plus report message
     */
    public final OperationResult fixHistory(Context context, DbBackupManager backupManager,
    		BillingPlan target, int mode) {
    	// The service lock is reentrant, so HistoryFixTask can already hold it when calling this.
    	synchronized (NetMonitorService.getLock()) {
    	    database.beginTransaction();
    		try {
    			// If a backup is requested, don't run repair after a failed backup
            	if (backupManager != null) {
            		// Passing false leaves the auto-backup rotation paths unchanged. A failed
            		// backup aborts the repair, and its message is wrapped in the repair error
            		// text.
            		OperationResult backupResult = backupManager.runAutoBackup(false);
    	    		if (!backupResult.success) {
    	    			backupResult.message = context.getString(R.string.dbCantRepair, backupResult.message);
    	    			return backupResult;
    	    		}
            	}

        		// Run fix queries
            	FixResult result = usageStore.getStatusFor(target, mode);
            	if (result.success) {
            		
                	// Update all rx/tx values to value within valid range
	            	final UsageHistory rawHistory = result.history;
	        		Iterator it = rawHistory.entries.values().iterator();
	        		while (it.hasNext()) {
	        			UsageEntry entry = (UsageEntry)it.next();
	        			NetworkType type = entry.networkType;
	        			// Each raw entry is rewritten with the day values from the billing rules.
	        			// Roaming entries take the roaming fields.
	        			Usage usage = usageRecords.computeBilledUsage(
	        					target.quota,
	        					entry.primaryValue,
	        					entry.secondaryValue,
	        					type);
	        			entry.primaryValue = (type == NetworkType.ROAMING
	        					? usage.rxRoamingDay
	        					: usage.rxDay);
	        			entry.secondaryValue = (type == NetworkType.ROAMING
	        					? usage.txRoamingDay
	        					: usage.txDay);
	        		}
	            	
	            	// Fix billed usage
	        		result = billedStore.getStatus(rawHistory, mode);
	            	if (result.success) {
	            		
	    				// Fix Wifi usage
	            	    result = wifiStore.repairDatabase(target, mode);
	            	    if (result.success) {
		            	    Log.i(LOG_TAG, result.message);
	    				    database.setTransactionSuccessful();
	            	    }
	            	}
            	}
            	// Reports the first failing step's result, or the Wifi step's result when every
            	// step succeeded.
            	return new OperationResult(result.success, result.message);
    		}
    		finally {
    			database.endTransaction();
    		}
    	}
    }

    /**
     * Same as {@link #fixHistory(Context, DbBackupManager, BillingPlan, int)}
     * without backup and with mode 0.
     */
	public final OperationResult fixHistoryWithoutBackup(Context context, BillingPlan target) {
		return fixHistory(context, null, target, 0);
	}
}

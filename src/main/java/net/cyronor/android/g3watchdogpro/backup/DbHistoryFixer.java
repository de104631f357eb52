package net.cyronor.android.g3watchdogpro.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageProvider;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * This helper class is used to "fix" current usage history to take into account billing rules.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class DbHistoryFixer {

	/**
	 * Static singleton instance.
	 */
	private static DbHistoryFixer instance = null;

	/**
	 * Gets the static singleton instance. Must be passed app services references upon initialization.
	 */
	public static synchronized DbHistoryFixer getInstance(RawUsageProvider usageMonitor, BillingRules store,
			WifiUsageProvider usageRecords) {
		// Only the first call's arguments are used. Later calls return the existing instance and
		// ignore what they pass.
		if (instance == null) {
			instance = new DbHistoryFixer(usageMonitor, store, usageRecords);
		}
		return instance;
	}

	private DbHistoryFixer(RawUsageProvider usageMonitor, BillingRules store, WifiUsageProvider usageRecords) {
		this.usageMonitor = usageMonitor;
		this.store = store;
		this.usageLog = store.getStore();
		this.usageRecords = usageRecords;
		// The database handle is fetched once here, so the DbOpenHelper instance must already
		// exist before the first getInstance() call.
		database = DbOpenHelper.getExistingInstance().getWritableDatabase();
	}

	private RawUsageProvider usageMonitor;
	private BillingRules store;
	private UsageProvider usageLog;
	private WifiUsageProvider usageRecords;
	private SQLiteDatabase database;

	/**
	 * Starts an asynchronous fix job. At job end, passes the result to the specified result handler, or shows the
	 * result message in a dialog when no handler is given.
	 */
	public final void fixInBackground(final SherlockFragmentActivity activity, final DbBackupManager backupManager,
			final int usageMonitorItemsDelta, final ResultHandler resultHandler) {
		new AsyncTask() {

			@Override
			protected final Object doInBackground(Object[] params) {
				return runFix();
			}

			@Override
			protected final void onPostExecute(Object result) {
				// This runs on the UI thread with the value returned by runFix().
				OperationResult rr = (OperationResult) result;
				try {
					Util2.dismissHourglassFragment();
				} catch (Exception e) {
					// Failures to dismiss the hourglass are ignored.
				}
				if (resultHandler != null) {
					// The activity is passed as the handler's context.
					resultHandler.onResult(activity, rr);
				} else {
					Util2.showAlertDialog(activity, rr.message);
				}
			}

			@Override
			protected final void onPreExecute() {
				Util2.showHourglassFragment(activity);
			}

			private OperationResult runFix() {
				synchronized (NetMonitorService.getMonitorLock()) {
					OperationResult r = fix(activity, backupManager, null, usageMonitorItemsDelta);

					// Force reloading of the network monitor state.
					if (r.success) {
						// The reload happens only on success, because a failed fix leaves the
						// database rolled back and unchanged. It runs under the same lock so the
						// monitor cannot act on stale state in between.
						NetworkMonitor2.getInstance(activity).reloadState();
					}

					return r;
				}
			}
		}.execute();
	}

	/**
	 * Performs the usage history data corrections. If a non-null backup manager is passed, a backup is taken before
	 * performing the fix. If the backup fails, the fix does nothing and reports failure.
	 */
	public final OperationResult fix(Context context, DbBackupManager backupManager, Period period,
			int usageMonitorItemsDelta) {
		// Java monitors are reentrant, so this lock can be taken again when fix() is called from
		// the background task, which already holds it. Holding it keeps the service from touching
		// usage data while the transaction is open.
		synchronized (NetMonitorService.getMonitorLock()) {
			// Fix operation is transactional.
			database.beginTransaction();

			OperationResult result;
			FixResult fixResult;
			try {
				// First make a backup if requested.
				if (backupManager != null) {
					OperationResult r = backupManager.performAutoBackup(false);
					if (!r.success) {
						// Operation failed. Transaction will be rolled back.
						r.message = context.getString(R.string.dbCantRepair, r.message);
						return r;
					}
				}

				// Read current usage non corrected snapshot.
				fixResult = usageMonitor.getResult(period, usageMonitorItemsDelta);

				if (fixResult.success) {
					UsageHistory history = fixResult.snapshot;

					// Fix every history entry one by one by applying the billing rules to it.
					for (UsageHistory.Entry e : history.entries.values()) {
						Usage.NetworkType nt = e.connectionType;
						BillingRules store = this.store;
						// The snapshot carries the IMSI; period is null when called from fixInBackground.
						long imsi = history.imsi;
						long received = e.received;
						long sent = e.sent;

						// Only LOCAL and ROAMING are handled. Assertions are usually off at run
						// time, so any other type goes through the local branches below.
						assert nt == Usage.NetworkType.LOCAL || nt == Usage.NetworkType.ROAMING;
						// Apply all matching counter rules on a new billed usage whose counters
						// for the entry's network type start at zero, so the rules total only
						// this entry's traffic.
						BilledUsage billed = store.createBilledUsage(imsi, received, sent, nt);

						// Set usage log entry values to be rule-corrected values. Now we're fixed.
						e.received = nt == Usage.NetworkType.ROAMING ? billed.rxRoamingDay : billed.rxDay;
						e.sent = nt == Usage.NetworkType.ROAMING ? billed.txRoamingDay : billed.txDay;
					}

					// Now, overwrite existing monitored usage entries with new corrected values.
					fixResult = usageLog.getResult(history, usageMonitorItemsDelta);

					if (fixResult.success) {
						// Also fix associated wifi usage records.
						fixResult = usageRecords.getResult(period, usageMonitorItemsDelta);

						if (fixResult.success) {
							Log.i("3gwp.DbHistoryFixer", fixResult.message);
							// The transaction is marked successful only when the history rewrite
							// and the wifi record fix both succeed. On any failure or exception,
							// endTransaction() in the finally block rolls back every write,
							// including the early return after a failed backup.
							database.setTransactionSuccessful();
						}
					}
				}
			} finally {
				database.endTransaction();
			}

			// If an exception escapes the try block, it propagates after the rollback and this
			// line is not reached.
			result = new OperationResult(fixResult.success, fixResult.message);

			return result;
		}
	}

	/**
	 * Fixes the specified period without taking a backup.
	 */
	public final OperationResult fixPeriod(Context context, Period period) {
		return fix(context, null, period, 0);
	}

	/**
	 * Result of a fix job failure or success. On success, the usage history "fixed" snapshot is provided so it can be
	 * used to update the current db record.
	 */
	public static final class FixResult {
		/**
		 * This overload marks success. The single-argument overload marks failure and carries no
		 * snapshot.
		 */
		public FixResult(String message, UsageHistory snapshot) {
			this.success = true;
			this.message = message;
			this.snapshot = snapshot;
		}

		public FixResult(String message) {
			this.success = false;
			this.message = message;
			this.snapshot = null;
		}

		public boolean success;
		public String message;
		public UsageHistory snapshot;
	}

	/**
	 * Usage history snapshot. Used to compute fixed history on non-persistent data.
	 */
	public final static class UsageHistory {
		/**
		 * Entry is a non-static inner class, so it can only be created through an enclosing
		 * UsageHistory, for example via addEntry().
		 */
		public final class Entry {
			public Entry(long timestamp, long received, long sent, Usage.NetworkType connectionType) {
				this.timestamp = timestamp;
				this.received = received;
				this.sent = sent;
				this.connectionType = connectionType;
			}

			public long timestamp;
			public long received;
			public long sent;
			public Usage.NetworkType connectionType;
		}

		public UsageHistory(long imsi) {
			this.imsi = imsi;
			entries = new HashMap<Long, Entry>();
		}

		/**
		 * Convenience method to create and add an entry to this snapshot.
		 */
		public final void addEntry(long timestamp, long received, long sent, Usage.NetworkType connectionType) {
			Entry e = new Entry(timestamp, received, sent, connectionType);
			// Entries are keyed by timestamp, so adding a second entry with the same timestamp
			// replaces the first.
			entries.put(e.timestamp, e);
		}

		public long imsi;
		public Map<Long, Entry> entries;
	}

	public static interface ResultHandler {
		public void onResult(Context context, OperationResult rr);
	}

	/**
	 * Default fix task handler expected to be used when no external callback is set.
	 */
	public static final class DefaultResultHandler implements ResultHandler {

		@Override
		public final void onResult(Context context, OperationResult rr) {
			Util2.showAlertDialog(context, rr.message);
		}
	}

	public static ResultHandler defaultHandler = new DefaultResultHandler();

	/**
	 * Fix modes.
	 */
	public static final class Mode {
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		private static final int[] VALUES = { FIRST, SECOND };
	}

	/**
	 * Description of a period to fix.
	 */
	public final static class Period {
		public static final int defaultMode = Mode.SECOND;
		public long imsi;
		public Calendar start, end;
		public long rxBytes, txBytes;
		public Usage.NetworkType type;
		public int mode;

		private Period(long imsi, Calendar start, Calendar end, long rxBytes, long txBytes,
				Usage.NetworkType type, int mode) {
			this.imsi = imsi;
			this.start = start;
			this.end = end;
			this.rxBytes = rxBytes;
			this.txBytes = txBytes;
			this.type = type;
			this.mode = mode;
		}

		public Period(long imsi, Calendar start, Calendar end, long rxBytes, long txBytes,
				Usage.NetworkType type) {
			// Public callers always get defaultMode (SECOND). Any other mode can only be set
			// through the private constructor.
			this(imsi, start, end, rxBytes, txBytes, type, defaultMode);
		}
	}
}

package com.daltario.datausage.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.HttpUtil;
import com.daltario.datausage.net.ServerProxy;
import com.daltario.datausage.util.OnceTodayExecutor;
import com.daltario.datausage.util.OpExecConditionsMatchedListener;
import com.daltario.datausage.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Operation that sends data to the report server. */
public class ReportDataOperation
		implements ParamsMgr.ParamsUpdateListener, OnceTodayExecutor.Operation {
	/**
	 * getId() returns OP_ID as the unique id of this operation; OP_NAME is only used in log
	 * messages.
	 */
	private static final String OP_NAME = "Report data",
								OP_ID = "ReportData";
	
	/** Default execution time limit in seconds.
	 *  <p> Is overridden by the param 'rdoMaxExecTimeSecs' to get the effective execution time limit.
	 */
	private static final int DEFAULT_OP_MAX_EXEC_TIME_SECS = 30; // seconds
	
	public static final String DATA_SENT_BACKUP_FILENAME = "alix-red.bak";
	
	private static final String TAG = "3gw.ReportDataOp";
	
	private static final boolean SERVER_REACHABLE_DEEP_TEST = false;
	
	/** Error mark in day data when the day data file can not be loaded */
	public static final String DAY_DATA_ERROR_MARK = "#*** ERROR ***\n";
	
	/**
	 * Returned by getMaxExecTime(). It is refreshed from params on every params update, and stays
	 * at DEFAULT_OP_MAX_EXEC_TIME_SECS (30) when there is no ParamsMgr.
	 */
	private int opMaxExecTimeSecs;
	private Params params;
	private final ParamsMgr paramsMgr;
	private ServerProxy serverProxy;
	/**
	 * Built once in the constructor. The exact same text is posted and, after a successful post,
	 * written to DATA_SENT_BACKUP_FILENAME, even if the day files change in between.
	 */
	private String reportDataAsCsv;
	private AnalyticsMgr.Logger logger;
	private ConnectivityChangeReceiver connectivityChangeReceiver;
	private OpExecConditionsMatchedListener conditionsMatchedListener;
	/**
	 * Guards registerReceiver/unregisterReceiver so each happens at most once per registration;
	 * Android throws when unregistering a receiver that is not registered.
	 */
	private boolean connectivityChangeReceiverRegistered;
	private AnalyticsCollector dataCollector;
	private List<File> previousDaysFiles;
	private Context context;

	/** Creates this operation */
	public ReportDataOperation(Context context,
			ParamsMgr paramsMgr, ServerProxy serverProxy,
			AnalyticsCollector dataCollector, AnalyticsMgr.Logger logger) {
		this.context = context;
		this.paramsMgr = paramsMgr;
		// Without a ParamsMgr no update listener is registered, params stays null and executeAsync
		// always returns false.
		if (paramsMgr !=null) {
			this.params = new Params(paramsMgr);
			this.opMaxExecTimeSecs = params.getRdoMaxExecTimeSecs();
			paramsMgr.registerListener(this);
		} else {
			this.params = null;
			this.opMaxExecTimeSecs = DEFAULT_OP_MAX_EXEC_TIME_SECS;
		}
		this.serverProxy = serverProxy;
		this.dataCollector = dataCollector;
		this.logger = logger;
		connectivityChangeReceiver = new ConnectivityChangeReceiver();
		connectivityChangeReceiver = new ConnectivityChangeReceiver();
		connectivityChangeReceiverRegistered = false;
		conditionsMatchedListener = null;
		
		// The list captured here is the one later passed to onDataReported, so only the files
		// whose data was actually sent are acknowledged.
		previousDaysFiles = dataCollector.getPreviousDaysFiles();
		assert previousDaysFiles.size() > 0; //should be called only when there are files to report
		reportDataAsCsv = getDataToSendAsCsv();
	}
	
	/**
	 * Loads one day file as CSV. On any failure it returns "" when logError is false; otherwise it
	 * returns DAY_DATA_ERROR_MARK, the file name and the stack trace, so the error travels inside
	 * the report.
	 */
	public static String getDataToSendFromFileAsCsv(Context context, File dayDataFile, boolean logError) {
		String dataAsCsv;
		try {
			dataAsCsv = AnalyticsCollector.loadDayDataFromFile(context, dayDataFile).toCSV(true);
		} catch (Exception e) {
			dataAsCsv = (! logError) ? "" :
				String.format("%s\ngetDataToSendAsCsv(from file '%s'):\n%s",
								DAY_DATA_ERROR_MARK, dayDataFile.getName(), Util.getStackTrace(e));
		}
		return dataAsCsv;
	}
	/*********************
	 *    Properties
	 *********************/

	/** Unique Id of operation. */
	@Override
	public String getId() {
		return OP_ID;
	}
	
	/** Name of the operation (is used for log) */
	@Override
	public String getName() {
		return OP_NAME;
	}
	
	/**
	 * Tells if this operation is to be executed asynchronously ({@link #executeAsync(int, OnceTodayExecutor.ExecStatusListener)})
	 * or synchronously ({@link #execute()}).
	 */
	@Override
	public boolean isAsynchronous() {
		return true;
	}
	
	/**
	 * Returns the max execution time in seconds.
	 */
	@Override
	public int getMaxExecTime() {
		return opMaxExecTimeSecs;
	}
	
	/*********************
	 *     Executions
	 *********************/

	/** True if execution preconditions are matched (currently it means
	 *  the report server is reachable). */
	@Override
	synchronized public boolean canExecute(
			OpExecConditionsMatchedListener onConditionsMatchedListener) {
		// When reachable, any pending connectivity watch is dropped. Otherwise the listener is
		// kept and a watch is started; a later call replaces the stored listener.
		boolean areConditionsMatched = areExecPreConditionsMatched();
		if (areConditionsMatched) {
			unregisterConnectivityChangeReceiver();
			conditionsMatchedListener = null;
		} else {
			conditionsMatchedListener = onConditionsMatchedListener;
			registerConnectivityChangeReceiver();
		}
		return areConditionsMatched;
	}
	
	/*********************
	 *      Internals
	 *********************/

	/** True if connection to report server is currently available */
	private boolean areExecPreConditionsMatched() {
		return serverProxy.isServerReachable(SERVER_REACHABLE_DEEP_TEST);
	}
	
	/** Get data to send to the server as a CSV table. */
	private String getDataToSendAsCsv() {
		StringBuffer data = new StringBuffer();
		// Logging errors into the CSV needs params, so without a ParamsMgr an unreadable file
		// contributes "".
		boolean logErrors = params!=null && params.getLogDayDataError();
		for (File dayDataFile : previousDaysFiles) {
			data.append(getDataToSendFromFileAsCsv(context, dayDataFile, logErrors));
		}

		return data.toString();
	}

	/** Registers connectivity change listener */
	synchronized private void registerConnectivityChangeReceiver() {
		if (! connectivityChangeReceiverRegistered) {
			connectivityChangeReceiverRegistered = true;
			context.registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** Unregisters connectivity change listener */
	synchronized private void unregisterConnectivityChangeReceiver() {
		if (connectivityChangeReceiverRegistered) {
			context.unregisterReceiver(connectivityChangeReceiver);
			connectivityChangeReceiverRegistered = false;
		}
	}

	/** Listener registered when execution preconditions are not matched,
	 *  which calls back interested listeners when the report
	 *  server becomes reachable */
	private class ConnectivityChangeReceiver extends BroadcastReceiver {

		/** Executed when connectivity changes (perhaps execution preconditions have
		 *  changed and the operation can go). */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters before calling back, so the listener is notified at most once per
			// registration.
			if (areExecPreConditionsMatched()) {
				unregisterConnectivityChangeReceiver();
				if (conditionsMatchedListener!=null)
					conditionsMatchedListener.onConditionsMatched();
			}
		}
	}

	/*********************
	 *     Execution
	 *********************/

	/** Executes this Op synchronously.
	 *  <p> Throws an exception because this method should not be called on an op that should be
	 *  executed asynchronously.
	 */
	@Override
	public OnceTodayExecutor.ExecAttemptStatus execute() {
		throw new G3WatchdogException(TAG, "Op should be called asynchronously.");
	}

	/** Executes this Op asynchronously: loads the configuration, then sends data to the report server. */
	@Override
	public boolean executeAsync(final int execNumber, final OnceTodayExecutor.ExecStatusListener execStatusListener) {
		boolean opExecuted = false;
		
		if (paramsMgr == null) {
			logger.log("executeAsync #%d quit because paramsMgr==null",execNumber);
		}
		else {
			// Report data listener : called with the result of sending data to the report server
			HttpUtil.ResultListener postResultListener = new HttpUtil.ResultListener() {
				@Override
				public void onResultReceived(HttpUtil.HttpResult result) {
					if (result.ok) {
						logger.log("Data successfully sent to %s.", serverProxy.toString());
						
						// Runs only after a successful post, and stores exactly the CSV that was
						// sent.
						Util.writeTo3gwFile(context, DATA_SENT_BACKUP_FILENAME, reportDataAsCsv);
						
						// try-catched just in case
						try {
							// A failure here must not stop the status report below, so it is only
							// logged.
							dataCollector.onDataReported(previousDaysFiles);
						} catch (Exception e) {
							logger.log("Error in AnalyticsCollector actions on successful data report (%s).", e);
						}
					}
					else {
						logger.log("Data could not be sent to %s: (%d) %s", serverProxy.toString(),
										result.statusCode, result.statusMsg);
					}
					// HTTP 400 maps to DEFINITIVE_FAILURE; any other non-ok result maps to
					// FAILURE.
					OnceTodayExecutor.ExecAttemptStatus reportStatus = result.ok ? OnceTodayExecutor.ExecAttemptStatus.SUCCESS :
						                             result.statusCode == 400 ? OnceTodayExecutor.ExecAttemptStatus.DEFINITIVE_FAILURE :
							                        	     OnceTodayExecutor.ExecAttemptStatus.FAILURE;
					execStatusListener.reportExecStatus(execNumber, reportStatus);
				}
			};
			
			// JSON config load listener : applies the loaded configuration (or resets the configuration server
			//									if it could not be loaded), then sends the data
			HttpUtil.ResultListener jsonGetListener = new HttpUtil.ResultListener() {
				@Override
				public void onResultReceived(HttpUtil.HttpResult result) {
					// On success the loaded params are applied, and errors are logged and skipped.
					// On failure the configuration URL is reset. Either way, posting proceeds
					// below.
					if (result.ok) {
						try {
							logger.log("jsonGetListener got content from configuration server:%s", result.content);
							paramsMgr.onParamsloadedFromServer(result.content);
						} catch (Exception e) {
							logger.log("paramsMgr.onParamsloadedFromServer() error: %s => skipped.", e);
						}
					} else {
						logger.log("can not load configuration, reset configuration server.");
						paramsMgr.resetDaltarioConfigurationApiUrl();
					}
					String urlToSend = paramsMgr.getDaltarioAnalyticsEventApiUrl();
					logger.log("executeAsync #%d, try to send to: [%s] with data:%s", execNumber, urlToSend, reportDataAsCsv);
					// With an empty analytics URL nothing is posted and postResultListener never
					// fires, so no status is reported for this execNumber.
					if (urlToSend.length() > 0) {
						serverProxy.postDayDataAsCsv(urlToSend, reportDataAsCsv, postResultListener);
					}
				}
			};
			
			// Execution is starting, so the connectivity watch left by canExecute is no longer
			// needed.
			unregisterConnectivityChangeReceiver();
			
			logger.log("executeAsync #%d, try to get configuration from %s.", execNumber, paramsMgr.getDaltarioConfigurationApiUrl());
			// Starts two chained async steps: fetch the configuration, then post from
			// jsonGetListener. A true return means the chain started, not that data was sent.
			serverProxy.getParamsAsJson(paramsMgr.getDaltarioConfigurationApiUrl(), jsonGetListener);
			opExecuted = true;
		}
		
		return opExecuted;
	}

	@Override
	public void onParamsUpdated(Context context,
			Map<String, String> updatedParams, Map<String, String> oldParamValues) {
		// params is non-null here because this listener is registered only when paramsMgr is
		// non-null.
		opMaxExecTimeSecs = params.getRdoMaxExecTimeSecs();
	}
	
}

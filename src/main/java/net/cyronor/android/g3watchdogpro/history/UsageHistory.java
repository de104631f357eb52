package net.cyronor.android.g3watchdogpro.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.error.NotImplementedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.util.Analytics;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Base for the day, week, month and plan histories. A subclass supplies its column names and must
 * override getPeriodLabel, which queryHistory calls both for the requested network type and for
 * WIFI.
 */
public abstract class UsageHistory implements HistoryProvider {

	protected String tag;
	private Context context;
	private SQLiteDatabase database;
	private SettingsManager settings;
	private Usage.Period usagePeriod;
	private String rxColumn;
	private String txColumn;
	private String rxRoamingColumn;
	private String txRoamingColumn;
	private String rxWifiColumn;
	private String txWifiColumn;

	protected UsageHistory(Context context, Usage.Period usagePeriod, String rxColumn, String txColumn, String rxRoamingColumn,
			String txRoamingColumn, String rxwifi, String txwifi) {
		this.context = context;
		this.usagePeriod = usagePeriod;
		this.rxColumn = rxColumn;
		this.txColumn = txColumn;
		this.rxRoamingColumn = rxRoamingColumn;
		this.txRoamingColumn = txRoamingColumn;
		this.rxWifiColumn = rxwifi;
		this.txWifiColumn = txwifi;
		// For example, a WEEK period gives the log tag "3gdog.weekCtrHistory".
		tag = String.format("3gdog.%sCtrHistory", usagePeriod.toString().toLowerCase());
		// grab a shared, read/write db
		database = DbOpenHelper.getInstance(context).getWritableDatabase();
		settings = SettingsManager.getInstance(context);
	}

	/***** HistoryProvider implementation **************************************/

	@Override
	public final List<HistoryEntry> getHistory(HistoryColumn column, NetworkType networkType, int order, int usagePeriodCount) {
		// Reads the "usage" table. getBilledHistory reads "billedUsage" with the same columns and
		// the same filling and sorting rules.
		return queryHistory("usage", column, networkType, order, usagePeriodCount);
	}

	@Override
	public final List<HistoryEntry> getBilledHistory(HistoryColumn column, NetworkType networkType, int order, int usagePeriodCount) {
		return queryHistory("billedUsage", column, networkType, order, usagePeriodCount);
	}

	@Override
	public final void invalidate() {
		// This exports the whole history of the current SIM to a CSV file in the app's "csv"
		// directory, once the user confirms.
		File appHome;
		try {
			// Check we can write to external storage
			appHome = new File(SdCardHelper2.getAppDir(context), "csv");
			if (!appHome.exists() && !appHome.mkdir()) {
				throw new LoggedException("3gwp.SdCardHelper", context.getString(R.string.cannotCreateExportDir));
			}
		} catch (Exception e) {
			// User-friendly exception whose message can be displayed in a popup
			String message = e.getMessage();
			// Directory errors end here: the message is logged and shown as a toast, and no dialog
			// is opened.
			Log.e(tag, "exportToCsv: " + message);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			return;
		}
		// Build file name like SIM<imsi>-<usagePeriod>-<date>.csv
		String fname = String.format("SIM%d-%s-%s.csv", SimCardHelper2.getImsi(context), usagePeriod.toString().toLowerCase(), formatDate(
				System.currentTimeMillis(), Util2.UTC_ZONE));
		// The name is fixed before the dialog, so the file written is the one named in the
		// message.
		final File file = new File(appHome, fname);
		// Warn user and let him cancel before actually exporting data
		new AlertDialog.Builder(context).setIcon(R.drawable.app_icon).setTitle(R.string.exportAlertTitle).setMessage(
				context.getString(R.string.exportAlertMsg, fname)).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(context, R.string.cancelled, Toast.LENGTH_SHORT).show();
					}
				}).setPositiveButton(R.string.lExport, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Analytics.track(context, "Export History as CSV");
				// Runs only on the positive button. The export and its status toast both happen
				// inside this click handler.
				String status = writeCsv(file);
				Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
			}
		}).create().show();
	}

	/**
	 * Really creates and writes the CSV file
	 * 
	 * @param file
	 * @return status message to display
	 */
	private String writeCsv(File file) {
		// Returns a status string instead of throwing, so the caller always has something to show
		// in a toast.
		String status;
		String filepath = file.getPath();
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
			writer.write("Date,Rx,Tx,Rx Roaming,Tx Roaming,Rx Billed,Tx Billed,Rx Roaming Billed,Tx Roaming Billed,Rx Wifi,Tx Wifi\n");
			// A count of 0 asks for every period, not only the most recent ones.
			List<HistoryEntry> entries = getHistory(DEFAULT_SORT, NetworkType.LOCAL, DEFAULT_ASCENDING, 0);
			List<HistoryEntry> billedEntries = getBilledHistory(DEFAULT_SORT, NetworkType.LOCAL, DEFAULT_ASCENDING, 0);
			// Use a map as billedEntries array may not match entries perfectly
			Map<String, HistoryEntry> entriesMap = new HashMap<String, HistoryEntry>();
			for (HistoryEntry e : billedEntries) {
				entriesMap.put(e.label, e);
			}
			for (HistoryEntry e : entries) {
				String entryDate = e.label;
				// Billed rows are matched by label. A period with no billed row gets zero billed
				// values and a warning log.
				HistoryEntry billedEntry = entriesMap.get(entryDate);
				if (billedEntry == null) {
					Log.w(tag, String.format("exportToCsv: Can't find billed history entry for date: %s", entryDate));
					billedEntry = new HistoryEntry(entryDate, 0L, 0L, 0L, 0L, 0L, 0L);
				}
				writer.write(String.format("%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d\n", entryDate, e.localRxBytes, e.localTxBytes, e.roamingRxBytes,
						e.roamingTxBytes, billedEntry.localRxBytes, billedEntry.localTxBytes, billedEntry.roamingRxBytes, billedEntry.roamingTxBytes,
						e.planRxBytes, e.planTxBytes));
			}
			} finally {
				writer.close();
			}
			status = context.getString(R.string.exportStatus, filepath);
		} catch (IOException e) {
			status = context.getString(R.string.cannotWriteToFile, filepath, e.getMessage());
			Log.e(tag, "doExportToCsv: " + status);
		}
		return status;
	}

	/***** abstract *************************************************/

	/**
	 * Returns the SQL label identifying the current (or last) day|week|month|period
	 * 
	 * @param networkType network type the label is requested for
	 * @return "day" or "week"..
	 */
	protected String getPeriodLabel(NetworkType networkType) {
		// Subclasses must override this, because the base version always throws.
		throw new NotImplementedException(tag);
	}

	/***** Helper **************************************************/

	/**
	 * Query DB for usage data, fill in missing periods with empty entries and sort the result on the given column.
	 * 
	 * @param column
	 * @param order
	 * @param usagePeriodCount how many entries to compute; 0 for all entries
	 * @return list of entries, or empty list if none
	 */
	private List<HistoryEntry> queryHistory(String tableName, HistoryColumn column, NetworkType networkType, int order, int usagePeriodCount) {
		// Time zone used to label usage entries of this network type
		TimeZone billedTz = settings.getTimeZoneForUsageNow(networkType);

		// Query wifi stats so that every period can be grouped with its wifi usage.
		// Note that wifi usage time zone is always a plan time zone.
		Map<String, long[]> wifiEntries = queryWifiUsage(getPeriodLabel(NetworkType.WIFI), usagePeriodCount);

		long imsi = SimCardHelper2.getImsi(context);
		String periodLabel = getPeriodLabel(networkType);
		List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		// Request last day/week/month corresponding to the 'day|week|month' field.
		String query = String.format("SELECT %s,%s,%s,%s,%s FROM %s WHERE imsi=%d AND day IN (SELECT MAX(day) from %s where imsi=%d" + " GROUP BY %s) ORDER BY %s DESC%s", periodLabel, rxColumn, txColumn,
				rxRoamingColumn, txRoamingColumn, tableName, imsi, tableName, imsi, periodLabel, periodLabel, usagePeriodCount > 0 ? " LIMIT " + usagePeriodCount : "");

		// The inner SELECT keeps only the rows with the latest day in each period label, and the
		// outer ORDER BY puts the newest period first. LIMIT is added only when usagePeriodCount >
		// 0.
		Cursor c = database.rawQuery(query, null);
		try {
			String lastLabel = null;
			while (c.moveToNext()) {
				// There can be even more duplicates than expected; workaround by keeping track of last processed label
				String dateStr = formatDate(c.getLong(0), billedTz);
				// This only catches duplicates because rows with the same label are adjacent after
				// the descending ORDER BY.
				if (dateStr.equals(lastLabel)) {
					continue; // workaround against SQL weird behavior to avoid duplicate lines					
				}

				long rxLocal = c.getLong(1);
				long txLocal = c.getLong(2);
				long rxRoaming = c.getLong(3);
				long txRoaming = c.getLong(4);

				// Grab corresponding wifi stat; if none, use 0 values
				long rxWifi = 0;
				long txWifi = 0;
				// Wifi stats are matched on the formatted label, so both queries must produce
				// labels in the same format. A period with no wifi row counts as zero.
				long[] stats = wifiEntries.get(dateStr);
				if (stats != null) {
					rxWifi = stats[0];
					txWifi = stats[1];
				}

				entries.add(new HistoryEntry(dateStr, rxLocal, txLocal, rxRoaming, txRoaming, rxWifi, txWifi));
				lastLabel = dateStr;
			}
			if (Log.isLoggable(tag, Log.DEBUG))
				Log.d(tag, String.format("getHistoryFromTable: loaded %s", entries));
		} finally {
			if (!c.isClosed())
				c.close();
		}

		// Now, entries may have gaps. Fill in missing date entries with empty ones.
		if (!entries.isEmpty()) {
			// Convert most recent date to a valid Date
			String date = entries.get(0).label;
			// From here on the entries are non-empty and newest first. Gap filling walks back one
			// period at a time from the newest label.
			Calendar calendar;
			try {
				TimeZone tz = Util2.getTimeZoneForPeriod(networkType);
				SimpleDateFormat sdf = DATE_FORMAT.get();
				sdf.setTimeZone(tz);
				Date dt = sdf.parse(date);
				calendar = Calendar.getInstance(tz);
				calendar.setTime(dt);
			} catch (ParseException e) {
				throw new LoggedException(e, tag, "getHistoryFromTable: Can't parse date field from history entry \"%s\"", date);
			}

			// Increments into calendar for current period type
			int calendarIncrement, calendarField;
			switch (usagePeriod) {
			case DAY:
				calendarIncrement = 1;
				calendarField = Calendar.DATE;
				break;
			case WEEK:
				calendarIncrement = 7;
				calendarField = Calendar.DATE;
				break;
			case MONTH:
				calendarIncrement = 1;
				calendarField = Calendar.MONTH;
				break;
			case PLAN: {
				int quotaPeriodType, quotaPeriodValue;
				// Roaming uses the roaming plan length and every other network type uses the quota
				// period. For example, WEEKS with value 2 steps back 14 days.
				if (networkType == NetworkType.ROAMING) {
					quotaPeriodType = settings.getRoamingPlanPeriodType();
					quotaPeriodValue = settings.getRoamingPlanPeriodValue();
				} else {
					quotaPeriodType = settings.getQuotaPeriodType();
					quotaPeriodValue = settings.getQuotaPeriodValue();
				}
				switch (quotaPeriodType) {
				case SettingsManager.QuotaPeriodType.ONE:
					calendarField = Calendar.DATE;
					calendarIncrement = quotaPeriodValue;
					break;
				case SettingsManager.QuotaPeriodType.TWO:
					calendarField = Calendar.DATE;
					calendarIncrement = 7 * quotaPeriodValue;
					break;
				case SettingsManager.QuotaPeriodType.THREE:
					calendarField = Calendar.MONTH;
					calendarIncrement = quotaPeriodValue;
					break;
				default:
					// Plan was not set
					calendarIncrement = -1;
					calendarField = -1;
					break;
				}
				break;
			}
			default:
				calendarIncrement = -1;
				calendarField = -1;
			}

			// Fill missing values; as we're counting backwards, don't bother sorting value now; we'll sort all entries later on, if
			// necessary
			List<HistoryEntry> filledEntries = new ArrayList<HistoryEntry>();
			SimpleDateFormat dateLabelFormatter = DATE_FORMAT.get();
			dateLabelFormatter.setTimeZone(billedTz);
			int i = 0;
			// The loop stops when the real entries run out, so padding only appears between real
			// entries and never after the oldest one. When usagePeriodCount > 0 the list is also
			// capped at that size.
			while ((i < entries.size()) && (usagePeriodCount <= 0 || filledEntries.size() < usagePeriodCount)) {
				// Stop when we have enough entries OR requested number of entries
				HistoryEntry e = entries.get(i);
				// Labels are compared as strings, so the date format must sort in date order. The
				// first pass always takes entry 0, because date starts as its label. For example,
				// daily labels D and D-2 give D, an empty D-1, then D-2.
				if (e.label.compareTo(date) >= 0) {
					filledEntries.add(e);
					i++;
				} else {
					filledEntries.add(new HistoryEntry(date, 0L, 0L, 0L, 0L, 0L, 0L));
				}
				// Step back one period in calendar, and update current date accordingly
				calendar.add(calendarField, -calendarIncrement);
				date = dateLabelFormatter.format(calendar.getTime());
			}
			entries = filledEntries;
		}

		// Manually sort entries, either because column is not date, or because user asked for a non descending sort
		final int sort;
		// The query already returns dates in descending order, so sorting is skipped in that one
		// case.
		if ((!entries.isEmpty()) && ((column != HistoryColumn.DATE) || (order != SortOrder.DESCENDING))) {
			sort = order;
			Collections.sort(entries, new Comparator<HistoryEntry>() {
				@Override
				public int compare(HistoryEntry e0, HistoryEntry e1) {
					int result;
					long rx0, tx0, rx1, tx1;
					// Byte values come from the requested network type. Any type other than LOCAL
					// or ROAMING uses the plan fields.
					if (column != HistoryColumn.DATE) {
						switch (networkType) {
						case LOCAL:
							rx0 = e0.localRxBytes;
							tx0 = e0.localTxBytes;
							rx1 = e1.localRxBytes;
							tx1 = e1.localTxBytes;
							break;
						case ROAMING:
							rx0 = e0.roamingRxBytes;
							tx0 = e0.roamingTxBytes;
							rx1 = e1.roamingRxBytes;
							tx1 = e1.roamingTxBytes;
							break;
						default:
							rx0 = e0.planRxBytes;
							tx0 = e0.planTxBytes;
							rx1 = e1.planRxBytes;
							tx1 = e1.planTxBytes;
						}
					} else {
						rx0 = 0;
						tx0 = 0;
						rx1 = 0;
						tx1 = 0;
					}
					switch (column) {
					// Returning 0 keeps the date-descending order from the query, because
					// Collections.sort is stable.
					case NONE:
						result = 0;
						break;
					case DATE:
						// Reached only for non-descending orders. Labels compare in ascending
						// order here.
						result = e0.label.compareTo(e1.label);
						break;
					case RX:
						result = (sort == SortOrder.ASCENDING) ? Long.compare(rx0, rx1) : Long.compare(rx1, rx0);
						break;
					case TX:
						result = (sort == SortOrder.ASCENDING) ? Long.compare(tx0, tx1) : Long.compare(tx1, tx0);
						break;
					case TOTAL:
						long tot0 = tx0 + rx0;
						long tot1 = tx1 + rx1;
						result = (sort == SortOrder.ASCENDING) ? Long.compare(tot0, tot1) : Long.compare(tot1, tot0);
						break;
					default:
						result = e0.label.compareTo(e1.label);
					}
					return result;
				}
			});
		}
		return entries;
	}

	/**
	 * Returns wifi rx/tx usage keyed by date label.
	 */
	private Map<String, long[]> queryWifiUsage(String periodLabel, int usagePeriodCount) {
		long imsi = SimCardHelper2.getImsi(context);

		// Wifi labels always use this SIM's plan time zone, whatever network type the caller asked
		// for.
		TimeZone billedTz = settings.getPlanTimeZoneAt(imsi);

		Map<String, long[]> entries = new HashMap<String, long[]>();

		// Same per-period MAX(day) selection as in queryHistory, run against the wifiUsage table
		// and the subclass's wifi columns.
		String query = String.format("SELECT %s,%s,%s FROM %s WHERE imsi=%d AND day IN (SELECT MAX(day) from %s where imsi=%d" + " GROUP BY %s) ORDER BY %s DESC%s", periodLabel, rxWifiColumn, txWifiColumn, "wifiUsage",
				imsi, "wifiUsage", imsi, periodLabel, periodLabel, usagePeriodCount > 0 ? " LIMIT " + usagePeriodCount : "");

		Cursor c = database.rawQuery(query, null);
		String lastLabel = null;
		try {
			while (c.moveToNext()) {
				// There can be even more duplicates than expected; workaround by keeping track of last processed label
				String dateStr = formatDate(c.getLong(0), billedTz);
				if (dateStr.equals(lastLabel)) {
					continue; // workaround against SQL weird behavior to avoid duplicate lines					
				}
				long rxWifi = c.getLong(1);
				long txWifi = c.getLong(2);
				entries.put(dateStr, new long[] { rxWifi, txWifi });
				lastLabel = dateStr;
			}
		} finally {
			if (!c.isClosed())
				c.close();
		}
		return entries;
	}

	/**
	 * The zone is set on every call, because queryHistory also sets its own zones on DATE_FORMAT's
	 * formatter.
	 */
	public static String formatDate(long timestamp, TimeZone tz) {
		SimpleDateFormat sdf = DATE_FORMAT.get();
		sdf.setTimeZone(tz);
		Date d = new Date(timestamp);
		return sdf.format(d);
	}
}

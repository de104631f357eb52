package net.cyronor.android.g3watchdogpro.history;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.db.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.exception.NotImplementedException;
import net.cyronor.android.g3watchdogpro.storage.BackupStorage;
import net.cyronor.android.g3watchdogpro.settings.ResetPeriod;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Shared history logic for one Period. Subclasses supply the column names and must override
 * getPeriodColumn, because the base version always throws.
 */
public abstract class BaseHistory implements HistoryDataSource
{
	private Period period;
	// The column names in the database for the given period
	private String rxColumn;
	private String txColumn;
	private String rxRoamingColumn;
	private String txRoamingColumn;
	// The column names in the wifiUsage table for the given period
	private String rxWifiColumn;
	private String txWifiColumn;
	
	Context context;

	private SettingsManager settings;
	private SQLiteDatabase database;
	
 	/**
 	 * Helper TAG for debugging.
 	 * Initialized in the constructor.
 	 * Tag value looks like <code>"3gdog.dayCtrHistory"</code>.
 	 */
 	protected String tag;
	
	protected BaseHistory(
		Context context,
		Period period,
		// The column names in the database for the given period
		String rxColumn,
		String txColumn,
		String rxRoamingColumn,
		String txRoamingColumn,
		String rxWifiColumn,		
		String txWifiColumn )
	{
		this.context = context;
		this.period = period;
		this.rxColumn = rxColumn;
		this.txColumn = txColumn;
		this.rxRoamingColumn = rxRoamingColumn;
		this.txRoamingColumn = txRoamingColumn;
		this.rxWifiColumn = rxWifiColumn;
		this.txWifiColumn = txWifiColumn;		
		// For Period.DAY this gives "3gdog.dayCtrHistory".
		this.tag = String.format("3gdog.%sCtrHistory", period.toString().toLowerCase());
		final DbOpenHelper dbHelper = DbOpenHelper.getInstance(context);
		this.database = dbHelper.getWritableDatabase();
		this.settings = SettingsManager.getOrCreateInstance(context);		
	}
	
	@Override
	public final List getRecords(
		SortColumn sortColumn, NetworkType usageType, SortOrder sortOrder, int numberOfRecords )
	{
		return queryHistory("usage", sortColumn, usageType, sortOrder, numberOfRecords);
	}
	
	@Override
	public final List getAverages(
		SortColumn sortColumn, NetworkType usageType, SortOrder sortOrder, int numberOfRecords )
	{
		return queryHistory("billedUsage", sortColumn, usageType, sortOrder, numberOfRecords);
	}

	@Override
	public final void refresh()
	{
		File desDir;
		try
		{
			// Exports go to a "csv" folder under the SD card directory. Any failure is shown as a
			// toast, and no dialog is opened.
			desDir = new File(BackupStorage.getSdCardDir(context), "csv");
			if ( !desDir.exists() && !desDir.mkdir() )
				throw new AppException("3gwp.SdCardHelper", context.getString(R.string.cannotCreateExportDir));
		}
		catch(Exception ex)
		{
			final String msg = ex.getMessage();
			Log.e(tag, "exportToCsv: " + msg);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return;
		}
			
		long lImsi = SimCardHelper.getCurrentImsi(context);
		TimeZone timeZone = AppUtils.utcZone;
		// The name is "SIM" plus the IMSI, the lowercased period and today's date formatted in
		// UTC, for example SIM<imsi>-week-<date>.csv.
		String slug = String.format("SIM%d-%s-%s.csv", lImsi, period.toString().toLowerCase(), formatDate(System.currentTimeMillis(), timeZone));
		final File file = new File(desDir, slug);
		AlertDialog dlgAlert = new AlertDialog.Builder(context)
			.setIcon(R.drawable.app_icon)
			.setTitle(R.string.exportAlertTitle)
			.setMessage(context.getString(R.string.exportAlertMsg, slug))
			.setNegativeButton(
				R.string.cancel,
				new CancelClickListener(this) )
			.setPositiveButton(
				R.string.lExport,
				new ExportClickListener(this, file) )
			.create();
		dlgAlert.show();
	}
	
	/**
	 * Returns a status or error message for the caller to show, instead of throwing on
	 * IOException.
	 */
	String writeCsvFile(final File file)
	{
		final String desFilePath = file.getPath();
		String result;
		try
		{
			// Throws IOException:
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try
			{
			final String header = "Date,Rx,Tx,Rx Roaming,Tx Roaming,Rx Billed,Tx Billed,Rx Roaming Billed,Tx Roaming Billed,Rx Wifi,Tx Wifi\n";
			writer.write(header);
			// A limit of 0 means all rows. Only LOCAL is exported, because every row already
			// carries the roaming and Wifi counters.
			List records = getRecords(defaultSortColumnAlt,
				NetworkType.LOCAL,
				HistoryDataSource.ascendingSortOrder,
				0);
			List averages = getAverages(defaultSortColumnAlt,
				NetworkType.LOCAL,
				HistoryDataSource.ascendingSortOrder, 0);
			// Billed rows are matched to usage rows by their formatted date string. A usage date
			// with no billed row gets zeros.
			Map firstCountersMap = new HashMap(); // <String date, HistoryEntry>
			for (Iterator it = averages.iterator(); it.hasNext();)
			{
				// Transfer billed items to map where keys are dates
				HistoryEntry firstCounter = (HistoryEntry) it.next();
				firstCountersMap.put(firstCounter.date, firstCounter);
			}
			
			for (Iterator it = records.iterator(); it.hasNext();)
			{
				HistoryEntry counters = (HistoryEntry) it.next();
				final String date = counters.date;
				HistoryEntry firstCounter = (HistoryEntry) firstCountersMap.get(date);
				if ( firstCounter == null)
				{
					// Put 0's if the billed history entry is not found
					Log.w(tag, String.format("exportToCsv: Can't find billed history entry for date: %s", date));
					firstCounter = new HistoryEntry(date, 0l, 0l, 0l, 0l, 0l, 0l);
				}
				final String line = String.format("%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d\n",
							date,
							counters.rx, counters.tx, 
							counters.rxRoaming, counters.txRoaming, 
							firstCounter.rx, firstCounter.tx,
							firstCounter.rxRoaming, firstCounter.txRoaming,
							counters.rxWifi, counters.txWifi);
				writer.write(line);
			}
			}
			finally
			{
				writer.close();
			}
			result = context.getString(R.string.exportStatus, desFilePath);
		}
		catch (java.io.IOException ex)
		{
			result = context.getString(R.string.cannotWriteToFile, desFilePath, ex.getMessage());
			Log.e(tag, "doExportToCsv: " + result);
		}
		return result;
	}		
	
	/**
	 * Returns the date column for the given network type. The returned name is put straight into
	 * the SQL in queryHistory and queryWifiUsage.
	 */
	protected String getPeriodColumn(NetworkType usageType)
	{
		throw new NotImplementedException(tag);
	}
	
	/**
	 * @param sTable Table to read the history from.
	 * @param sortColumn Column you want to sort entries on.
	 * @param sortOrder Sort order.
	 * @param maxItems Maximum number of entries, or 0 or less for all.
	 * @return List<HistoryEntry>: list of <code>HistoryEntry</code> objects. 
	 */
	private List queryHistory(
		String sTable,
		SortColumn sortColumn, NetworkType usageType, SortOrder sortOrder,
		int maxItems )
	{
		// This zone turns stored epoch times into the date strings used as keys and output dates.
		final TimeZone timeZone = settings.getTimeZoneForUsage(usageType);
		// Wifi counters keyed by date
		final Map wifiUsageMap = queryWifiUsage(
			getPeriodColumn(NetworkType.WIFI),
			maxItems);
		final long lImsi = SimCardHelper.getCurrentImsi(context);
		final String column = getPeriodColumn(usageType);
		ArrayList list = new ArrayList();
		// SQL query to return list of usage history entries ordered decending by day.
		// We us a sub-select to return only the latest usage entry for any day.
		String sql = String.format(
			"SELECT %s,%s,%s,%s,%s FROM %s WHERE imsi=%d AND day IN (SELECT MAX(day) from %s where imsi=%d GROUP BY %s) ORDER BY %s DESC%s",
			column,
			rxColumn, txColumn, rxRoamingColumn, txRoamingColumn,
			sTable, lImsi,  
			sTable, lImsi,
			column,
			column,
			maxItems>0? " LIMIT " + maxItems: "");
		Cursor cursor = database.rawQuery(sql, null);
		try
		{
			// Rows arrive newest first, so rows with the same formatted date are adjacent and only
			// the first one is kept.
			String lastDate = null;
			while(cursor.moveToNext ())
			{
				final String date = formatDate(cursor.getLong(0), timeZone);
				if ( ! date.equals(lastDate))
				{
					final long rx = cursor.getLong(1);
					final long tx = cursor.getLong(2);
					final long rxRoaming = cursor.getLong(3);
					final long txRoaming = cursor.getLong(4);
					
					long rxWifi = 0l;
					long txWifi = 0l;				
					// Add Wifi column values when available  
					long[] wifiValues = (long[]) wifiUsageMap.get(date);
					if ( wifiValues != null ) {
						rxWifi = wifiValues[0];
						txWifi = wifiValues[1];
					}
					list.add(new HistoryEntry(date, rx, tx, rxRoaming, txRoaming, rxWifi, txWifi));
					lastDate = date;
				}
			}
			if ( Log.isLoggable(tag, Log.DEBUG) )
				Log.d(tag, String.format("%s: loaded %s", "getHistoryFromTable", list));
		}
		finally
		{
			if ( ! cursor.isClosed() )
				cursor.close();
		}
		
		// An empty list skips gap filling, so no start date is needed.
		if ( ! list.isEmpty() )
		{
			/*
			 * Fill gaps: walk backward one period at a time from the most recent
			 * entry, inserting zero entries for periods with no usage data.
			 */
			
			// Most recent date, start point to walk backward
			final String startDate = ((HistoryEntry) list.get(0)).date;
			final Calendar cal;
			try
			{
				final TimeZone plaTinyT_Z = timeZone;

				// Thread-local formatter
				final SimpleDateFormat formatter = HistoryDataSource.dateFormat.get();
				formatter.setTimeZone(plaTinyT_Z);
				Date oldestDate = formatter.parse(startDate);
				cal = Calendar.getInstance(plaTinyT_Z);
				cal.setTime(oldestDate);
			}
			catch(java.text.ParseException ex)
			{
				throw new AppException(ex, tag,
					"getHistoryFromTable: Can't parse date field from history entry \"%s\"",
					startDate);
			}
			// This is the step between expected dates. For a WEEK plan with period value 2,
			// unitOffset becomes 14 days.
			int unitOffset = -1;
			int calField = -1;
			switch (period)
			{
			case DAY: unitOffset = 1; calField = Calendar.DAY_OF_MONTH; break;
			case WEEK: unitOffset = 7; calField = Calendar.DAY_OF_MONTH; break;
			case MONTH: unitOffset = 1; calField = Calendar.MONTH; break;
			case PLAN:
				final ResetPeriod planType;
				{
					if ( usageType == NetworkType.ROAMING )
					{
						planType = settings.getRoamingPlanPeriodType();
						unitOffset = settings.getRoamingPlanPeriodValue();
					}
					else
					{
						planType = settings.getQuotaPeriodType();
						unitOffset = settings.getQuotaPeriodValue();
					}
				}
				switch (planType)
				{
					case DAY: calField = Calendar.DAY_OF_MONTH; break;
					case WEEK: calField = Calendar.DAY_OF_MONTH; unitOffset = unitOffset * 7; break;
					case MONTH: calField = Calendar.MONTH; break;
					default: unitOffset = -1; break;
				}
				break;
			}
			
			// The thread-local formatter's time zone is set again here because the gap dates must
			// match the query dates.
			ArrayList list_fixed = new ArrayList();
			final SimpleDateFormat formatter = HistoryDataSource.dateFormat.get();
			formatter.setTimeZone(timeZone);
			String tmpDate = startDate;
			int i0 = 0;
			int count = 0;
			// count also counts inserted zero entries, so maxItems caps the whole result and not
			// only the real rows.
			while ( i0 < list.size() && (maxItems <= 0 || count < maxItems) )
			{
				final HistoryEntry counters = (HistoryEntry) list.get(i0);
				final String date = counters.date;
				// This relies on the date format sorting as text in date order. An entry at or
				// after the expected date is used. Otherwise a zero entry fills the gap, and the
				// same entry is tested again against the next earlier date.
				if ( date.compareTo(tmpDate) >= 0 )
				{
					list_fixed.add(counters);
					++ i0;
				}
				else
				{
					list_fixed.add(new HistoryEntry(tmpDate, 0l, 0l, 0l, 0l, 0l, 0l));
				}
				
				count++;
				// Build previous date
				cal.add(calField, -unitOffset);
				tmpDate = formatter.format(cal.getTime());
			}
			list = list_fixed;
		}
		
		/* Sort history entries by the selected column & order unless already date-descending */
		if ( (! list.isEmpty()) &&
			!(sortColumn == SortColumn.DATE && sortOrder == SortOrder.DESC) )
		{
			Collections.sort(list, new HistoryComparator(this, sortColumn, usageType, sortOrder));
		}
		
		return list;
	}
	
	/**
	 * Query database to return Wifi usage counters.
	 *
	 * @return <code>Map</code> where keys are row dates and values are pair of counters (rx, tx). 
	 */
	private Map queryWifiUsage(String periodColumn, int maxItems)
	{
		final long lImsi = SimCardHelper.getCurrentImsi(this.context);
		final TimeZone timeZone = settings.getLocalTimeZoneFor(lImsi);
		Map wifiUsageMap = new HashMap();
		// by default get all rows
		String sql = String.format(
				"SELECT %s,%s,%s FROM %s WHERE imsi=%d AND day IN (SELECT MAX(day) from %s where imsi=%d GROUP BY %s) ORDER BY %s DESC%s",
				periodColumn,
				rxWifiColumn, txWifiColumn,
				"wifiUsage", lImsi,  
				"wifiUsage", lImsi,
				periodColumn,
				periodColumn,
				maxItems>0? " LIMIT " + maxItems: "");
		Cursor cursor = database.rawQuery(sql, null);
		try
		{
			String lastDate = null;
			// Use only first found row for each date in DB
			while(cursor.moveToNext ()) 
			{
				final String date = formatDate(cursor.getLong(0), timeZone);
				if ( ! date.equals(lastDate) )
				{
					final long rx = cursor.getLong(1);
					final long tx = cursor.getLong(2);
					
					wifiUsageMap.put(date, new long[]{ (long)rx, (long)tx });
					lastDate = date;
				}
			}
		}
		finally
		{
			if ( ! cursor.isClosed() )
				cursor.close();
		}
		
		return wifiUsageMap;
	}	
	
	/**
	 * @param epochTime  date time in milliseconds since epoch
	 * @param timeZone
	 * @return the date formatted in the given time zone
	 */
	public static String formatDate(long epochTime, TimeZone timeZone)
	{
  		// Thread-local formatter
		final SimpleDateFormat dateFormat = HistoryDataSource.dateFormat.get();
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(new java.util.Date(epochTime));
	}

}

package com.daltario.datausage.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.format.DateFormat;
import android.util.Log;

import com.daltario.datausage.service.StartEndDatesDao;
import com.daltario.datausage.usage.UsageCounters.UsageType;
import net.cyronor.android.g3watchdogpro.storage.SdCardHelper2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Store / load data usage counters per period, keyed by the period start date formatted as
 * {@link #DATE_FORMAT}, values formatted as:<br>
 * <code>localRx,localTx,wifiRx,wifiTx,roamingRx,roamingTx</code>
 */
public abstract class CountersHistory {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own parser.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			// Locale.US only avoids unnecessary surprises:
			return new SimpleDateFormat(DATE_FORMAT, Locale.US);
		}
	};

	protected UsageType usageType;
	protected String counterType;	// just for logging and naming CSV files
	protected String TAG;
	protected String storeId;
	protected Context context;	// needed for broadcasting via current period history counters #setCurrentPeriodLiveCounters
	protected SharedPreferences storage = null;
	protected StartEndDatesDao startEndDatesDao;

	protected CountersHistory(Context context, String counterType, String storeId) {
		this.context = context;
		this.counterType = counterType;
		TAG = String.format("3gdog.%sCtrHistory", counterType);	// eg, 3gdog.dayCtrHistory
		this.storeId = storeId;
		// Each subclass gets its own preferences file named by storeId, one key per period start
		// date.
		storage = context.getSharedPreferences(this.storeId, Context.MODE_PRIVATE);
		startEndDatesDao = new StartEndDatesDao(context);
	}

	/**
	 * The value is six comma-separated longs, for example "10,20,30,40,50,60". Storing again under
	 * the same date overwrites the earlier value.
	 */
	public void storeCounters(Calendar dateTime,
			long localRx, long localTx, long wifiRx, long wifiTx, long roamingRx, long roamingTx) {
		String dateStr = getFormattedDate(dateTime);
		Editor ed = storage.edit();
		ed.putString(dateStr, String.format("%d,%d,%d,%d,%d,%d", localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx));
		ed.commit();
		if(Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Save counters @%s to storage", dateStr));
	}

	/**
	 * Calendar version of {@link #removeCounters(String)}
	 * @param dateTime
	 */
	public void removeCounters(Calendar dateTime) {
		removeCounters(getFormattedDate(dateTime));
	}

	/**
	 * Removes stored counters for a particular date
	 * @param date
	 */
	public void removeCounters(String date) {
		Editor ed = storage.edit();
		ed.remove(date);
		ed.commit();
		if(Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Deleted counters @%s from storage", date));
	}

	/**
	 * Forget all stored counters dated after current period start date
	 * @return number of entries in history that were purged, 0 if there is no current period start date
	 */
	public int purgeHistory() {
		// Keys are zero-padded yyyy-MM-dd strings, so string order matches calendar order. Only
		// keys strictly after the start date are removed; the start date's own entry is kept.
		int num;
		Calendar currPeriodStartDate = getCurrentPeriodStartDate();
		if(currPeriodStartDate == null)
			num = 0;
		else {
			String startDate = getFormattedDate(currPeriodStartDate);
			List<String> pastDates = new ArrayList<String>();
			for(String s: storage.getAll().keySet()) {
				if(s.compareTo(startDate) > 0)
					pastDates.add(s);
			}
			if(!pastDates.isEmpty()) {
				Editor ed = storage.edit();
				for(String s: pastDates)
					ed.remove(s);
				ed.commit();
			}
			num = pastDates.size();
		}
		return num;
	}

	protected abstract Calendar getCurrentPeriodStartDate();

	/**
	 * Determine if given date belongs to current period, ie if current period live
	 * counters should be updated (eg: day, week, month)
	 * @param dateTime
	 * @return true if dateTime is in current period
	 */
	protected abstract boolean isCurrentPeriod(Calendar dateTime);

	/**
	 * Calendar version of {@link #getCounters(String, UsageType)}
	 * @param dateTime
	 * @return
	 */
	public PeriodCounters getCounters(Calendar dateTime, UsageType usageType) {
		return getCounters(getFormattedDate(dateTime), usageType);
	}

	/**
	 * Get stored counters for a particular day
	 * @param date
	 * @return a {@link PeriodCounters} or null if nothing is stored for that date
	 */
	public PeriodCounters getCounters(String date, UsageType usageType) {
		// rx and tx stay -1 when the stored value is too short for the requested type. Entries
		// with only 2 or 4 fields still load for LOCAL. A non-String value is treated like a
		// missing one.
		PeriodCounters counters;
		String s = null;
		long rx = -1, tx = -1;

		try {
			s = storage.getString(date, null);
		} catch(ClassCastException e) {
			if(Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, String.format("getCounters(%s): %s => ignored", date, e));
		}

		if(s == null) {
			counters = null;
		} else {
			final String[] values = s.split(",");
			switch(usageType) {
			case LOCAL:
				rx = Long.valueOf(values[0]);
				tx = Long.valueOf(values[1]);
				break;

			case WIFI:
				if(values.length > 2) {
					rx = Long.valueOf(values[2]);
					tx = Long.valueOf(values[3]);
				}
				break;

			case ROAMING:
				if(values.length > 4) {
					rx = Long.valueOf(values[4]);
					tx = Long.valueOf(values[5]);
				}
				break;
			}
			counters = new PeriodCounters(date, rx, tx);
		}
		return counters;
	}

	/**
	 * Get period counters for all stored days for given {@link UsageType}
	 * @return
	 */
	public List<PeriodCounters> getAllPeriodCounters(UsageType usageType) {
		// Keys are dates, sorted below from oldest to latest:
		final Set<String> dates = storage.getAll().keySet();

		String[] datesArr = dates.toArray(new String[dates.size()]);
		// Lexical order equals date order for yyyy-MM-dd keys, so index 0 is the oldest.
		Arrays.sort(datesArr);
		// Drop the oldest stored period if all its counters are 0 or missing:
		final int length = datesArr.length;
		// Only done when at least two periods exist. A field absent from the entry reads as -1,
		// which counts as non-zero and keeps the entry.
		if(length > 1) {
			String oldest = datesArr[0];
			boolean removeOldest = true;
			for(UsageType x: UsageType.values()) {
				final PeriodCounters periodCounters = getCounters(oldest, x);
				if(periodCounters != null && (periodCounters.rx != 0 || periodCounters.tx != 0)) {
					removeOldest = false;
					break;
				}
			}
			if(removeOldest) {
				removeCounters(oldest);	// also removes data from "storage"
				if(Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG, String.format("Removed 1st stored period (%s), counters were 0 or null", oldest));
				datesArr = Arrays.copyOfRange(datesArr, 1, length);
			}
		}

		// Load and parse all counter strings:
		List<PeriodCounters> periodCounters = new ArrayList<PeriodCounters>();
		// An entry that cannot be read as a String is deleted from storage here.
		for(String date: datesArr) {
			PeriodCounters counters = getCounters(date, usageType);
			if(counters != null)
				periodCounters.add(counters);
			else {
				removeCounters(date);
				if(Log.isLoggable(TAG, Log.WARN))
					Log.w(TAG, String.format("Deleted invalid counters for period %s", date));
			}
		}
		return periodCounters;
	}

	/**
	 * Export to a local .csv file for given {@link UsageType}
	 * @param usageType
	 * @return path of the written file on success, an error message on error
	 */
	public String exportToCsv(UsageType usageType) {

		File file = null;
		String errMsg;
		try {
			final File outDir = context.getExternalCacheDir();
			String x = "";
			switch (usageType) {
			case LOCAL:
				x = "mobile";
				break;

			case WIFI:
				x = "wifi";
				break;

			case ROAMING:
				x = "roaming";
				break;
			}
			//"yyyy-MM-dd"
			file = new File(outDir, String.format("%s-%s-%s.csv", x, counterType, getFormattedDate()));
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			try {
				writer.write("Date,Received (bytes),Transmitted (bytes)\n");
				// Rows with rx of -1 are left out: the entry holds no value for this usage type.
				for(PeriodCounters counters: getAllPeriodCounters(usageType))
					if(counters.rx != -1)
						writer.write(String.format("%s,%d,%d\n", counters.dateString, counters.rx, counters.tx));
			} finally {
				writer.close();
			}
			errMsg = null;
		} catch(IOException e) {
			errMsg = e.getMessage();
		} catch(Exception e) {
			errMsg = e.getMessage();
			Log.e(TAG, "exportToCsv: " + errMsg);
		}
		if(errMsg == null)
			errMsg = file.getPath();
		return errMsg;
	}

	/**
	 * Import most recent file found on SD-card into history storage for given {@link UsageType}
	 * @param usageType
	 * @return path of the imported file on success, an error message on error
	 */
	public String importFromCsv(UsageType usageType) {
		// Kept in a field because the anonymous file filter below reads it.
		this.usageType = usageType;

		File file = null;
		String errMsg;
		long liveRx = -1, liveTx = -1;	// counters of current period, if found in file
		try {
			File csvDir = new File(SdCardHelper2.getAppDir(context), "csv");
			csvDir.exists();
			File[] files2import = csvDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String x = "";
					switch (CountersHistory.this.usageType) {
					case LOCAL:
						x = "mobile";
						break;

					case WIFI:
						x = "wifi";
						break;

					case ROAMING:
						x = "roaming";
						break;
					}
					// For example, "wifi-week-" followed by a yyyy-MM-dd date and ".csv"; any
					// other file in the directory is ignored.
					return pathname.getName().matches(x + "-" + counterType + "\\-\\d{4}\\-\\d{2}\\-\\d{2}\\.csv");
				}
			});
			if(files2import == null || files2import.length == 0)
				throw new Exception("R.string.nothingToImportFromSdCard");
			// All names share the same prefix, so sorting by name puts the latest date last.
			Arrays.sort(files2import, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});
			File lastFile2Import = file = files2import[files2import.length-1];

			BufferedReader reader = null;
			List<PeriodCounters> periodCounters = new ArrayList<PeriodCounters>();
			try {
				reader = new BufferedReader(new FileReader(lastFile2Import));
				reader.readLine();	// skip 1st line (column headers)
				String line;
				// Starts as now, so an unparsable first line is checked against the current date.
				Calendar periodDate = Calendar.getInstance();	// to avoid problems below
				long rx = 0, tx = 0;
				while((line = reader.readLine()) != null) {
					final String[] tokens = line.split(",");
					final String periodDateStr = tokens[0];
					// A line that fails to parse reuses the previous line's values; a bad first
					// line yields 0 and 0.
					try {
						periodDate = parseDate(periodDateStr);
						rx = Long.parseLong(tokens[1]);
						tx = Long.parseLong(tokens[2]);
					} catch(Exception e) {
						// parse error for this period => values of last successfully parsed line are kept
					}
					periodCounters.add(new PeriodCounters(periodDateStr, rx, tx));
					// If several lines fall in the current period, the last one wins.
					if(isCurrentPeriod(periodDate)) {
						// Remember current period counters, to update live counters via #setCurrentPeriodLiveCounters()
						liveRx = rx;
						liveTx = tx;
					}
				}
				reader.close();
			} catch(IOException e) {
				throw new Exception("R.string.cannotReadFromFile", e);
			}
			Editor ed = storage.edit();
			for(PeriodCounters counters: periodCounters) {
				final String stored = storage.getString(counters.dateString, null);
				String[] values = stored == null ? new String[0] : stored.split(",");
				// Missing fields are filled with -1, meaning no value stored for that usage type:
				final int minLength = usageType == UsageType.LOCAL ? 2 : usageType == UsageType.WIFI ? 4 : 6;
				if(values.length < minLength) {
					final int oldLength = values.length;
					values = Arrays.copyOf(values, minLength);
					Arrays.fill(values, oldLength, minLength, "-1");
				}
				switch(usageType) {
				case LOCAL:
					// There might be stored entries where wifi and roaming counters are not set:
					values[0] = String.valueOf(counters.rx);
					values[1] = String.valueOf(counters.tx);
					break;

				case WIFI:
					values[2] = String.valueOf(counters.rx);
					values[3] = String.valueOf(counters.tx);
					break;

				case ROAMING:
					values[4] = String.valueOf(counters.rx);
					values[5] = String.valueOf(counters.tx);
					break;
				}
				// The rebuilt value has 2, 4 or 6 fields, extended where the imported type needs it.
				StringBuilder sb = new StringBuilder();
				sb.append(values[0]).append(",").append(values[1]);
				if(values.length == 4)
					sb.append(",").append(values[2]).append(",").append(values[3]);
				else if(values.length == 6)
					sb.append(",").append(values[2]).append(",").append(values[3])
							.append(",").append(values[4]).append(",").append(values[5]);
				ed.putString(counters.dateString, sb.toString());
			}
			ed.commit();
			errMsg = null;
		} catch(Exception e) {
			errMsg = e.getMessage();
			Log.e(TAG, "importFromCsv: " + errMsg);
		}
		// Runs even if writing to storage failed, as long as a current-period line was parsed.
		if(liveRx != -1)
			setCurrentPeriodLiveCounters(usageType, liveRx, liveTx);
		if(errMsg == null)
			errMsg = file.getPath();
		return errMsg;
	}

	/**
	 * Refreshes displayed live counters of current period
	 * @param usageType
	 * @param rx
	 * @param tx
	 */
	protected abstract void setCurrentPeriodLiveCounters(UsageType usageType, long rx, long tx);

	/**
	 * @return current date formatted as {@link #DATE_FORMAT}
	 */
	public static String getFormattedDate() {
		return getFormattedDate(Calendar.getInstance());
	}

	public static String getFormattedDate(Calendar dateTime) {
		return (String)DateFormat.format(DATE_FORMAT, dateTime);
	}

	public String getCounterType() {
		return counterType;
	}

	/**
	 * Throws ParseException unless the text starts with a yyyy-MM-dd date. The result is at
	 * midnight, local time.
	 */
	public static Calendar parseDate(String dateStr) throws ParseException {
		Date date = dateFormat.get().parse(dateStr);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Holds a date and associated received / transmitted counters
	 */
	public static class PeriodCounters {
		public String dateString;
		/**
		 * -1 means no value was stored for the usage type.
		 */
		long rx, tx;
		static SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd");

		public PeriodCounters(String dateString, long rx, long tx) {
			this.dateString = dateString;
			this.rx = rx;
			this.tx = tx;
		}

		/**
		 * @return number of bytes received + transmitted
		 */
		public long getTotal() {
			return rx + tx;
		}

		/**
		 * Falls back to the current time when dateString does not parse.
		 */
		public Date getDate() {
			Date date;
			try {
				date = pattern.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				date = new Date();
			}
			return date;
		}
	}
}

/*
 * Holds one app's usage record for a day: identity and version, install, update and uninstall
 * flags, time-in-session statistics in milliseconds, session start/end spans, and mobile, roaming
 * and wifi byte counters. Records are converted to and from a tab-separated line (toCSV and the
 * String constructor) and a JSONObject (toJSONObject and the JSONObject constructor). Only the
 * JSON form carries the session spans, nested as a JSON string produced by SessionTimestampArray.
 * Spans are built by calling addSessionStartTimestamp and then addSessionEndTimestamp. The
 * serializers and deepCopy are synchronized on the instance; the constructors and the session
 * methods are not.
 */
package com.daltario.datausage.analytics;

import com.google.a.b.j;
import com.google.a.c.a_2;
import com.google.a.d.c;
import com.google.a.e;
import com.google.a.k;
import com.google.a.r;
import com.daltario.datausage.error.G3WatchdogException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDayData
		implements Cloneable {

	/**
	 * Passed to G3WatchdogException by deepCopy, toJSON and toJSONObject; the two parsing
	 * constructors pass NO_LOG instead.
	 */
	private static final String TAG = "3gw.AppDayData";

	/**
	 * JSON keys shared by toJSONObject and the JSONObject constructor, so renaming one changes
	 * both the written and the expected key.
	 */
	private static final String K_APP_UID = "appUid";
	private static final String K_PACKAGE_NAME = "packageName";

	private static final String K_APP_NAME = "appName";
	private static final String K_VERSION_NAME = "versionName";
	private static final String K_VERSION_CODE = "versionCode";
	private static final String K_INSTALLED_TODAY = "installedToday";
	private static final String K_UPDATED_TODAY = "updatedToday";
	private static final String K_UNINSTALLED_TODAY = "uninstalledToday";
	private static final String K_SESSION_CNT = "sessionCnt";
	private static final String K_TIME_SPENT_MS = "timeSpentMs";
	private static final String K_TIME_SPENT_IN_CURRENT_SESSION_MS = "timeSpentInCurrentSessionMs";
	private static final String K_MIN_TIME_SPENT_IN_A_SESSION_MS = "minTimeSpentInASessionMs";
	private static final String K_MAX_TIME_SPENT_IN_A_SESSION_MS = "maxTimeSpentInASessionMs";
	private static final String K_AVG_TIME_SPENT_IN_A_SESSION_MS = "avgTimeSpentInASessionMs";
	private static final String K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS = "stdDeviationTimeSpentInASessionMs";
	/**
	 * The key text reads "sessionTimespans", which matches the field name and not the constant's
	 * name.
	 */
	private static final String K_SESSION_TIMESTAMPS = "sessionTimespans";

	private static final String K_MOBILE_TX_BYTES = "mobile4gTxBytes";
	private static final String K_MOBILE_RX_BYTES = "mobile4gRxBytes";
	private static final String K_ROAMING_TX_BYTES = "roamingTxBytes";
	private static final String K_ROAMING_RX_BYTES = "roamingRxBytes";
	private static final String K_WIFI_TX_BYTES = "wifiTxBytes";
	private static final String K_WIFI_RX_BYTES = "wifiRxBytes";

	/**
	 * List of session timespans, serialized via GSON.
	 * <p>
	 * Elements are:
	 * - start timestamp (long)
	 * - end timestamp (long)
	 */
	public static class SessionTimestampArray {
		/**
		 * One static instance is shared by every SessionTimestampArray, both for parsing in
		 * fromJSONString and for writing in toJSONString.
		 */
		private static e gson = new e();
		private final List<long[]> timespans = new ArrayList<long[]>();

		public SessionTimestampArray() {
		}

		/**
		 * The JSONObject constructor passes an empty string when the key is absent and replaces a
		 * null result with an empty array.
		 */
		public static SessionTimestampArray fromJSONString(String s) {
			return gson.a(s, SessionTimestampArray.class);
		}

		public int size() {
			return this.timespans.size();
		}

		public void addTimespan(long start, long end) {
			// Each span is a two-element array: index 0 is the start and index 1 is the end.
			long[] timespan = {start, end};
			this.timespans.add(timespan);
		}

		// serializes this object with the shared GSON instance (lenient writer, GSON's html-safe/null settings)
		public String toJSONString() {
			String json;
			if (this == null) {
				k jsonNull = k.a;
				StringWriter writer = new StringWriter();
				try {
					c jsonWriter = gson.a((Writer) writer);
					boolean oldLenient = jsonWriter.e;
					jsonWriter.e = true;
					boolean oldHtmlSafe = jsonWriter.f;
					jsonWriter.f = gson.b_3;
					boolean oldSerializeNulls = jsonWriter.g;
					jsonWriter.g = gson.a;
					try {
						j.a(jsonNull, jsonWriter);
					} catch (IOException ioException) {
						throw new com.google.a.j(ioException);
					} finally {
						jsonWriter.e = oldLenient;
						jsonWriter.f = oldHtmlSafe;
						jsonWriter.g = oldSerializeNulls;
					}
				} catch (IOException ioException) {
					throw new com.google.a.j(ioException);
				}
				json = writer.toString();
			} else {
				Class<?> type = this.getClass();
				StringWriter writer = new StringWriter();
				try {
					c jsonWriter = gson.a((Writer) writer);
					// The adapter is looked up for the runtime class of this object.
					r adapter = gson.a(a_2.a((Type) type));
					// The three writer settings are saved here and restored in the finally block,
					// so the writer keeps its earlier settings even when the write throws.
					boolean oldLenient = jsonWriter.e;
					jsonWriter.e = true;
					boolean oldHtmlSafe = jsonWriter.f;
					jsonWriter.f = gson.b_3;
					boolean oldSerializeNulls = jsonWriter.g;
					jsonWriter.g = gson.a;
					try {
						adapter.a(jsonWriter, this);
					} catch (IOException ioException) {
						throw new com.google.a.j(ioException);
					} finally {
						jsonWriter.e = oldLenient;
						jsonWriter.f = oldHtmlSafe;
						jsonWriter.g = oldSerializeNulls;
					}
				} catch (IOException ioException) {
					throw new com.google.a.j(ioException);
				}
				json = writer.toString();
			}
			return json;
		}

	}

	public int appUid;
	public String packageName;

	public String appName;
	public String versionName;
	public int versionCode;

	public boolean installedToday;
	public boolean updatedToday;
	public boolean uninstalledToday;

	public int sessionCnt;

	public long timeSpentMs;
	public long timeSpentInCurrentSessionMs;
	public long minTimeSpentInASessionMs;
	public long maxTimeSpentInASessionMs;
	public long avgTimeSpentInASessionMs;
	public long stdDeviationTimeSpentInASessionMs;

	public long mobileTxBytes;
	public long mobileRxBytes;
	public long roamingTxBytes;
	public long roamingRxBytes;
	public long wifiTxBytes;
	public long wifiRxBytes;

	/**
	 * Starts empty. The JSONObject constructor replaces it with the parsed array and deepCopy with
	 * a fresh copy, so it is never left null.
	 */
	private SessionTimestampArray sessionTimespans = new SessionTimestampArray();
	/**
	 * -1 means no start has been seen; addSessionEndTimestamp tests for a negative value to detect
	 * this.
	 */
	private long lastSessionStartTimestamp = -1; // this is not saved/loaded ever, only for internal use

	////////////////////////////////////////////////////////////////////////////////////////////////
	// for serialization/CSV

	public static final String EOL = "\n";
	public static final String CSV_SEPAR_STR = "\t";
	public static final String CSV_ESCAPED_SEPAR_STR = "\\t";
	public static final char CSV_SEPAR = '\t';
	/**
	 * Splits on every tab character, since escaped values hold no raw tab. The text
	 * 12<TAB>com.a<TAB>My\tApp, where \t is a backslash and a t, splits into "12", "com.a" and
	 * "My\tApp". unescapeCsvSepar then turns \t back into a tab.
	 */
	private static final Pattern RE_CSV_NON_ESCAPED_SEPAR_STR =
			Pattern.compile(AppDayData.CSV_SEPAR_STR);

	/**
	 * Distinct bits so the three booleans fit in one CSV column: installed is 1, updated is 2,
	 * uninstalled is 4.
	 */
	private static final int MASK_INSTALLED_TODAY = 1;
	private static final int MASK_UPDATED_TODAY = 1 << 1;
	private static final int MASK_UNINSTALLED_TODAY = 1 << 2;

	/**
	 * A tab becomes the two characters backslash and t, so the result holds no raw tab for
	 * splitCsvString to split on. For example, "A<TAB>B" becomes "A\tB".
	 */
	public static String escapeCsvSepar(String s) {
		// also, avoid line breaks (replace line breaks with spaces)
		return s.replace(CSV_SEPAR_STR, CSV_ESCAPED_SEPAR_STR).replace(EOL, " ");
	}

	/**
	 * Only reverses the tab escape. Newlines that escapeCsvSepar turned into spaces stay spaces.
	 */
	public static String unescapeCsvSepar(String s) {
		return s.replace(CSV_ESCAPED_SEPAR_STR, CSV_SEPAR_STR);
	}

	public static String[] splitCsvString(String s) {
		// Pattern.split drops trailing empty strings, but the last CSV column is always a number
		// written by toCSV.
		return RE_CSV_NON_ESCAPED_SEPAR_STR.split(s);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public AppDayData(int appUid, String packageName, String appName, String versionName, int versionCode) {
		this.appUid = appUid;
		this.packageName = packageName;
		this.appName = appName;
		// A null version name becomes "" and any other is trimmed, so " 1.2 " is stored as "1.2".
		// The three flags, all counters and the session fields start at false, zero, an empty
		// array and -1.
		this.versionName = (versionName != null ? versionName.trim() : "");
		this.versionCode = versionCode;
		this.uninstalledToday = false;
		this.updatedToday = false;
		this.installedToday = false;
		this.sessionCnt = 0;
		this.stdDeviationTimeSpentInASessionMs = 0;
		this.avgTimeSpentInASessionMs = 0;
		this.minTimeSpentInASessionMs = 0;
		this.maxTimeSpentInASessionMs = 0;
		this.timeSpentInCurrentSessionMs = 0;
		this.timeSpentMs = 0;
		this.wifiTxBytes = 0;
		this.wifiRxBytes = 0;
		this.roamingTxBytes = 0;
		this.roamingRxBytes = 0;
		this.mobileTxBytes = 0;
		this.mobileRxBytes = 0;
	}

	private int getBitOredInstallFlags() {
		int flags = 0;

		// Example: installed and uninstalled today gives 1 | 4 = 5, and the String constructor
		// decodes 5 back into those two flags.
		if (this.installedToday) {
			flags |= MASK_INSTALLED_TODAY;
		}
		if (this.updatedToday) {
			flags |= MASK_UPDATED_TODAY;
		}
		if (this.uninstalledToday) {
			flags |= MASK_UNINSTALLED_TODAY;
		}

		return flags;
	}

	public AppDayData(String string) {
		String[] saA;

		// toCSV ends each line with EOL. Removing it keeps the last column from reading as
		// "123\n", which Long.valueOf would reject.
		if (string.endsWith(EOL)) {
			string = string.substring(0, string.length() - EOL.length());
		}

		// Note: string should not end here with EOL

		saA = splitCsvString(string);
		try {
			// Column order is the one toCSV(false) writes: 0 uid, 1 package, 2 app name, 3 version
			// name, 4 version code, 5 flag bits, 6 session count, 7 to 12 the six millisecond
			// statistics, 13 to 18 mobile, roaming and wifi bytes as rx then tx pairs.
			this.appUid = Integer.valueOf(saA[0]);
			this.packageName = unescapeCsvSepar(saA[1]);
			this.appName = unescapeCsvSepar(saA[2]);
			this.versionName = unescapeCsvSepar(saA[3]);
			this.versionCode = Integer.valueOf(saA[4]);
			int flags = Integer.valueOf(saA[5]);
			this.installedToday = ((flags & MASK_INSTALLED_TODAY) != 0);
			this.updatedToday = ((flags & MASK_UPDATED_TODAY) != 0);
			this.uninstalledToday = ((flags & MASK_UNINSTALLED_TODAY) != 0);
			this.sessionCnt = Integer.valueOf(saA[6]);
			this.timeSpentMs = Long.valueOf(saA[7]);
			this.timeSpentInCurrentSessionMs = Long.valueOf(saA[8]);
			this.minTimeSpentInASessionMs = Long.valueOf(saA[9]);
			this.maxTimeSpentInASessionMs = Long.valueOf(saA[10]);
			this.avgTimeSpentInASessionMs = Long.valueOf(saA[11]);
			this.stdDeviationTimeSpentInASessionMs = Long.valueOf(saA[12]);
			this.mobileRxBytes = Long.valueOf(saA[13]);
			this.mobileTxBytes = Long.valueOf(saA[14]);
			this.roamingRxBytes = Long.valueOf(saA[15]);
			this.roamingTxBytes = Long.valueOf(saA[16]);
			this.wifiRxBytes = Long.valueOf(saA[17]);
			this.wifiTxBytes = Long.valueOf(saA[18]);

		} catch (Exception e) {
			// Any failure is rethrown as G3WatchdogException, whether too few columns (index out
			// of range) or a non-numeric column.
			throw new G3WatchdogException(e, G3WatchdogException.NO_LOG, "Can't " +
					"deserialize AppDayData CSV string");
		}
	}

	public AppDayData(JSONObject appDayDataJSONObject) {
		try {
			// The first eight keys are read with get methods, which throw JSONException when a key
			// is missing; the catch below rethrows it.
			this.appUid = appDayDataJSONObject.getInt(K_APP_UID);
			this.packageName = appDayDataJSONObject.getString(K_PACKAGE_NAME);
			this.appName = appDayDataJSONObject.getString(K_APP_NAME);
			this.versionName = appDayDataJSONObject.getString(K_VERSION_NAME);
			this.versionCode = appDayDataJSONObject.getInt(K_VERSION_CODE);
			this.installedToday = appDayDataJSONObject.getBoolean(K_INSTALLED_TODAY);
			this.updatedToday = appDayDataJSONObject.getBoolean(K_UPDATED_TODAY);
			this.uninstalledToday = appDayDataJSONObject.getBoolean(K_UNINSTALLED_TODAY);
			// The remaining keys are optional and default to 0, which matches toJSONObject leaving
			// out zero values.
			this.sessionCnt = appDayDataJSONObject.optInt(K_SESSION_CNT, 0);
			this.timeSpentMs = appDayDataJSONObject.optLong(K_TIME_SPENT_MS, 0);
			this.timeSpentInCurrentSessionMs = appDayDataJSONObject.optLong(K_TIME_SPENT_IN_CURRENT_SESSION_MS, 0);
			this.minTimeSpentInASessionMs = appDayDataJSONObject.optLong(K_MIN_TIME_SPENT_IN_A_SESSION_MS, 0);
			this.maxTimeSpentInASessionMs = appDayDataJSONObject.optLong(K_MAX_TIME_SPENT_IN_A_SESSION_MS, 0);
			this.avgTimeSpentInASessionMs = appDayDataJSONObject.optLong(K_AVG_TIME_SPENT_IN_A_SESSION_MS, 0);
			this.stdDeviationTimeSpentInASessionMs =
					appDayDataJSONObject.optLong(K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS, 0);
			// parse JSON string to SessionTimestampArray
			this.sessionTimespans = SessionTimestampArray
					.fromJSONString(appDayDataJSONObject.optString(K_SESSION_TIMESTAMPS, ""));
			// Covers parsing that yields null, such as the empty default string, so size() in
			// toJSONObject and addTimespan still work.
			if (this.sessionTimespans == null) {
				this.sessionTimespans = new SessionTimestampArray(); // set empty array, bad things later otherwise
			}
			this.mobileRxBytes = appDayDataJSONObject.optLong(K_MOBILE_RX_BYTES, 0);
			this.mobileTxBytes = appDayDataJSONObject.optLong(K_MOBILE_TX_BYTES, 0);
			this.roamingRxBytes = appDayDataJSONObject.optLong(K_ROAMING_RX_BYTES, 0);
			this.roamingTxBytes = appDayDataJSONObject.optLong(K_ROAMING_TX_BYTES, 0);
			this.wifiRxBytes = appDayDataJSONObject.optLong(K_WIFI_RX_BYTES, 0);
			this.wifiTxBytes = appDayDataJSONObject.optLong(K_WIFI_TX_BYTES, 0);

		} catch (JSONException e) {
			throw new G3WatchdogException(e, G3WatchdogException.NO_LOG, "Can't " +
					"deserialize AppDayData JSON object");
		}
	}

	public synchronized AppDayData deepCopy() {
		AppDayData appDayData;
		try {
			// The class implements Cloneable, so Object.clone copies every field. Only
			// sessionTimespans is then replaced through a JSON round trip, giving the copy its own
			// list; lastSessionStartTimestamp is copied as a plain value.
			appDayData = (AppDayData) this.clone();
			// deep copy done for reference types. The rest does a bitwise (non-deep) copy
			appDayData.sessionTimespans = SessionTimestampArray.fromJSONString(this.sessionTimespans.toJSONString());
		} catch (CloneNotSupportedException e) {
			throw new G3WatchdogException(e, TAG, "Can't deepCopy app day data");
		}
		return appDayData;
	}

	/**
	 * Convert class fields to JSON string
	 *
	 * @param toSeconds convert ms to sec?
	 * @param pretty    output human-readable pretty string?
	 * @return JSON string
	 */
	public synchronized String toJSON(boolean toSeconds, boolean pretty) {
		JSONObject appDayDataObject = this.toJSONObject(toSeconds);
		try {
			// toString(2) indents nested levels by two spaces; toString() writes everything on one
			// line.
			return (pretty ? appDayDataObject.toString(2) : appDayDataObject.toString());
		} catch (JSONException e) {
			throw new G3WatchdogException(e, TAG, "Can't serialize app day data via JSON");
		}
	}

	/**
	 * Convert class fields to JSON object
	 *
	 * @param toSeconds convert ms to sec?
	 * @return JSON object
	 */
	public synchronized JSONObject toJSONObject(boolean toSeconds) {
		JSONObject appDayDataObject;
		try {
			appDayDataObject = new JSONObject();
			appDayDataObject.put(K_APP_UID, this.appUid);
			appDayDataObject.put(K_PACKAGE_NAME, this.packageName);
			appDayDataObject.put(K_APP_NAME, this.appName);
			appDayDataObject.put(K_VERSION_NAME, this.versionName);
			appDayDataObject.put(K_VERSION_CODE, this.versionCode);

			appDayDataObject.put(K_INSTALLED_TODAY, this.installedToday);
			appDayDataObject.put(K_UPDATED_TODAY, this.updatedToday);
			appDayDataObject.put(K_UNINSTALLED_TODAY, this.uninstalledToday);
			// Zero counters and statistics are left out of the object; the JSONObject constructor
			// reads a missing key back as 0.
			if (this.sessionCnt != 0) {
				appDayDataObject.put(K_SESSION_CNT, this.sessionCnt);
			}
			if (this.timeSpentMs != 0) {
				// With toSeconds, milliseconds are divided by 1000 and rounded: 1499 gives 1 and
				// 1500 gives 2.
				appDayDataObject.put(K_TIME_SPENT_MS, (toSeconds ? Math.round(this.timeSpentMs / 1000f) : this.timeSpentMs));
			}
			if (!toSeconds && this.timeSpentInCurrentSessionMs != 0) { // don't return when converted to sec
				appDayDataObject.put(K_TIME_SPENT_IN_CURRENT_SESSION_MS, this.timeSpentInCurrentSessionMs);
			}
			if (this.minTimeSpentInASessionMs != 0) {
				appDayDataObject.put(K_MIN_TIME_SPENT_IN_A_SESSION_MS,
						(toSeconds ? Math.round(this.minTimeSpentInASessionMs / 1000f) : this.minTimeSpentInASessionMs));
			}
			if (this.maxTimeSpentInASessionMs != 0) {
				appDayDataObject.put(K_MAX_TIME_SPENT_IN_A_SESSION_MS,
						(toSeconds ? Math.round(this.maxTimeSpentInASessionMs / 1000f) : this.maxTimeSpentInASessionMs));
			}
			if (this.avgTimeSpentInASessionMs != 0) {
				appDayDataObject.put(K_AVG_TIME_SPENT_IN_A_SESSION_MS,
						(toSeconds ? Math.round(this.avgTimeSpentInASessionMs / 1000f) : this.avgTimeSpentInASessionMs));
			}
			if (this.stdDeviationTimeSpentInASessionMs != 0) {
				appDayDataObject.put(K_STD_DEVIATION_TIME_SPENT_IN_A_SESSION_MS,
						(toSeconds ? Math.round(this.stdDeviationTimeSpentInASessionMs / 1000f) : this
								.stdDeviationTimeSpentInASessionMs));
			}
			// The spans go in as one string value holding JSON, not as a nested array; the
			// JSONObject constructor parses that string again with fromJSONString.
			if (this.sessionTimespans.size() > 0) {
				appDayDataObject.put(K_SESSION_TIMESTAMPS, this.sessionTimespans.toJSONString());
			}
			// Byte counters are never converted, whatever toSeconds is.
			if (this.mobileRxBytes != 0) {
				appDayDataObject.put(K_MOBILE_RX_BYTES, this.mobileRxBytes);
			}
			if (this.mobileTxBytes != 0) {
				appDayDataObject.put(K_MOBILE_TX_BYTES, this.mobileTxBytes);
			}
			if (this.roamingRxBytes != 0) {
				appDayDataObject.put(K_ROAMING_RX_BYTES, this.roamingRxBytes);
			}
			if (this.roamingTxBytes != 0) {
				appDayDataObject.put(K_ROAMING_TX_BYTES, this.roamingTxBytes);
			}
			if (this.wifiRxBytes != 0) {
				appDayDataObject.put(K_WIFI_RX_BYTES, this.wifiRxBytes);
			}
			if (this.wifiTxBytes != 0) {
				appDayDataObject.put(K_WIFI_TX_BYTES, this.wifiTxBytes);
			}

		} catch (JSONException e) {
			throw new G3WatchdogException(e, TAG, "Can't serialize app day data via JSON");
		}

		return appDayDataObject;
	}

	public synchronized String toCSV(boolean toSeconds) {
		StringBuilder sb;

		sb = new StringBuilder();
		// Text fields are escaped so an embedded tab or newline cannot break the column layout;
		// numbers need no escaping.
		sb.append(this.appUid).append(CSV_SEPAR)
				.append(AppDayData.escapeCsvSepar(this.packageName)).append(CSV_SEPAR)
				.append(AppDayData.escapeCsvSepar(this.appName)).append(CSV_SEPAR)
				.append(AppDayData.escapeCsvSepar(this.versionName)).append(CSV_SEPAR)
				.append(this.versionCode).append(CSV_SEPAR)
				.append(this.getBitOredInstallFlags()).append(CSV_SEPAR)
				.append(this.sessionCnt).append(CSV_SEPAR);

		// This branch writes five time columns and leaves out timeSpentInCurrentSessionMs, giving
		// 18 columns instead of 19. Only the millisecond branch matches the layout the String
		// constructor reads.
		if (toSeconds) { // for human
			sb
					.append(Math.round(this.timeSpentMs / 1000f)).append(CSV_SEPAR)
					.append(Math.round(this.minTimeSpentInASessionMs / 1000f)).append(CSV_SEPAR)
					.append(Math.round(this.maxTimeSpentInASessionMs / 1000f)).append(CSV_SEPAR)
					.append(Math.round(this.avgTimeSpentInASessionMs / 1000f)).append(CSV_SEPAR)
					.append(Math.round(this.stdDeviationTimeSpentInASessionMs / 1000f)).append(CSV_SEPAR);
		} else { // for program
			sb.append(this.timeSpentMs).append(CSV_SEPAR)
					.append(this.timeSpentInCurrentSessionMs).append(CSV_SEPAR)
					.append(this.minTimeSpentInASessionMs).append(CSV_SEPAR)
					.append(this.maxTimeSpentInASessionMs).append(CSV_SEPAR)
					.append(this.avgTimeSpentInASessionMs).append(CSV_SEPAR)
					.append(this.stdDeviationTimeSpentInASessionMs).append(CSV_SEPAR);
		}

		// Rx comes before tx in each pair, and the line ends with EOL, which the String
		// constructor strips.
		sb.append(this.mobileRxBytes).append(CSV_SEPAR)
				.append(this.mobileTxBytes).append(CSV_SEPAR)
				.append(this.roamingRxBytes).append(CSV_SEPAR)
				.append(this.roamingTxBytes).append(CSV_SEPAR)
				.append(this.wifiRxBytes).append(CSV_SEPAR)
				.append(this.wifiTxBytes).append(EOL);

		return sb.toString();
	}

	public void addSessionStartTimestamp(long startTimestamp) {
		// Negative timestamps are ignored and leave any earlier start in place.
		if (startTimestamp >= 0) {
			// overwritten = skipped start events; only the latest start is kept
			this.lastSessionStartTimestamp = startTimestamp;
		}
	}

	public void addSessionEndTimestamp(long endTimestamp) {
		// end timestamps <= 1 are ignored
		if (endTimestamp > 1) {
			// Example: with no start seen and an end of 5000, the stored span is 4999 to 5000.
			if (this.lastSessionStartTimestamp < 0) {
				// no start recorded: assume the session started just before its end
				this.lastSessionStartTimestamp = endTimestamp - 1;
			}

			// The start is not cleared after use, so a later end with no new start gets a span
			// that begins at this same start.
			this.sessionTimespans.addTimespan(this.lastSessionStartTimestamp, endTimestamp);
		}
	}

}

/*
 * Holds one day's traffic counters (4G, non-4G, roaming and Wi-Fi, each split into received and
 * sent bytes), plus device, install and carrier details and an optional per-app map of AppDayData
 * keyed by uid. A fresh day is filled from the live device through AnalyticsUtil, android.os.Build
 * and InstalledAppsMgr. A stored day is rebuilt from a JSON object or from tab-separated text, and
 * both readers first reject any format version newer than CURRENT_FORMAT_VERSION. Fields that
 * older formats lack are filled with defaults, such as -1 for unknown update counters or values
 * from the running device. toJSONObject, toJSON, toCSV and deepCopy are synchronized on the
 * instance, so they don't interleave on one object.
 */
package com.daltario.datausage.analytics;

import android.content.Context;
import android.util.SparseArray;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.report.AppUsageUpdater;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.byapp.InstalledAppsMgr;
import com.daltario.datausage.util.LineSplitter;
import com.daltario.datausage.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the usage data for a particular day.
 * In addition, it contains a detailed data usage by application,
 * when this information is available.
 * */
public class DayData implements Cloneable {

   /**
    * Log tag passed to G3WatchdogException when cloning or JSON serialization fails.
    */
   private static final String TAG = "3gw.DayData";
	
   // current (and highest recognized) format version
   private static final String CURRENT_FORMAT_VERSION = "5.3.8";
   
   /**
    * Marks an update counter as unknown; readers use it when a stored record lacks the counter,
    * while fresh days start at 0.
    */
   private static final int UPDATE_CNT_UNDETERMINED = -1;
   
   /** record marker separator, used in CSV format */
   public static final char CSV_SEPAR = '\t';

   /** end of line, used in CSV format */
   public static final String EOL = "\n";
      
   // regex representation of CSV_SEPAR
   private static final Pattern RE_CSV_SEPAR =  Pattern.compile("\t");
   
   /**
    * Joins carriers inside a single CSV field, e.g. ["A","B"] becomes "A|B"; since '|' is a regex
    * metacharacter, carriersFromString escapes it before splitting.
    */
   private static final char CARRIERS_CSV_SEPAR = '|';
   
   
   
   // serialization keys in JSON format
   private static final String K_FORMAT_VERSION = "formatVersion";
   private static final String K_DATE = "date";
   private static final String K_HOURS_FROM_UTC = "hoursFromUTC";
   private static final String K_INSTALL_ID = "installId";
   private static final String K_ANDROID_VERSION = "androidVersion";
   private static final String K_DEVICE_MODEL = "deviceModel";
   private static final String K_DEVICE_MANUFACTURER = "deviceManufacturer";
   private static final String K_DEVICE_BRAND = "deviceBrand";
   private static final String K_CARRIERS = "carriers"; // JSON array
   private static final String K_COUNTRY_CODE = "countryCode";
   /**
    * The eight byte-counter keys below are written to JSON only when the counter is nonzero, and
    * the JSON reader restores any absent one as 0.
    */
   private static final String K_MOBILE_4G_RX_BYTES = "mobile4gRxBytes";
   private static final String K_MOBILE_4G_TX_BYTES = "mobile4gTxBytes";
   private static final String K_MOBILE_NON_4G_RX_BYTES = "mobileNon4gRxBytes";
   private static final String K_MOBILE_NON_4G_TX_BYTES = "mobileNon4gTxBytes";
   private static final String K_ROAMING_RX_BYTES = "roamingRxBytes";
   private static final String K_ROAMING_TX_BYTES = "roamingTxBytes";
   private static final String K_WIFI_RX_BYTES = "wifiRxBytes";
   private static final String K_WIFI_TX_BYTES = "wifiTxBytes";
   private static final String K_UPDATE_CNT = "updateCnt";
   private static final String K_APP_SESSION_INFO_VALID = "appSessionInfoValid";
   private static final String K_APP_SESSION_INFO_METHOD = "appSessionInfoMethod";
   private static final String K_APP_SESSION_UPDATE_CNT = "appSessionUpdateCnt";
   private static final String K_3GW_VERSION = "3gwVersion";
   /**
    * Both serializers can be asked to leave this key out, for this object and for its AppDayData
    * items.
    */
   private static final String K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS = 
         "lastProcessedAppStatsEventTimeMs";
   /**
    * Holds an array of AppDayData objects, or JSON null when the map is null; the reader tells the
    * two apart with isNull.
    */
   private static final String K_APP_REPORT_MAP = "appReportMap";
   private static final String K_HOST_PACKAGE_NAME = "hostPackageName";
   
   /**
    * Used by readers when a stored record has no last processed event time, as with CSV formats
    * before 3.0.
    */
   private static final long DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS = 0;
   
   /**
    * Serialized as an ISO 8601 string plus the raw offset of its time zone in whole hours.
    */
   public Calendar date; // used as date identifier for days
   
   // installation-unique ID
   public String installId; 
     
   // the Android version of this device
   public String androidVersion; 
     
   // app version when this report was generated
   public String g3wVersion;
   
   /**
    * Filled from android.os.Build on a fresh day; readers take them from the stored record.
    */
   public String deviceModel;
   public String deviceManufacturer;
   public String deviceBrand;

   // may be more than one if:
   // 1. several SIM cards are inserted (on devices that support that)
   // 2. one or several SIM cards are updated during the day 
   public List<String> carriers; 
   
   /**
    * Taken from AnalyticsUtil on a fresh day.
    */
   public String countryCode;
   
   // bytes downloaded over 4G
   public long mobile4gRxBytes; 
   // bytes uploaded over 4G
   public long mobile4gTxBytes; 

   // bytes downloaded over mobile networks that are not 4G
   public long mobileNon4gRxBytes; 
   
   // bytes uploaded over mobile networks that are not 4G
   public long mobileNon4gTxBytes; 

   // bytes downloaded when in roaming
   public long roamingRxBytes; 
   // bytes uploaded when in roaming
   public long roamingTxBytes; 
   
   // bytes downloaded over WI-FI
   public long wifiRxBytes; 
   public long wifiTxBytes; 
   
   // update counter (UPDATE_CNT_UNDETERMINED when unknown)
   public int updateCnt; 
   
   
   // if false, then appReportMap is NOT available and 
   // must be ignored even if appReportMap is not null
   public boolean appSessionInfoValid; 
   /**
    * Stored by ordinal in both formats, so readers map the number back through values().
    */
   public AppSessionInfoMethod appSessionInfoMethod;
   /**
    * Starts at 0 on a fresh day; readers use -1 when the stored record lacks it.
    */
   public int appSessionUpdateCnt;
   
   // by-app usage, keyed by app uid
   // (null when per-app data usage counting is not available)
   public SparseArray<AppDayData> appReportMap;
   
   // time of the last processed app stats event
   public long lastProcessedAppStatsEventTimeMs;
 
   // package name of the host (reporting) app
   public String hostPackageName;
   
   
   
   // formatVersion contains the version of the format
   // used for serialization
   public String formatVersion = CURRENT_FORMAT_VERSION;
   
   public DayData(Context context, Calendar calendar) {
      
      // Keeps the caller's Calendar object itself, so later changes made to it through the
      // caller's reference also change this day's date.
      date = calendar;
      
      // This AnalyticsUtil instance supplies the install id, carrier name and country code below.
      AnalyticsUtil analyticsUtil = AnalyticsUtil.createOrGetInstance(context);
      installId = analyticsUtil.getInstallUuid(true);
      updateAndroidAnd3gwVersions(context);
      deviceModel = android.os.Build.MODEL;
      deviceManufacturer = android.os.Build.MANUFACTURER;
      deviceBrand = android.os.Build.BRAND;
      // The list must exist before registerCarrier, which adds to this.carriers; a null or blank
      // carrier name leaves it empty.
      carriers = new ArrayList<String>();
      registerCarrier(analyticsUtil.getCarrierName());
      countryCode = analyticsUtil.getCountryCode();
      // All eight byte counters and the update counter begin at zero for a fresh day.
      wifiTxBytes = 0;
      wifiRxBytes = 0;
      roamingTxBytes = 0;
      roamingRxBytes = 0;
      mobileNon4gTxBytes = 0;
      mobileNon4gRxBytes = 0;
      mobile4gTxBytes = 0;
      mobile4gRxBytes = 0;
      updateCnt = 0;

      // The validity flag follows the current availability of app usage stats, while the method
      // starts as UNDETERMINED.
      appSessionInfoValid = AppWatcher.areAppUsageStatsAvailable(context);
      appSessionInfoMethod = AppSessionInfoMethod.UNDETERMINED;
      appSessionUpdateCnt = 0;
      lastProcessedAppStatsEventTimeMs = 0;
      hostPackageName = context.getApplicationContext().getPackageName();
      
      // The map is created only when per-app counting may work on this device; otherwise it stays
      // null, which toJSONObject writes as JSON null and toCSV as no rows.
      if (AppUsageUpdater.isAppDataUsageCountingPotentiallyAvailableOnThisDevice(context) ) {
         this.appReportMap = new SparseArray<AppDayData>();
         
         // fill the map with all installed apps
         // (their counters start from zero)
         for(InstalledAppsMgr.AppDesc appDesc: InstalledAppsMgr.getInstance().getInstalledAppsList()){
            
            // Entries are keyed by uid, so apps sharing a uid end up as one entry, the last one
            // put.
            int appUid = appDesc.uid;
            AppDayData appDayData = 
            		new AppDayData(
            				appUid, appDesc.packageName, appDesc.getPreferredLabel(),
            				appDesc.versionName, appDesc.versionCode);

            this.appReportMap.put(appUid, appDayData);
         }
      }
      else {
         this.appReportMap = null;
      }
   }

   /*
    * this one is used for de-serialization from JSON
    */
   public DayData(Context context, JSONObject jDayData) {
      try {
         // Any missing required key, bad number or rejected version ends in the catch below and is
         // rethrown as G3WatchdogException.
         final String savedFormatVersion = jDayData.getString(K_FORMAT_VERSION);
         this.checkFormatVersion(savedFormatVersion, CURRENT_FORMAT_VERSION);
         
         String dateStr = jDayData.getString(K_DATE);
         // Hours become a millisecond offset, e.g. -5 gives -18000000 ms; the default zone keeps
         // its ID and only its raw offset is replaced.
         int hoursFromUTC = Integer.valueOf(jDayData.getString(K_HOURS_FROM_UTC));
         TimeZone tz = TimeZone.getDefault();
         tz.setRawOffset(hoursFromUTC * 3600000);
         date = Util.parseIso8601DateTimeStringToCal(dateStr, tz);
         
         installId = jDayData.getString(K_INSTALL_ID);
         androidVersion = jDayData.getString(K_ANDROID_VERSION);
         deviceModel = jDayData.getString(K_DEVICE_MODEL);
         deviceManufacturer = jDayData.getString(K_DEVICE_MANUFACTURER);
         deviceBrand = jDayData.getString(K_DEVICE_BRAND);
         
         // Carriers are required here: getJSONArray throws if the key is absent.
         JSONArray jCarriers = jDayData.getJSONArray(K_CARRIERS);
         carriers = new ArrayList<String>();
         for(int i=0; i < jCarriers.length(); i++) {
            String carrier = jCarriers.getString(i);
            carriers.add(carrier);
         }
         
         countryCode = jDayData.getString(K_COUNTRY_CODE);
         
         // Counters are optional because the writer drops zero values; missing ones read back as
         // 0.
         mobile4gRxBytes = jDayData.optLong(K_MOBILE_4G_RX_BYTES, 
               0L);
         
         mobile4gTxBytes = jDayData.optLong(K_MOBILE_4G_TX_BYTES, 
               0L);
         
         mobileNon4gRxBytes = jDayData.optLong(K_MOBILE_NON_4G_RX_BYTES, 
               0L);
         
         mobileNon4gTxBytes = jDayData.optLong(K_MOBILE_NON_4G_TX_BYTES, 
               0L); 
         
         roamingRxBytes = jDayData.optLong(K_ROAMING_RX_BYTES, 
               0L);
         
         roamingTxBytes = jDayData.optLong(K_ROAMING_TX_BYTES, 
               0L); 
         
         wifiRxBytes = jDayData.optLong(K_WIFI_RX_BYTES, 
               0L);
         
         wifiTxBytes = jDayData.optLong(K_WIFI_TX_BYTES, 
               0L); 
         
         // A record without an update counter gets -1 rather than 0, so an unknown count stays
         // distinct from a real zero.
         updateCnt = jDayData.optInt(K_UPDATE_CNT, UPDATE_CNT_UNDETERMINED);

         // When the flag is absent it falls back to usage-stats availability on the current
         // device, not on the device that wrote the record.
         appSessionInfoValid = 
               jDayData.optBoolean(K_APP_SESSION_INFO_VALID, 
            		   AppWatcher.areAppUsageStatsAvailable(context));

         lastProcessedAppStatsEventTimeMs = jDayData.optLong(
        		 K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS, 
        		 DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS);
         
         // The stored ordinal indexes AppSessionInfoMethod.values(); an ordinal past the last
         // constant throws and is wrapped by the catch below.
         appSessionInfoMethod = 
               AppSessionInfoMethod.values()[jDayData.optInt(K_APP_SESSION_INFO_METHOD, 
            		   AppSessionInfoMethod.UNDETERMINED.ordinal())];
         
         appSessionUpdateCnt = jDayData.optInt(K_APP_SESSION_UPDATE_CNT, UPDATE_CNT_UNDETERMINED);
         // A missing app version falls back to the version of the running app.
         g3wVersion = jDayData.optString(K_3GW_VERSION, Util.getVersionName(context));

         // A JSON null or a missing key gives a null map; an empty array gives an empty, non-null
         // map.
         if (!jDayData.isNull(K_APP_REPORT_MAP)) {
            JSONArray appsArray = jDayData.getJSONArray(K_APP_REPORT_MAP);
            appReportMap = new SparseArray<AppDayData>();
            for (int i=0; i < appsArray.length(); i++) {
               AppDayData appDayData = 
                     new AppDayData(appsArray.getJSONObject(i));
               // A later item with the same uid replaces an earlier one.
               appReportMap.put(appDayData.appUid, appDayData);
            }
         }
         else {
            appReportMap = null;
         }
         
         // Whatever version was read, the object now reports CURRENT_FORMAT_VERSION, which is what
         // toJSONObject and toCSV write.
         this.formatVersion = CURRENT_FORMAT_VERSION;
         
         hostPackageName = jDayData.optString(K_HOST_PACKAGE_NAME, 
        		 context.getApplicationContext().getPackageName());
      }
      catch(Exception ex) {
         throw 
         new G3WatchdogException(ex, G3WatchdogException.NO_LOG,
               "Can't deserialize DayData JSON object");
      }
   }
   
   /**
    * Constructs a new DayData object by deserializing it
    * from tab-separated fields in one or multiple rows 
    * separated by EOL strings. The first significant row holds
    * the day data, each following one an AppDayData item.
    * */
   public DayData(Context context, String serialized) {
      String line;
      String[] tokens;
      
      // Rows are split on EOL; getNextSignificantLine supplies the first row for the day fields
      // and each later one for an AppDayData item.
      final LineSplitter rowSplitter = 
            new LineSplitter(serialized, EOL);
      
      try {
         line = rowSplitter.getNextSignificantLine();
         if (line == null) {
            throw new Exception(
                  "Can't find DayData global info in CSV string"); 
         }         
      }
      catch(Exception e) {
         throw
         new G3WatchdogException(e, G3WatchdogException.NO_LOG,
               "Can't deserialize DayData CSV string \"%s\"", serialized);
      }
      
      // now we start deserializing the first line
      try {
         // Tokens are consumed strictly in order through k, so the read sequence must match the
         // write order in toCSV field by field.
         tokens = AppDayData.splitCsvString(line);
         int k = 0;
         
         // here we determine the formatVersion and ensure 
         // we are deserializing records with a format we are capable to understand
         String savedFormatVersion = AppDayData.unescapeCsvSepar(tokens[k++]);
         // Versions newer than CURRENT_FORMAT_VERSION are rejected before any other field is read.
         checkFormatVersion(savedFormatVersion, CURRENT_FORMAT_VERSION);
         
         String dateStr = AppDayData.unescapeCsvSepar(tokens[k++]);
         // Same hours-to-milliseconds conversion as the JSON reader, e.g. 2 gives 7200000 ms.
         int hoursFromUTC = Integer.valueOf(tokens[k++]);
         TimeZone tz = TimeZone.getDefault();
         tz.setRawOffset(hoursFromUTC * 3600000);
         date = Util.parseIso8601DateTimeStringToCal(dateStr, tz);
         
         installId = AppDayData.unescapeCsvSepar(tokens[k++]);
         androidVersion = AppDayData.unescapeCsvSepar(tokens[k++]);
         deviceModel = AppDayData.unescapeCsvSepar(tokens[k++]);
         deviceManufacturer = AppDayData.unescapeCsvSepar(tokens[k++]);
         deviceBrand = AppDayData.unescapeCsvSepar(tokens[k++]);
         final String carriersStr = AppDayData.unescapeCsvSepar(tokens[k++]);
         // The field holds carriers joined by '|'; empty pieces are dropped.
         carriers = carriersFromString(carriersStr, CARRIERS_CSV_SEPAR);
         countryCode = AppDayData.unescapeCsvSepar(tokens[k++]);
         mobile4gRxBytes = Long.valueOf(tokens[k++]);
         mobile4gTxBytes = Long.valueOf(tokens[k++]);
         mobileNon4gRxBytes = Long.valueOf(tokens[k++]);
         mobileNon4gTxBytes = Long.valueOf(tokens[k++]);
         roamingRxBytes = Long.valueOf(tokens[k++]);
         roamingTxBytes = Long.valueOf(tokens[k++]);
         wifiRxBytes = Long.valueOf(tokens[k++]);
         wifiTxBytes = Long.valueOf(tokens[k++]);
         // Version gates compare strings character by character, e.g. "5.3.8".compareTo("2.0") is
         // positive because '5' follows '2', so a 5.3.8 record carries every optional field.
         if (savedFormatVersion.compareTo("2.0") < 0) {
            updateCnt = UPDATE_CNT_UNDETERMINED;
         }
         else {
            updateCnt = Integer.valueOf(tokens[k++]);
         }
         
         // from ver 3.0: appSessionInfoValid and lastProcessedAppStatsEventTimeMs
         if (savedFormatVersion.compareTo("3.0") < 0) {
            appSessionInfoValid = AppWatcher.areAppUsageStatsAvailable(context);
            lastProcessedAppStatsEventTimeMs = DEFAULT_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS;
         }
         else {
            // Stored as 1 or 0; any nonzero integer reads as true.
            appSessionInfoValid = Integer.valueOf(tokens[k++]) != 0;
         }
         
         // from ver 4.0 
         if (savedFormatVersion.compareTo("4.0") < 0) {
            // Before 4.0, the method, the session counter and the app version were absent and are
            // filled with UNDETERMINED, -1 and the running app's version.
            appSessionInfoMethod = AppSessionInfoMethod.UNDETERMINED;
            appSessionUpdateCnt = UPDATE_CNT_UNDETERMINED;
            g3wVersion = Util.getVersionName(context);
         }
         else {
            appSessionInfoMethod = AppSessionInfoMethod.values()[Integer.valueOf(tokens[k++])];
            appSessionUpdateCnt = Integer.valueOf(tokens[k++]);
            g3wVersion = AppDayData.unescapeCsvSepar(tokens[k++]);
         }
         
         // read lastProcessedAppStatsEventTimeMs
         if (savedFormatVersion.compareTo("3.0") >= 0) {
            // The event time follows g3wVersion when present, so a 3.x record (below 4.0) reads
            // updateCnt, then the flag, then the event time.
            lastProcessedAppStatsEventTimeMs = Long.valueOf(tokens[k++]); 
         }

         // The host package name is read only if a token remains; otherwise the running app's
         // package name is used.
         hostPackageName = k < tokens.length ? tokens[k++] 
               : context.getApplicationContext().getPackageName();
      }
      catch(Exception e) {
         throw 
         new G3WatchdogException(e, G3WatchdogException.NO_LOG,
               "Can't deserialize DayData first CSV line \"%s\"", line);
      }

      // in case there are no app rows, appReportMap 
      // stays a null reference instead of an empty array
      try {
         // A parse failure in any app row aborts the whole construction, with that row in the
         // message.
         appReportMap = null;
         while((line = rowSplitter.getNextSignificantLine()) != null) {
            // The map is created lazily, so a text with no app rows leaves it null rather than
            // empty.
            if (appReportMap == null) appReportMap = new SparseArray<AppDayData>();
            AppDayData appDayData = new AppDayData(line);
            appReportMap.put(appDayData.appUid, appDayData);
         }
         
         this.formatVersion = CURRENT_FORMAT_VERSION;
      }
      catch(Exception e) {
         throw
         new G3WatchdogException(e, G3WatchdogException.NO_LOG,
               "Can't deserialize AppDayData CSV string \"%s\"", line);
      }
   }   
   
   /**
    * Throws if checkedVersion can't be parsed or is newer 
    * than refVersion.
    * */
   private void checkFormatVersion(String checkedVersion, String refVersion) throws Exception {
   	// Both versions are parsed to [major, minor, build] and compared field by field.
   	int[] checkedVersionTokens = parseFormatVersion(checkedVersion);
   	if (checkedVersionTokens == null) {
   		throw new Exception(String.format(
   				"Unsupported versionToCheck format (%s)", checkedVersion));
   	}

   	int checkedMajor = checkedVersionTokens[0];
   	int checkedMinor = checkedVersionTokens[1];
   	int checkedBuild = checkedVersionTokens[2];

   	int[] refVersionTokens = parseFormatVersion(refVersion);
   	if (refVersionTokens == null) {
   		throw new Exception(String.format(
   				"Unsupported refVersion format (%s)", refVersion));
   	}

   	int refMajor = refVersionTokens[0];
   	int refMinor = refVersionTokens[1];
   	int refBuild = refVersionTokens[2];

   	// Example: "5.4" against "5.3.8" has equal majors and 4 > 3, so it is newer and rejected;
   	// "5.3" becomes 5.3.0 and passes, as does an older "2.0".
   	boolean isNewer = 
   			checkedMajor > refMajor || 
   			(checkedMajor == refMajor && checkedMinor > refMinor) || 
   			(checkedMajor == refMajor && checkedMinor == refMinor && checkedBuild > refBuild);

   	if (isNewer) {
   		throw new Exception(String.format(
   				"Unsupported format version (%s)", checkedVersion));
   	}         
   }   

   /**
    * Parses a two- or three-entries format string and returns an array 
    * containing the three numeric entries associated to it (missing build
    * entry is 0), or null if it can't be parsed.
    * */
   private int[] parseFormatVersion(String formatVersion) {
   	String[] tokens = formatVersion.split("\\.");
   	if (tokens.length == 3 || tokens.length == 2) {
   		int major, minor, build;
   		try {
   			major = Integer.valueOf(tokens[0]);
   			minor = Integer.valueOf(tokens[1]);
   			build = tokens.length == 3 ? Integer.valueOf(tokens[2]) : 0;
   		}
   		catch(NumberFormatException ex) {
   			return null;
   		}
   		
   		return new int[]{major, minor, build};
   	}
   	
   	return null;
   }

   /**
    * Clones this object and creates a deep copy of its app report map.
    * */
   public synchronized DayData deepCopy() {
      DayData cpy;
      try {
         // Object.clone copies fields shallowly, so date, carriers and the other references are
         // shared with this object; only appReportMap is replaced below.
         cpy = (DayData) this.clone();
      } 
      catch (CloneNotSupportedException e) {
         throw 
         new G3WatchdogException(e, TAG, 
               "Can't deepCopy day data");
      }

      SparseArray<AppDayData> appDayDataCopy;
      // Each entry is copied through AppDayData.deepCopy under the same uid; a null map stays null
      // in the copy.
      if (this.appReportMap != null) {
         appDayDataCopy = new SparseArray<AppDayData>();
         for(int i=0; i < this.appReportMap.size(); i++) {
            appDayDataCopy.put(this.appReportMap.keyAt(i), 
                  this.appReportMap.valueAt(i).deepCopy());
         }
      }
      else {
         appDayDataCopy = null;
      }
      
      cpy.appReportMap = appDayDataCopy;
      
      return cpy;
   }
   
	public void registerCarrier(String serializedCarrier) {
		// null value is acceptable
		if (serializedCarrier != null) {
			// The input may hold several names separated by tabs; each is trimmed, and blank or
			// already listed names are skipped, e.g. "X\t Y\tX" adds X and Y once each.
			String[] tokens = RE_CSV_SEPAR.split(serializedCarrier);
			for (String tokenStr : tokens) {
				tokenStr = tokenStr.trim();

				if (tokenStr.length() > 0 && !this.carriers.contains(tokenStr)) {
					this.carriers.add(tokenStr);
				}
			}
		}
	}
	   
	public void registerCarrier() {
      // Uses the shared AnalyticsUtil instance instead of creating one from a context.
      registerCarrier(AnalyticsUtil.getInstance().getCarrierName());
	}	
	
	private String carriersToString(List<String> carriers, char carriersCsvSepar) {
	   // The separator goes before every element but the first, e.g. ["A","B","C"] gives "A|B|C",
	   // and an empty list gives "".
	   StringBuffer sbList = new StringBuffer();
	   for (String carrier : carriers) {
	      if (sbList.length() > 0) {
	         sbList.append(carriersCsvSepar);
	      }
	      
	      sbList.append(carrier);
	   }
	   
	   return sbList.toString();
	}
	
	private List<String> carriersFromString(String str, char carriersCsvSepar) {
      List<String> carriers = new ArrayList<String>();
      // The separator is escaped for the regex, so "A||B" splits into "A", "" and "B" and the
      // empty piece is dropped; an empty string yields an empty list.
      String[] tokens = str.split("\\" + carriersCsvSepar);
      for(String token : tokens) {
         if (token.length() > 0) {
            carriers.add(token);
         }
      }
      
      return carriers;
   }


	/**
	 * Serialize the object and all its associated AppDayData
	 * */
   public synchronized String toJSON(boolean lastProcessedAppStatsEventTimeMsShallBeOmitted, boolean pretty) {
		// Building the object can itself throw G3WatchdogException; only the rendering step is
		// guarded here, and pretty output indents by 2 spaces.
		final JSONObject json = this.toJSONObject(lastProcessedAppStatsEventTimeMsShallBeOmitted);
   	try {
   	   return pretty?json.toString(2):json.toString();
   	} 
   	catch (JSONException e) {
   		throw new G3WatchdogException(e, TAG, "Can't serialize day data as JSON");
   	}
   }

   /**
    * @param lastProcessedAppStatsEventTimeMsShallBeOmitted if true, 
    * lastProcessedAppStatsEventTimeMs is not serialized (neither for 
    * this object nor for its AppDayData items).
    * */
	public synchronized JSONObject toJSONObject(boolean lastProcessedAppStatsEventTimeMsShallBeOmitted) {
		final JSONObject json = new JSONObject();
		
		try {
			// The current formatVersion is written so that readers can apply their version check.
			json.put(K_FORMAT_VERSION, formatVersion);
			json.put(K_DATE, Util.formatIso8601DateString(date));
			// The raw offset in ms is divided by 3600000 with integer division, e.g. 3600000 gives
			// 1 and 19800000 gives 5.
			json.put(K_HOURS_FROM_UTC, date.getTimeZone().getRawOffset() / 3600000L);
			json.put(K_INSTALL_ID, installId);
			json.put(K_ANDROID_VERSION, androidVersion);
			json.put(K_DEVICE_MODEL, deviceModel);
			json.put(K_DEVICE_MANUFACTURER, deviceManufacturer);
			json.put(K_DEVICE_BRAND, deviceBrand);
			// Carriers go out as a JSON array, which is the form the JSON constructor reads back.
			json.put(K_CARRIERS, new JSONArray(carriers));
			json.put(K_COUNTRY_CODE, countryCode);
			if (mobile4gRxBytes != 0) {
                json.put(K_MOBILE_4G_RX_BYTES, mobile4gRxBytes);
			}
			if (mobile4gTxBytes != 0) {
	            json.put(K_MOBILE_4G_TX_BYTES, mobile4gTxBytes);
			}
			if (mobileNon4gRxBytes != 0) {
	            json.put(K_MOBILE_NON_4G_RX_BYTES, mobileNon4gRxBytes);
			}
			if (mobileNon4gTxBytes != 0) {
	            json.put(K_MOBILE_NON_4G_TX_BYTES, mobileNon4gTxBytes);
	         }
			if (roamingRxBytes != 0) {
	            json.put(K_ROAMING_RX_BYTES, roamingRxBytes);
	         }
			if (roamingTxBytes != 0) {
	            json.put(K_ROAMING_TX_BYTES, roamingTxBytes);
	         }
			if (wifiRxBytes != 0) {
	            json.put(K_WIFI_RX_BYTES, wifiRxBytes);
	         }
			if (wifiTxBytes != 0) {
	            json.put(K_WIFI_TX_BYTES, wifiTxBytes);
	         }

			// Counters, flags and the method are always written, unlike the byte counters above.
			json.put(K_UPDATE_CNT, updateCnt);
			json.put(K_APP_SESSION_INFO_VALID, appSessionInfoValid);
			json.put(K_APP_SESSION_INFO_METHOD, appSessionInfoMethod.ordinal());
			json.put(K_APP_SESSION_UPDATE_CNT, appSessionUpdateCnt);
			json.put(K_3GW_VERSION, g3wVersion);
			if (!lastProcessedAppStatsEventTimeMsShallBeOmitted) {
				json.put(K_LAST_PROCESSED_APP_STATS_EVENT_TIME_MS, 
						this.lastProcessedAppStatsEventTimeMs);
			}
			json.put(K_HOST_PACKAGE_NAME, hostPackageName);
			
			// Items are written in the map's key order; the reader keys them again by each item's
			// appUid.
			if (this.appReportMap != null) {
				final JSONArray appsArray = new JSONArray();
				for (int i=0; i < this.appReportMap.size(); i++) {
					appsArray.put(this.appReportMap.valueAt(i).toJSONObject(
							lastProcessedAppStatsEventTimeMsShallBeOmitted));
				}
				json.put(K_APP_REPORT_MAP, appsArray);
			}
			else {
				// JSON null, not a missing key, is written for a null map; the reader maps both to
				// null.
				json.put(K_APP_REPORT_MAP, JSONObject.NULL);
			}
		} 
		catch (JSONException e) {
         throw new G3WatchdogException(e, TAG, "Can't serialize day data via JSON");
      }
		
		return json;
	}

	/**
    * Serializes the object into a single string: for each AppDayData 
    * item, the tab-separated day fields followed by the item's fields.
	 * */
   public synchronized String toCSV(boolean lastProcessedAppStatsEventTimeMsShallBeOmitted) {
      // first let's serialize global data
      final StringBuilder sbDayData = new StringBuilder();

      // Text fields are escaped against the tab separator; the field order here is what the CSV
      // constructor reads positionally.
      sbDayData
         .append(AppDayData.escapeCsvSepar(formatVersion))
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(Util.formatIso8601DateString(date)))
         .append(CSV_SEPAR)
         .append(date.getTimeZone().getRawOffset() / 3600000L)
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(installId))
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(androidVersion))
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(deviceModel))
         .append(CSV_SEPAR) 
         .append(AppDayData.escapeCsvSepar(deviceManufacturer))
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(deviceBrand))
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(carriersToString(carriers, CARRIERS_CSV_SEPAR)))
         .append(CSV_SEPAR) 
         .append(AppDayData.escapeCsvSepar(countryCode))
         .append(CSV_SEPAR) 
         .append(mobile4gRxBytes)
         .append(CSV_SEPAR)
         .append(mobile4gTxBytes)
         .append(CSV_SEPAR)
         .append(mobileNon4gRxBytes)
         .append(CSV_SEPAR)
         .append(mobileNon4gTxBytes)
         .append(CSV_SEPAR)
         .append(roamingRxBytes)
         .append(CSV_SEPAR)
         .append(roamingTxBytes)
         .append(CSV_SEPAR)
         .append(wifiRxBytes)
         .append(CSV_SEPAR)
         .append(wifiTxBytes)
         .append(CSV_SEPAR)
         .append(updateCnt)
         .append(CSV_SEPAR)
         // from ver 3.0
         .append(appSessionInfoValid?1:0)
         .append(CSV_SEPAR)
         // from ver 4.0
         .append(this.appSessionInfoMethod.ordinal())
         .append(CSV_SEPAR)
         .append(appSessionUpdateCnt)
         .append(CSV_SEPAR)
         .append(AppDayData.escapeCsvSepar(g3wVersion));
      // done with first line fields

      if (!lastProcessedAppStatsEventTimeMsShallBeOmitted) {
   		// Placed after g3wVersion, which is where the CSV reader looks for it in format 3.0 and
   		// later.
   		sbDayData
        .append(CSV_SEPAR)
        .append(this.lastProcessedAppStatsEventTimeMs);
      }
      
      sbDayData.append(CSV_SEPAR);
      sbDayData.append(this.hostPackageName);
      sbDayData.append(CSV_SEPAR);
      // The advertising ID from SettingsMgr closes the day fields.
      sbDayData.append(SettingsMgr.getAdvertisingID());
      
      // each row repeats all day fields
      final String baseLine = sbDayData.toString();
      
      final StringBuilder sbAppDayData = new StringBuilder();
      // Builds one row per app: the day fields, a tab, then the item's CSV; rows are concatenated
      // as they are, and a null or empty map yields an empty string.
      if (this.appReportMap != null) { // not for unsupported devices
         for(int i=0; i < this.appReportMap.size(); i++) {
            sbAppDayData.append(baseLine);
            sbAppDayData.append(CSV_SEPAR);
            sbAppDayData.append(
            		this.appReportMap.valueAt(i)
            		.toCSV(lastProcessedAppStatsEventTimeMsShallBeOmitted));
         }
      }
      
      return sbAppDayData.toString();
   }
   
   /**
    * Updates the stored Android version and app version name.
    * */
   void updateAndroidAnd3gwVersions(Context context) {
   	// Both values come from the running device and app, so calling this on a restored day replaces
   	// the stored ones.
   	androidVersion = android.os.Build.VERSION.RELEASE;
      g3wVersion = Util.getVersionName(context);
   }

   // method used to get app session info
   public static enum AppSessionInfoMethod {
      /**
       * Constants are persisted by ordinal in JSON and CSV, so reordering or inserting constants
       * changes how stored records are read.
       */
      UNDETERMINED,
      UNDETERMINED_USE_PRE_LOLLIPOP,
      PRE_LOLLIPOP,
      USAGE_STATS_NO_PERM,
      USAGE_STATS_PERM
   }
}

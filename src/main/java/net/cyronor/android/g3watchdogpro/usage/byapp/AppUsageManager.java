package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.LogSink;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.TetherTracker;
import net.cyronor.android.g3watchdogpro.net.UsageSource;
import net.cyronor.android.g3watchdogpro.net.UsageSourceManager;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.settings.DisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SortOrder;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

import org.acra.ACRA;

/**
 * Holds application usage data and is able to load/save it to the database.
 * Also reacts to various events to determine whether to start monitoring a new
 * installed/upgraded application or to stop monitoring a removed application.
 */
public class AppUsageManager implements LogSink
{
   private static final String TAG = "3gwp.AppUsageMgr";

   /** UID for the pseudo-app grouping all applications using streaming media */
   private static final int UID_STREAMING_MEDIA = 1013;
   /** UID for the pseudo-app counting USB tethering traffic */
   private static final int UID_USB_TETHERING = -105;
   /** UID for the pseudo-app counting WiFi AP tethering traffic */
   private static final int UID_WIFI_AP_TETHERING = -110;
   private static final String PACKAGE_ANDROID = "android";

   private static final String STREAMING_PKG_NAME = "streaming.media";
   private static final String USB_TETHERING_PKG_NAME = "usb.tethering";
   private static final String WIFI_AP_TETHERING_PKG_NAME = "wifi.tethering";

   private static final String LABEL_ANDROID = "Android System";
   private static final String LABEL_STREAMING = "Streaming Media";
   private static final String LABEL_USB_TETHERING = "USB tethering";
   private static final String LABEL_WIFI_AP_TETHERING = "Wi-Fi tethering";

   private static final Map<String, Integer> specialUids;
   static
   {
      specialUids = new HashMap<String, Integer>();
      specialUids.put(STREAMING_PKG_NAME, UID_STREAMING_MEDIA);
      specialUids.put(USB_TETHERING_PKG_NAME, UID_USB_TETHERING);
      specialUids.put(WIFI_AP_TETHERING_PKG_NAME, UID_WIFI_AP_TETHERING);
   }

   /** Singleton instance */
   private static AppUsageManager instance = null;

   /** Cached map of all installed apps */
   private static Map<Integer, AppGroup> cachedAppMap = null;

   private static final boolean hasTetheringMonitor = PlatformCompat
         .canKillBackgroundProcesses();

   private static boolean usageCountingSupported = PlatformCompat
         .getSdkVersion() >= 8;

   public static boolean isSupported()
   {
      return usageCountingSupported;
   }

   public static synchronized AppUsageManager getInstance(Context context,
         SettingsManager settings)
   {
      // The first caller's context and settings are kept; arguments of later calls are ignored.
      if (instance == null)
      {
         instance = new AppUsageManager(context, settings);
      }
      return instance;
   }

   private Context context;

   private SettingsManager settings;

   private PackageManager packageManager;

   private SharedPreferences prefs;

   /**
    * Monitored application usages by uid (including uninstalled apps still
    * having usage)
    */
   Map<Integer, AppUsage> monitoredApps;

   /** Used to detect whether to reload all app usage from storage. */
   private long lastSimId;

   private List<UsageSource> statsSources;

   private UsageSource statsSource;

   private boolean usingMemorizedSource;

   /** Background app monitor; {@code null} if not available */
   private BackgroundAppMonitor tetheringMonitor;

   private ExcludedAppsManager uidMonitor;

   AppUsageDao database;

   private TetherTracker netMonitor;

   // ------------------------------------------------------
   // Usage by application entries for each period and network type
   // ------------------------------------------------------

   /**
    * Synthetic "unaccounted for" entries, by composite (period, network type)
    * key
    */
   private Map usageEntries;

   /** {@code true} once usage totals have been computed for the network type */
   private boolean[] typeInitialized;

   /** Used to sort the list of application usages by name */
   Comparator byNameComparator = new ByNameComparator(this);

   /** Used to sort the list of application usages (most used 1st) */
   Comparator byUsageComparator = new ByUsageComparator(this);

   /** Used to sort the list of application usages by delta usage */
   private Comparator byDeltaComparator = new ByAppStartTimeComparator(this);

   /** Used to sort the list of application usages by change counter */
   private Comparator byChangeCounterComparator = new ByAppEndTimeComparator(
         this);

   /**
    * Used to pass current period/network type to the comparators
    */
   Period periodType;

   /**
    * Used to pass current period/network type to the comparators
    */
   NetworkType usageType;

   // ------------------------------------------------------------------
   // Construction
   // ------------------------------------------------------------------

   /**
    * Singleton => private constructor, access via getter
    */
   private AppUsageManager(Context context, final SettingsManager settings)
   {
      // Construction requires API level 8 or above; isSupported lets callers check first.
      if (!usageCountingSupported)
      {
         throw new AppException(TAG,
               "Application usage counting requires Android 2.2 "
                     + "(you have %s)", Build.VERSION.RELEASE);
      }

      // The application context is kept rather than the caller's, because this singleton outlives
      // any one component.
      this.context = context.getApplicationContext();
      this.settings = settings;

      this.packageManager = this.context.getPackageManager();
      // The stats source must be chosen before loadAppUsageMap, since onAppInstalled reads
      // baselines from it.
      loadStatsSource();

      // Create DAO object and open DB
      this.database = AppUsageDao.getInstance(this.context, settings);

      this.prefs = this.context.getSharedPreferences("CACHE_APP_LABELS",
            Context.MODE_PRIVATE);

      // lastSimId must be set before loading, because new AppUsage entries and the unaccounted
      // entries are created with it.
      this.lastSimId = SimCardHelper2.getImsi(this.context);

      // Load previous app usage from DB
      loadAppUsageMap();

      // Initialize usage maps for all periods
      this.initUsageMaps();

      // Reset per-app usage changes
      resetUsageChanges();

      if (hasTetheringMonitor)
      {
         tetheringMonitor = BackgroundAppMonitor.getInstance(this.context, this);
      }
      else
      {
         tetheringMonitor = null;
      }

      uidMonitor = LocalExcludedApps.getInstance(this.context, this);

      netMonitor = TetherTracker.getInstance(this.context);
      // The tracker's tethering starts and stops reach this manager's LogSink callbacks, with the
      // tethered interface name as message.
      netMonitor.listeners.add(new TetherTracker.TetherListener()
      {
         public void onUsbStarted(String ifaceName) { logInfo(ifaceName); }
         public void onUsbStopped() { logWarning(netMonitor.usbInterface); }
         public void onBluetoothStarted(String ifaceName) { }
         public void onBluetoothStopped() { }
         public void onWifiStarted(String ifaceName) { logError(ifaceName); }
         public void onWifiStopped() { logDebug(netMonitor.wifiInterface); }
      });
      netMonitor.getState();

      // Register a receiver for ALL new/removed applications
      AppUsageReceiver receiver = new AppUsageReceiver(this);
      // The receiver is registered only after the maps are loaded, so events never reach a
      // half-built manager. A registration failure aborts construction.
      try
      {
         this.context.registerReceiver(receiver, new IntentFilter(
               Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
         IntentFilter addedFilter = new IntentFilter(
               Intent.ACTION_PACKAGE_ADDED);
         addedFilter.addDataScheme("package");
         this.context.registerReceiver(receiver, addedFilter);
         IntentFilter removedFilter = new IntentFilter(
               Intent.ACTION_PACKAGE_REMOVED);
         removedFilter.addDataScheme("package");
         this.context.registerReceiver(receiver, removedFilter);
      }
      catch (Exception ex)
      {
         throw new AppException(ex, TAG, "Can't register receiver");
      }
   }

   private void loadStatsSource()
   {
      statsSources = UsageSourceManager.getInstance(context).availableSources;
      if (statsSources.isEmpty())
      {
         throw new AppException(TAG,
               "No usage by app traffic stats source available");
      }
      // The first source is the default. A memorized source overrides it only when it differs from
      // the default and is still available.
      statsSource = statsSources.get(0);
      usingMemorizedSource = false; // deduced below

      String memorizedSource = settings.getUbaAltStatsSourceId();
      if ((memorizedSource != null)
            && !memorizedSource.equals(statsSource.getName()))
      {
         boolean found = false;
         for (UsageSource src : statsSources)
         {
            if (src.getName().equals(memorizedSource))
            {
               found = true;
               statsSource = src;
               usingMemorizedSource = true;
               break;
            }
         }
         // A memorized source that is no longer offered is cleared from the settings, and the
         // default is kept.
         if (!found)
         {
            settings.clearUbaAltStatsSourceId();
            if (Log.isLoggable(TAG, Log.WARN))
            {
               Log.w(TAG, "Invalid memorized UBA stats source => deleted");
            }
         }
      }
      final String statsSourceName = statsSource.getName();
      ACRA.getErrorReporter().putCustomData("Net.usageByAppStatsSource", statsSourceName);

      if (Log.isLoggable(TAG, Log.INFO))
      {
         Log.i(TAG, String.format("Using %s to collect usage by application "
               + "numbers", statsSourceName));
      }
   }

   public final UsageSource getSecondStatsSource()
   {
      // Returns null when fewer than two sources exist.
      return (statsSources.size() >= 2 ? statsSources.get(1) : null);
   }

   public final String getSecondStatsSourceName()
   {
      UsageSource src = getSecondStatsSource();
      return (src != null ? src.getName() : null);
   }

   public final boolean isUsingMemorizedSource()
   {
      return usingMemorizedSource;
   }

   public final String getStatsSourceName()
   {
      return statsSource.getName();
   }

   // ------------------------------------------------------------------
   // SIM change support
   // ------------------------------------------------------------------
   public final void onSimChanged()
   {
      // lastSimId is updated before the reload so the new card's entries carry its id.
      lastSimId = SimCardHelper2.getImsi(context);
      reloadAll();
   }

   private void reloadAll()
   {
      cachedAppMap = null;
      loadAppUsageMap();
      initUsageMaps();
   }

   /**
    * Load from DB all application usage for current SIM card.
    */
   private synchronized void loadAppUsageMap()
   {
      this.monitoredApps = new HashMap<Integer, AppUsage>();

      Map<Integer, AppGroup> appMap = getMonitoredAppMap();
      database.beginTransaction();
      try
      {
         List<AppUsage> usages = loadAppUsagesFromStorage(appMap);

         // Convert into a map uid -> AppUsage usage
         for (AppUsage usage : usages)
         {
            // An entry marked installed whose uid is absent from the app map, or lacks INTERNET,
            // is left out. It has not been put into monitoredApps yet, so onAppUninstalled finds
            // nothing registered at this point.
            int appUid = usage.uid;
            if (!usage.uninstalled
                  && (!appMap.containsKey(appUid) // not found (=uninstalled)
                  || !appSupportsUsageCounting(appUid)))
            {
               onAppUninstalled(appUid, false);
               continue;
            }
            monitoredApps.put(appUid, usage);
         }

         // Create missing AppUsages
         for (AppGroup appGroup : appMap.values())
         {
            final int uid = appGroup.appUid;
            AppUsage usage = monitoredApps.get(uid);
            // An uninstalled usage still sitting on a uid that is installed again is re-keyed to
            // its negative dummy uid and stored, so its history stays apart from the new app's.
            if ((usage != null) && usage.uninstalled)
            {
               // Uid reused by a new installation => move the uninstalled
               // app's usage to a dummy uid and create a new usage
               int adjustedUid = usage.uid = getUninstalledAppDummyId(usage);
               monitoredApps.remove(uid);
               monitoredApps.put(adjustedUid, usage);
               database.storeAppUsage(usage);
               usage = null;
            }

            // Every uid in the app map without an entry gets one. onAppInstalled skips uids
            // without INTERNET.
            if (usage == null)
            {
               onAppInstalled(uid, appGroup.label, appGroup.appNames, false);
            }
         }
         database.commitTransaction();
      }
      catch (Exception ex)
      {
         database.endTransaction();
         throw new AppException(ex, TAG, "loadAppUsageMap: DB error");
      }

      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         StringBuffer info = new StringBuffer("Monitored applications:");
         for (AppUsage usage : this.monitoredApps.values())
         {
            info.append("\n    ").append(usage.labelText).append(" (uid=").append(
                  usage.uid).append(", package=")
                  .append(usage.packageName)
                  .append(')');
         }
         Log.d(TAG, info.toString());
      }
   }

   /**
    * Load our collection of AppUsages from storage: 1st read from DB, then
    * cross-check with actual apps currently installed (update our DB if actual
    * change detected)
    * 
    * @return List of {@link AppUsage} instances
    */
   private synchronized List<AppUsage> loadAppUsagesFromStorage(
         final Map<Integer, AppGroup> completeAppMap)
   {
      // Order all installed apps by *package name*:
      Map<String, AppGroup> installedApps = new HashMap<String, AppGroup>();
      // installedApps is keyed by AppGroup.label, the value this class passes wherever a package
      // name is expected, so DB rows are matched by package name, not uid.
      for (AppGroup group : completeAppMap.values())
      {
         installedApps.put(group.label, group);
      }

      boolean dbNeedsCleanup = false;
      List<AppUsage> usages = new ArrayList<AppUsage>();
      final long simId = SimCardHelper2.getImsi(context);
      for (AppUsage usage : database
            .loadAppUsagesForSimCard(simId))
      {
         String pkgName = usage.packageName;
         AppGroup knownGroup = installedApps.get(pkgName);
         if (knownGroup != null)
         {
            // App still installed, check whether appUid/appLabels changed
            Integer knownUid = knownGroup.appUid;

            // A package reinstalled under a new uid keeps its usage row; the uid and labels are
            // rewritten and the DB is rebuilt below.
            if (knownUid.intValue() != usage.uid)
            {
               if (Log.isLoggable(TAG, Log.INFO))
               {
                  Log.i(TAG, String.format(
                        "loadAppUsagesFromStorage: Adjusted appUid "
                              + "(%d -> %d) for app %s (changed in system)",
                        usage.uid, knownUid, pkgName));
               }
               usage.uid = knownUid;
               dbNeedsCleanup = true;
            }

            String knownLabels = knownGroup.appNames;
            if (!knownLabels.equals(usage.labelText))
            {
               if (Log.isLoggable(TAG, Log.INFO))
               {
                  Log.i(TAG, String.format(
                        "loadAppUsagesFromStorage: Adjusted appLabels "
                              + "(%s -> %s) for app %s (changed in system)",
                        usage.labelText, knownLabels, pkgName));
               }
               usage.setLabels(knownLabels);
               dbNeedsCleanup = true;
            }

            usages.add(usage);
            continue;
         }

         // App no longer installed => skip it (except for Android and apps
         // still having usage) + cleanup DB at the end
         if (usage.uid == 1000) // Android
         {
            usage.packageName = PACKAGE_ANDROID;
            usage.labelText = LABEL_ANDROID;
            usage.labels = new String[] {
               LABEL_ANDROID
            };
            usages.add(usage);
         }
         else
         {
            if (Log.isLoggable(TAG, Log.DEBUG))
            {
               Log.d(TAG, String.format(
                     "loadAppUsagesFromStorage: application "
                           + "%s (%s) not found, probably uninstalled",
                     usage.getPrimaryLabel(), pkgName));
            }
            // A missing app is kept only while it has usage. Its uid moves to the dummy range
            // once; a uid already at or below -10000 stays as is.
            if (usage.hasUsage())
            {
               // Keep the usage, marked as uninstalled, under a dummy uid
               usage.uninstalled = true;
               if (usage.uid > -10000)
               {
                  usage.uid = getUninstalledAppDummyId(usage);
                  dbNeedsCleanup = true;
               }
               usages.add(usage);
               continue;
            }
         }
         // Entries reaching this line are dropped from the list, and the rebuild below removes
         // them from the DB.
         dbNeedsCleanup = true;
      }

      if (dbNeedsCleanup)
      {
         database.beginTransaction();
         try
         {
            // This deletes ALL usage for the given SIM CARD
            database.clearForSimCard(simId);
            // Store only still-installed apps and apps uninstalled but still
            // with usage
            for (AppUsage usage : usages)
            {
               database.storeAppUsage(usage);
            }
            database.commitTransaction();
         }
         catch (Exception ex)
         {
            database.endTransaction();
            throw new AppException(ex, TAG,
                  "loadAppUsagesFromStorage: DB error");
         }
      }
      return usages;
   }

   /**
    * Returns the dummy uid used for an uninstalled app: an uid
    * <tt>&gt;= 10000</tt> is negated; an uid already <tt>&lt;= -10000</tt> is
    * returned unchanged; any other uid is kept unchanged with a warning.
    * 
    * @param usage
    *           The AppUsage object corresponding to an uninstalled app.
    * @return The uninstalled app's new (fake) uid
    */
   private static int getUninstalledAppDummyId(AppUsage usage)
   {
      // Examples: 10057 becomes -10057, -10057 stays -10057, and 1013 or -105 stay unchanged with
      // a warning. Dummy uids at or below -10000 cannot collide with installed uids or the
      // pseudo-app uids.
      int uid = usage.uid;
      if (usage.uid > -10000)
      {
         if (uid >= 10000)
         {
            uid = -uid;
         }
         else
         {
            Log.w(TAG, String.format("getUninstalledAppDummyId: "
                  + "app uid out of range (%d), kept it unchanged", uid));
         }
      }
      return uid;
   }

   // ------------------------------------------------------------------
   // App install/uninstall support
   // ------------------------------------------------------------------

   /**
    * Receives any new app installed/upgraded/removed event, and invokes
    * registration/removal of the app in/from our map of monitored apps.
    */
   synchronized void processAppEvent(final Intent intent)
   {
      final String intentAction = intent.getAction();
      final Bundle extras = intent.getExtras();
      AppGroup group;

      // Apps coming back from external storage go through onAppInstalled with replacing=false.
      // For uids already monitored this only clears the uninstalled flag.
      if (intentAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE))
      {
         // Apps available again on external (SD) storage
         if (extras != null)
         {
            String[] pkgList = extras
                  .getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            int[] pkgUid = extras.getIntArray(Intent.EXTRA_CHANGED_UID_LIST);
            if ((pkgList != null) && (pkgUid != null))
            {
               if (Log.isLoggable(TAG, Log.DEBUG))
               {
                  Log.d(TAG, String.format("Received "
                        + "ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, "
                        + "packages: %s", AppUtils.join(java.util.Arrays.asList(pkgList))));
               }
               for (int uid : pkgUid)
               {
                  group = findInstalledApp(uid);
                  if (group != null)
                  {
                     onAppInstalled(uid, group.label, group.appNames, false);
                  }
                  else
                  {
                     Log.w(TAG, String.format("processAppEvent: "
                           + "ACTION_EXTERNAL_APPLICATIONS_AVAILABLE: app "
                           + "uid (%d) not found in list of installed apps "
                           + "=> ignore", uid));
                  }
               }
            }
            else
            {
               Log.w(TAG, "Received intent "
                     + "ACTION_EXTERNAL_APPLICATIONS_AVAILABLE but "
                     + "EXTRA_CHANGED_PACKAGE_LIST or EXTRA_CHANGED_UID_LIST "
                     + "is null => ignored.");
            }
         }
      }
      else if (intentAction.equals(Intent.ACTION_PACKAGE_ADDED))
      {
         // Added/removed broadcasts are expected to carry extras. A missing EXTRA_UID reads as 0
         // from the Bundle.
         int uid = extras.getInt(Intent.EXTRA_UID);
         boolean replacing = extras
               .getBoolean(Intent.EXTRA_REPLACING);
         group = findInstalledApp(uid);
         if (group != null)
         {
            onAppInstalled(uid, group.label, group.appNames, replacing);
         }
         else
         {
            Log.w(TAG, String.format("processAppEvent: ACTION_PACKAGE_ADDED: "
                  + "app uid (%d) not found in list of installed apps => "
                  + "ignore", uid));
         }
      }
      else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED))
      {
         int uid = extras.getInt(Intent.EXTRA_UID);
         boolean replacing = extras
               .getBoolean(Intent.EXTRA_REPLACING);
         // A removal with EXTRA_REPLACING set leaves the usage untouched, so it survives an app
         // update.
         onAppUninstalled(uid, replacing);
      }
   }

   /**
    * Lookup all installed applications searching for any package associated
    * to <tt>uid</tt>; builds a single label from their concatenated labels
    * 
    * @param uid
    *           The app uid
    * @return The associated {@link AppGroup} instance or <tt>null</tt> if
    *         not found
    */
   private synchronized AppGroup findInstalledApp(int uid)
   {
      AppGroup group = null;
      // Uid 1000 needs no package scan; it always maps to the fixed Android entry.
      if (uid == 1000)
      {
         group = new AppGroup(this, uid, PACKAGE_ANDROID, LABEL_ANDROID);
      }
      else
      {
         // Every installed package with this uid contributes a label, joined with ", ". The group
         // takes the last matching package name.
         StringBuffer allAppLabels = new StringBuffer();
         String aPackageName = null;
         boolean found = false;
         boolean updated = false;
         SharedPreferences.Editor editor = prefs.edit();

         List<ApplicationInfo> installedApplications = packageManager
               .getInstalledApplications(0); // no flags
         for (ApplicationInfo app : installedApplications)
         {
            int currUid = app.uid;
            if (currUid == uid)
            {
               if (allAppLabels.length() > 0)
               {
                  allAppLabels.append(", ");
               }
               aPackageName = app.packageName;
               String labelKey = getLabelKey(aPackageName);
               // Labels are cached in prefs under "app.label.<package>"; the editor is committed
               // only when a new label was added.
               String appLabel = prefs.getString(labelKey, null);
               if (appLabel == null)
               {
                  appLabel = packageManager.getApplicationLabel(app)
                        .toString();
                  if (appLabel == null)
                  {
                     continue;
                  }
                  editor.putString(labelKey, appLabel);
                  updated = true;
               }
               // appLabel may contain newlines => replace by spaces
               allAppLabels.append(appLabel.replace('\n', ' '));
               found = true;
            }
         }

         if (updated)
         {
            // Update label cache
            editor.commit();
         }

         if (found)
         {
            group = new AppGroup(this, uid, aPackageName, allAppLabels
                  .toString());
         }
      }
      return group;
   }

   /**
    * Returns the uid associated to a packageName (fixed uids for the
    * pseudo-apps).
    * 
    * @param packageName
    * @return The uid associated to packageName, or <tt>-1</tt> if not found
    */
   private int getUidForPackage(String packageName)
   {
      int uid;
      // The pseudo-app names map to their fixed uids. For other names -1 is returned when the
      // package is unknown, and monitoredApps normally has no entry at -1.
      Integer uidObj = specialUids.get(packageName);
      if (uidObj != null)
      {
         uid = uidObj.intValue();
      }
      else
      {
         uid = -1;
         try
         {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                  packageName, 0);
            uid = appInfo.uid;
         }
         catch (PackageManager.NameNotFoundException ex)
         {
            // Not found => leave uid=-1
         }
      }
      return uid;
   }

   /**
    * Lookup an AppUsage instance from its <tt>packageName</tt>
    * 
    * @param packageName
    * @return The AppUsage instance or <tt>null</tt> if not found
    */
   public final AppUsage findAppByPackage(String packageName)
   {
      int packageUid = getUidForPackage(packageName);
      AppUsage usage = monitoredApps.get(packageUid);
      assert ((usage == null) || usage.packageName.equals(packageName));
      return usage;
   }

   /**
    * Get package name for app associated with given uid
    * 
    * @param uid
    *           The target application uid
    * @return The application's package name or <tt>null</tt> if app not found
    */
   public final String getAppLabel(int uid)
   {
      // Returns the package name of the monitored entry, or null when the uid is not monitored.
      AppUsage appUsage = monitoredApps.get(uid);
      return appUsage == null ? null : appUsage.packageName;
   }

   private static String getLabelKey(final String packageName)
   {
      return "app.label." + packageName;
   }

   // ------------------------------------------------------------------
   // Installed apps and usage map management (pkg/uid <-> label <> usage)
   // ------------------------------------------------------------------

   /**
    * Indicate whether usage can be counted for the given uid.
    * 
    * @param uid
    *           The application uid
    * @return <tt>true</tt> for the pseudo-apps, or if one of the packages
    *         using this uid holds the INTERNET permission; <tt>false</tt>
    *         otherwise
    */
   private boolean appSupportsUsageCounting(int uid)
   {
      boolean supported = true;
      switch (uid)
      {
      // The pseudo-apps are always counted; they have no packages to check.
      case UID_STREAMING_MEDIA:
      case UID_USB_TETHERING:
      case UID_WIFI_AP_TETHERING:
         break;
      default:
         String[] packageNames = packageManager.getPackagesForUid(uid);
         if (packageNames == null)
         {
            Log.w(TAG, String.format("appSupportsUsageCounting: "
                  + "No known packages with uid=%d => return false", uid));
            supported = false;
         }
         else
         {
            // One package holding INTERNET is enough for the whole shared uid.
            for (String pkg : packageNames)
            {
               if (packageManager.checkPermission(
                     Manifest.permission.INTERNET, pkg) == PackageManager.PERMISSION_GRANTED)
               {
                  return true;
               }
            }
            supported = false;
         }
      }
      return supported;
   }

   /**
    * Retrieve all installed applications, plus the pseudo-apps for streaming
    * media, USB and WiFi tethering; this map is CACHED.
    * 
    * @return The installed applications as a map indexed by uid, where each
    *         entry can hold a single app OR an app group
    */
   public final synchronized Map<Integer, AppGroup> getMonitoredAppMap()
   {
      // cachedAppMap is built only here and shared by all instances; reloadAll clears it so a
      // reload sees apps installed later. Install events look apps up with findInstalledApp.
      if (cachedAppMap == null)
      {
         Map<Integer, AppGroup> appMap = new HashMap<Integer, AppGroup>();

         List<ApplicationInfo> installedApplications = packageManager
               .getInstalledApplications(0); // no flags

         SharedPreferences.Editor editor = prefs.edit();
         String appLabel;
         for (ApplicationInfo app : installedApplications)
         {
            int currUid = app.uid;
            String packageName = app.packageName;

            boolean isAndroid = (currUid == 1000);
            if (isAndroid)
            {
               appLabel = LABEL_ANDROID;
               packageName = PACKAGE_ANDROID;
            }
            else
            {
               // Labels are cached for better performance
               String labelKey = getLabelKey(packageName);
               appLabel = prefs.getString(labelKey, null);
               if (appLabel == null)
               {
                  appLabel = packageManager.getApplicationLabel(app)
                        .toString();
                  if (appLabel == null)
                  {
                     Log.w(TAG, String.format(
                           "Application %s (uid=%d) has a "
                                 + "null label => use package name instead",
                           packageName, currUid));
                     appLabel = packageName;
                  }
                  editor.putString(labelKey, appLabel);
               }
            }

            if (Log.isLoggable(TAG, Log.DEBUG))
            {
               Log.d(TAG, String.format(
                     "uid=%d appLabel=%s packageName=%s "
                           + "nameForUid=%s",
                     currUid, appLabel, packageName, packageManager
                           .getNameForUid(app.uid)));
            }

            // Add to map (merge into a single entry when two or more
            // apps use the same uid), except for Android
            AppGroup entry = appMap.get(currUid);
            // Packages sharing a uid are merged into one AppGroup whose names accumulate. Each uid
            // 1000 package just replaces the entry with the same Android values.
            if ((entry != null) && !isAndroid)
            {
               entry.addAppName(appLabel);
            }
            else
            {
               appMap.put(currUid, new AppGroup(this, currUid, packageName,
                     appLabel));
            }
         }

         // Add pseudo-application for streaming media, USB and WiFi tethering
         appMap.put(UID_STREAMING_MEDIA, new AppGroup(this,
               UID_STREAMING_MEDIA, STREAMING_PKG_NAME, LABEL_STREAMING));
         // The pseudo-apps' labels are written to the label cache as well, and the editor is
         // committed once for the whole scan.
         editor.putString(getLabelKey(STREAMING_PKG_NAME), LABEL_STREAMING);
         appMap.put(UID_USB_TETHERING, new AppGroup(this, UID_USB_TETHERING,
               USB_TETHERING_PKG_NAME, LABEL_USB_TETHERING));
         editor.putString(getLabelKey(USB_TETHERING_PKG_NAME),
               LABEL_USB_TETHERING);
         appMap.put(UID_WIFI_AP_TETHERING, new AppGroup(this,
               UID_WIFI_AP_TETHERING, WIFI_AP_TETHERING_PKG_NAME,
               LABEL_WIFI_AP_TETHERING));
         editor.putString(getLabelKey(WIFI_AP_TETHERING_PKG_NAME),
               LABEL_WIFI_AP_TETHERING);

         editor.commit();

         // Refresh cached map
         cachedAppMap = appMap;
      }
      return cachedAppMap;
   }

   /**
    * Returns a list of all monitored app usages.
    * 
    * @param withUsageOnly
    *           <tt>true</tt> if apps with no usage for the given period and
    *           network type should be filtered out; <tt>false</tt> otherwise
    * 
    * @return The list of app usages
    */
   public final synchronized List getAppUsages(final Period period,
         final NetworkType networkType, boolean withUsageOnly)
   {
      List appUsages;
      if (withUsageOnly)
      {
         appUsages = new ArrayList();
         for (AppUsage usage : monitoredApps.values())
         {
            // Only entries with a strictly positive total for the period and network type are
            // kept.
            if (usage.getTotal(period, networkType) > 0)
            {
               appUsages.add(usage);
            }
         }
      }
      else
      {
         // Return unfiltered list
         appUsages = new ArrayList(monitoredApps.values());
      }
      return appUsages;
   }

   /**
    * Sorts the given list of app usages according to <tt>sortOrder</tt>.
    * 
    * @return The sorted list
    */
   public final synchronized List sortAppUsages(List appsWithUsage,
         SortOrder sortOrder, final Period period, final NetworkType networkType)
   {
      final Comparator comparator;
      // The comparators read periodType and usageType from these fields. Setting them and sorting
      // must stay inside this synchronized method.
      periodType = period;
      usageType = networkType;

      switch (sortOrder)
      {
      case BY_USAGE_DESC:
         comparator = byUsageComparator;
         break;
      case BY_DELTA_USAGE_DESC:
         comparator = byDeltaComparator;
         break;
      case BY_CHANGE_CTR_DESC:
         comparator = byChangeCounterComparator;
         break;
      case BY_NAME_ASC:
         comparator = byNameComparator;
         break;
      default:
         // With a null comparator Collections.sort falls back to the elements' natural ordering.
         comparator = null;
      }
      Collections.sort(appsWithUsage, comparator);
      return appsWithUsage;
   }

   /**
    * Starts {@link UsageByAppActivity} (only if usage counting is supported).
    * 
    * @param activity
    *           The activity from which "Usage by app" should be run
    * @param period
    *           Period for which usage is to be displayed
    * @param networkType
    *           The network type for which usage is to be displayed
    * @param displayMode
    *           The desired display mode
    * @param orderBy
    *           The requested app sort criteria
    * @param isAutoRefreshing
    *           Whether the activity auto-refreshes
    */
   public static void startUsageByAppActivity(final Activity activity,
         final Period period, final NetworkType networkType,
         final DisplayMode displayMode, final SortOrder orderBy,
         final boolean isAutoRefreshing)
   {
      if (usageCountingSupported)
      {
         // The enums travel as ordinals, so the receiving activity must read them back with the
         // same enum ordering. The call does nothing when usage counting is unsupported.
         final Intent intent = new Intent(activity, UsageByAppActivity.class)
               .putExtra("periodType", period.ordinal()).putExtra("usageType",
                     networkType.ordinal()).putExtra("displayMode",
                     displayMode.ordinal()).putExtra("orderBy",
                     orderBy.ordinal()).putExtra("isAutoRefreshing",
                     isAutoRefreshing);
         activity.startActivity(intent);
      }
   }

   /**
    * Store all application usages in the DB.
    */
   public final synchronized void storeUsages()
   {
      // All entries are written in one transaction; on failure it is ended and AppException is
      // thrown.
      database.beginTransaction();
      try
      {
         for (AppUsage usage : this.monitoredApps.values())
         {
            database.storeAppUsage(usage);
         }
         database.commitTransaction();
      }
      catch (Exception ex)
      {
         database.endTransaction();
         throw new AppException(ex, TAG, "storeUsages: failed to store "
               + "app usages");
      }
   }

   public final synchronized List getAppsWithUsage()
   {
      assert (monitoredApps != null);

      List appsWithUsage = new ArrayList();
      for (final AppUsage entry : monitoredApps.values())
      {
         int uid = entry.uid;
         // Only apps with a positive uid
         if (uid > 0)
         {
            appsWithUsage.add(entry);
         }
      }
      return appsWithUsage;
   }

   /**
    * Poll stats counters for all apps and update usage data accordingly;
    * also store changed usages to DB.
    * 
    * @return An {@link AppUsageRecord} instance containing the network type
    *         and the usage deltas of this update
    * @throws AppException
    *            Exception thrown when an error occurs while storing data to the
    *            SQLite database
    */
   public final synchronized AppUsageRecord updateUsages(
         ConnectionState prevState, ConnectionState currState)
   {
      long totalLocalUsage = 0;
      long totalRoamingUsage = 0;

      final long simId = SimCardHelper2.getImsi(context);
      // The SIM check runs before the loop so that a new card's usages are reloaded first.
      // Otherwise deltas would be added to the previous card's entries.
      if (simId != lastSimId)
      {
         lastSimId = simId;
         reloadAll();
      }

      // determineUsageType
      final boolean wasConnected = NetworkMonitor2.isConnectedState(prevState);
      final boolean isConnected = NetworkMonitor2.isConnectedState(currState);
      final NetworkType networkType;

      // When the state was mobile-connected at the previous poll, that state picks the network and
      // a switch away from mobile counts as Wi-Fi. When it was not, the current state decides. For
      // example, LOCAL then disconnected gives WIFI, and disconnected then ROAMING gives ROAMING.
      if (wasConnected)
      {
         if (isConnected)
         {
            networkType = (prevState == ConnectionState.CONNECTED_LOCAL) ?
                  NetworkType.LOCAL : NetworkType.ROAMING;
         }
         else
         {
            networkType = NetworkType.WIFI;
         }
      }
      else
      {
         if (isConnected)
         {
            networkType = (currState == ConnectionState.CONNECTED_LOCAL) ?
                  NetworkType.LOCAL : NetworkType.ROAMING;
         }
         else
         {
            networkType = NetworkType.WIFI;
         }
      }

      // WiFi usage counted as local mobile usage if requested in settings
      final NetworkType accountingType =
         ((networkType == NetworkType.WIFI) && settings.isWifiCountedAsMobile())
            ? NetworkType.LOCAL : networkType;

      boolean vpnConnected = NetInterfaces.isVpnActive(context);
      // Wi-Fi usage is dropped only when Wi-Fi is the accounting type, no VPN is up, and the
      // settings ignore Wi-Fi usage.
      final boolean isDisabled = (accountingType == NetworkType.WIFI)
         && !vpnConnected
         && NetInterfaces.shouldIgnoreWifiUsage(context, settings);

      database.beginTransaction();
      try
      {
         netMonitor.getState();
         final boolean isRoaming = NetInterfaces.isRoaming(context);

         // Iterate over all monitored apps
         for (AppUsage usage : monitoredApps.values())
         {
            // Don't bother updating uninstalled apps with accounted usage
            if (usage.uninstalled)
            {
               continue;
            }

            final int uid = usage.uid;
            long[] rxTxCounters = getRxTxCounters(uid);

            NetworkType appAccountingType = accountingType;
            // With a VPN up, Wi-Fi AP tethering traffic is booked as mobile usage, roaming or
            // local depending on the roaming state.
            if ((uid == UID_WIFI_AP_TETHERING) && vpnConnected)
            {
               appAccountingType = (isRoaming ? NetworkType.ROAMING
                  : NetworkType.LOCAL);
            }
            applyUsageDelta(appAccountingType, usage, rxTxCounters[0],
                  rxTxCounters[1], isDisabled, rxTxCounters[2] != 0);

            // Collect usage for current app
            UsageTally usageData = usage.getUsage(accountingType);
            // The totals read the accountingType tally, where applyUsageDelta stored the rx delta
            // in rxCurrent and the tx delta in rxPrevious.
            totalLocalUsage += usageData.rxCurrent;
            totalRoamingUsage += usageData.rxPrevious;

            // Update app usage in DB
            if (usage.dirty)
            {
               database.storeAppUsage(usage);
               usage.dirty = false;
            }
         }
         database.commitTransaction();
      }
      catch (Exception ex)
      {
         database.endTransaction();
         throw new AppException(ex, TAG, "updateUsages: failed to update "
               + "app usages");
      }
      return new AppUsageRecord(this, accountingType, totalLocalUsage,
            totalRoamingUsage);
   }

   /**
    * Returns the amount of USB tethering usage since its last update
    * 
    * @return A long array of size two, containing [rx,tx] diffs
    */
   public final long[] getUsbTetheringUsage()
   {
      final AppUsage usage = monitoredApps.get(UID_USB_TETHERING);
      final long[] rxTxCounters = getRxTxCounters(UID_USB_TETHERING);
      // This reads the current delta without moving rxLast/txLast. The USB pseudo-app must be in
      // monitoredApps.
      final long[] rxTxDiffs = computeCounterDeltas(rxTxCounters[0],
            rxTxCounters[1], usage.rxLast, usage.txLast, rxTxCounters[2] != 0);
      return rxTxDiffs;
   }

   /**
    * Add delta rx and tx to all associated fields (plan, day, week, month and
    * all time) for the given network type, and update rxLast/txLast.
    * 
    * @param networkType
    *           The accounted network type
    * @param usage
    *           App usage whose data are to be updated.
    * @param rxCounter
    *           Current receive byte counter
    * @param txCounter
    *           Current transmit byte counter
    * @param isDisabled
    *           WiFi usage not to be counted => deltas are 0
    * @param hasCounters
    *           Whether the counters were read from a tethering interface
    */
   private static void applyUsageDelta(final NetworkType networkType,
         final AppUsage usage, final long rxCounter, final long txCounter,
         final boolean isDisabled, final boolean hasCounters)
   {
      long deltaRx;
      long deltaTx;

      final long rxLast = usage.rxLast;
      final long txLast = usage.txLast;

      // While disabled, nothing is added to any total, but the baseline below is still moved
      // forward.
      if (isDisabled)
      {
         deltaRx = deltaTx = 0;
      }
      else
      {
         long[] rxTxDiffs = computeCounterDeltas(rxCounter, txCounter, rxLast,
               txLast, hasCounters);
         deltaRx = rxTxDiffs[0];
         deltaTx = rxTxDiffs[1];

         // Only positive deltas are added. Each one goes to every period total (plan, day, week,
         // month) and to the all-time total of the chosen network type.
         if (deltaRx > 0)
         {
            switch (networkType)
            {
            case ROAMING:
               // Add to roaming totals
               usage.rxRoamingPlan += deltaRx;
               usage.rxRoamingDay += deltaRx;
               usage.rxRoamingWeek += deltaRx;
               usage.rxRoamingMonth += deltaRx;
               usage.roamingRxAllTime += deltaRx;
               break;

            case LOCAL:
               // Add to local totals
               usage.rxPlan += deltaRx;
               usage.rxDay += deltaRx;
               usage.rxWeek += deltaRx;
               usage.rxMonth += deltaRx;
               usage.rxAllTime += deltaRx;
               break;

            case WIFI:
               // Add to Wi-Fi totals
               usage.quota.rxPlan += deltaRx;
               usage.quota.rxDay += deltaRx;
               usage.quota.rxWeek += deltaRx;
               usage.quota.rxMonth += deltaRx;
               usage.wifiRxAllTime += deltaRx;
            }
         }

         if (deltaTx > 0)
         {
            switch (networkType)
            {
            case ROAMING:
               // Add to roaming totals
               usage.txRoamingPlan += deltaTx;
               usage.txRoamingDay += deltaTx;
               usage.txRoamingWeek += deltaTx;
               usage.txRoamingMonth += deltaTx;
               usage.roamingTxAllTime += deltaTx;
               break;

            case LOCAL:
               // Add to local totals
               usage.txPlan += deltaTx;
               usage.txDay += deltaTx;
               usage.txWeek += deltaTx;
               usage.txMonth += deltaTx;
               usage.txAllTime += deltaTx;
               break;

            case WIFI:
               // Add to Wi-Fi totals
               usage.quota.txPlan += deltaTx;
               usage.quota.txDay += deltaTx;
               usage.quota.txWeek += deltaTx;
               usage.quota.txMonth += deltaTx;
               usage.wifiTxAllTime += deltaTx;
            }
         }
      }

      // All three tallies are cleared before the current network's tally is refilled. Afterwards
      // only that tally holds this round's change: rxCurrent gets the rx delta, rxPrevious gets
      // the tx delta, and txCurrent/txPrevious add them up.
      usage.localUsage.resetRx();
      usage.roamingUsage.resetRx();
      usage.wifiUsage.resetRx();

      UsageTally usageData = usage.getUsage(networkType);
      usageData.rxCurrent = deltaRx;
      usageData.rxPrevious = deltaTx;
      usageData.txCurrent += deltaRx;
      usageData.txPrevious += deltaTx;

      // rxLast/txLast advance whenever the counters moved, even when isDisabled forced the deltas
      // to 0. Ignored Wi-Fi traffic is therefore skipped for good rather than counted on a later
      // poll.
      usage.dirty = (rxCounter != rxLast) || (txCounter != txLast)
            || (deltaRx > 0) || (deltaTx > 0);
      if (usage.dirty)
      {
         usage.rxLast = rxCounter;
         usage.txLast = txCounter;
      }
   }

   /**
    * Compute deltas between previous and current received and transmitted
    * byte counters.
    * 
    * @param rxCounter
    *           Current receive byte counter
    * @param txCounter
    *           Current transmit byte counter
    * @param rxLast
    *           Receive byte counter value during previous update
    * @param txLast
    *           Transmit byte counter value during previous update
    * @param isReversedOrder
    *           Whether delta(rx) and delta(tx) should be returned in the
    *           opposite order (counters read from a tethering interface)
    * 
    * @return A long array of size two, containing [rx,tx] diffs
    */
   private static long[] computeCounterDeltas(final long rxCounter,
         final long txCounter, final long rxLast, final long txLast,
         final boolean isReversedOrder)
   {
      // Per direction, a counter of TrafficStats.UNSUPPORTED yields a delta of 0, and a last value
      // of UNSUPPORTED counts the whole current counter. For example, rxLast 5000 and rxCounter
      // 7000 give 2000. A negative difference is handled as a counter reset and measured from
      // NetInterfaces.adjustCounter instead of from rxLast.
      long deltaPrevRx;
      long deltaPrevTx;

      // Watch out for counter resets (e.g. after a reboot)
      if (rxCounter == TrafficStats.UNSUPPORTED)
      {
         deltaPrevRx = 0;
      }
      else
      {
         deltaPrevRx = (rxLast == TrafficStats.UNSUPPORTED) ? rxCounter
               : (rxCounter - rxLast);
         if (deltaPrevRx < 0)
         {
            if (Log.isLoggable(TAG, Log.VERBOSE))
            {
               Log.v(TAG, "updateUsages: rx counter reset, probably "
                     + "after a reboot");
            }
            deltaPrevRx = rxCounter - NetInterfaces.adjustCounter(rxCounter,
                  rxLast);
         }
      }

      if (txCounter == TrafficStats.UNSUPPORTED)
      {
         deltaPrevTx = 0;
      }
      else
      {
         deltaPrevTx = (txLast == TrafficStats.UNSUPPORTED) ? txCounter
               : (txCounter - txLast);
         if (deltaPrevTx < 0)
         {
            if (Log.isLoggable(TAG, Log.VERBOSE))
            {
               Log.v(TAG, "updateUsages: tx counter reset, probably "
                     + "after a reboot");
            }
            deltaPrevTx = txCounter - NetInterfaces.adjustCounter(txCounter,
                  txLast);
         }
      }
      // Tethering interface counters are swapped here, so the interface's rx delta is returned as
      // tx and its tx delta as rx. For example, rx +300 and tx +40 on the interface come back as
      // {40, 300}.
      if (isReversedOrder)
      {
         long tmp = deltaPrevTx;
         deltaPrevTx = deltaPrevRx;
         deltaPrevRx = tmp;
      }

      return new long[] {
            deltaPrevRx, deltaPrevTx
      };
   }

   /**
    * Read the current rx and tx counters for the given uid: from the
    * tethering interface for the tethering pseudo-apps, from the stats source
    * otherwise.
    * 
    * @param uid
    *           App uid whose rx/tx counters are to be returned
    * 
    * @return A 3-element array of long containing [rx, tx, 1 if read from a
    *         tethering interface else 0]
    */
   private long[] getRxTxCounters(int uid)
   {
      long rxCounter;
      long txCounter;
      boolean known = false;

      switch (uid)
      {
      case UID_USB_TETHERING:
         if (netMonitor.usbInterface != null)
         {
            long[] rxTxCounters = NetInterfaces
                  .readInterfaceCounters(netMonitor.usbInterface);
            if (rxTxCounters != null)
            {
               rxCounter = rxTxCounters[0];
               txCounter = rxTxCounters[1];
               known = true;
            }
            else
            {
               // With no interface name or no counters, 0/0 is returned and the third element
               // stays 0, so no rx/tx swap is applied.
               rxCounter = txCounter = 0;
            }
         }
         else
         {
            rxCounter = txCounter = 0;
         }
         break;

      case UID_WIFI_AP_TETHERING:
         if (netMonitor.wifiInterface != null)
         {
            long[] rxTxCounters = NetInterfaces
                  .readInterfaceCounters(netMonitor.wifiInterface);
            if (rxTxCounters != null)
            {
               rxCounter = rxTxCounters[0];
               txCounter = rxTxCounters[1];
               known = true;
            }
            else
            {
               rxCounter = txCounter = 0;
            }
         }
         else
         {
            rxCounter = txCounter = 0;
         }
         break;

      default:
         long[] stats = getStatsForUid(uid);
         rxCounter = (stats != null) ? stats[0] : TrafficStats.UNSUPPORTED;
         txCounter = (stats != null) ? stats[1] : TrafficStats.UNSUPPORTED;
      }
      // The third element is 1 only when real tethering interface counters were read; it turns on
      // the rx/tx swap in computeCounterDeltas.
      return new long[] { rxCounter, txCounter, (known ? 1 : 0) };
   }

   // ------------------------------------------------------------------
   // Support for usage by app per period: initialization and update
   // ------------------------------------------------------------------

   /**
    * Fill <tt>usageEntries</tt> with a synthetic "unaccounted for" entry for
    * each period and network type
    */
   private void initUsageMaps()
   {
      usageEntries = new Hashtable();

      for (int periodIdx = 0; periodIdx < Period.class.getEnumConstants().length; periodIdx++)
      {
         for (int netTypeIdx = 0; netTypeIdx < NetworkType.class.getEnumConstants().length; netTypeIdx++)
         {
            SpecialApp usage = new SpecialApp(lastSimId, "unaccounted.for",
                  "OS services + others");

            usageEntries.put(usageKey(periodIdx, netTypeIdx), usage);
         }
      }
      typeInitialized = new boolean[NetworkType.class.getEnumConstants().length];
      for (NetworkType networkType : NetworkType.values())
      {
         // A false flag makes the next refreshUsageTotals store totals without computing a change.
         typeInitialized[networkType.ordinal()] = false;
      }
   }

   /**
    * Convenience method returning the usage entry associated with the given
    * period type and network type pair
    * 
    * @param period
    *           The targeted {@link Period} entry
    * @param type
    *           The targeted {@link NetworkType} entry
    * 
    * @return The requested {@link SpecialApp} entry
    */
   private SpecialApp getUsageEntry(final Period period,
         final NetworkType type)
   {
      return (SpecialApp) usageEntries.get(usageKey(period.ordinal(), type
            .ordinal()));
   }

   /** Composite key for <tt>usageEntries</tt> map */
   private static Integer usageKey(final int periodIdx, final int netTypeIdx)
   {
      return Integer.valueOf(periodIdx * 100 + netTypeIdx);
   }

   /**
    * Recomputes, for each period and network type, the synthetic
    * "unaccounted for" usage (interface total minus total of all monitored
    * apps).
    */
   public final synchronized void refreshUsageTotals(RawUsage raw, WifiUsage counters)
   {
      final Collection usages = monitoredApps.values();

      for (NetworkType netType : NetworkType.values())
      {
         final boolean init = typeInitialized[netType.ordinal()];

         for (Period period : Period.values())
         {
            long totalInterfaceRx;
            long totalInterfaceTx;

            final SpecialApp unaccountedApp = getUsageEntry(period, netType);

            // Compute total usage for all known apps
            long totalAppsRx = 0;
            long totalAppsTx = 0;
            for (final Iterator iter = usages.iterator(); iter.hasNext();)
            {
               final AppUsage usage = (AppUsage) iter.next();
               final long[] data = usage.getBytes(period, netType);
               totalAppsRx += data[0];
               totalAppsTx += data[1];
            }

            // Interface totals
            if (netType == NetworkType.WIFI)
            {
               long[] quotaCounters = counters.getCounters(period);
               totalInterfaceRx = quotaCounters[0];
               totalInterfaceTx = quotaCounters[1];
            }
            else
            {
               long[] rawCounters = raw.getCounters(period, netType);
               totalInterfaceRx = rawCounters[0];
               totalInterfaceTx = rawCounters[1];
            }

            // The unaccounted share is the interface total minus the sum over all monitored apps.
            // For example, interface rx 10000 with apps rx 8000 gives 2000.
            long unaccountedRx = totalInterfaceRx - totalAppsRx;
            long unaccountedTx = totalInterfaceTx - totalAppsTx;

            // This is the same entry as unaccountedApp, looked up again.
            final SpecialApp newUnaccountedApp = getUsageEntry(period, netType);
            // The rx and tx remainders are judged together before each is clamped to zero. For
            // example, rx 3000 and tx -1000 (sum 2000) become 3000 and 0. Rx 2000 and tx -2000
            // (sum 0) reset the entry and report the apps' totals instead.
            boolean initialized = ((unaccountedRx + unaccountedTx) > 0);
            long usedBytesRx;
            long usedBytesTx;
            if (initialized)
            {
               // avoid negative values
               unaccountedRx = Math.max(unaccountedRx, 0);
               unaccountedTx = Math.max(unaccountedTx, 0);

               // The change is computed only from the second refresh of a network type on, as the
               // new value minus the stored one. The first refresh after initUsageMaps just stores
               // the bytes.
               if (init)
               {
                  UsageTally usageData = newUnaccountedApp.getUsage(netType);
                  long[] curr = newUnaccountedApp.getBytes(period, netType);
                  long currRx = curr[0];
                  long currTx = curr[1];
                  usageData.rxCurrent = unaccountedRx - currRx;
                  usageData.rxPrevious = unaccountedTx - currTx;
                  usageData.txCurrent += usageData.rxCurrent;
                  usageData.txPrevious += usageData.rxPrevious;
               }
               newUnaccountedApp.setBytes(period, netType, unaccountedRx,
                     unaccountedTx);
               usedBytesRx = totalInterfaceRx;
               usedBytesTx = totalInterfaceTx;
            }
            else
            {
               newUnaccountedApp.resetAll();
               usedBytesRx = totalAppsRx;
               usedBytesTx = totalAppsTx;
            }

            unaccountedApp.state = new UsageState(initialized, usedBytesRx,
                  usedBytesTx);
         }

         // Copy the PLAN usage changes to the other periods
         if (init)
         {
            final UsageTally usageData = getUsageEntry(Period.PLAN, netType)
                  .getUsage(netType);

            for (final Period period : Period.values())
            {
               if (period == Period.PLAN)
               {
                  continue;
               }
               SpecialApp usage = getUsageEntry(period, netType);
               final UsageTally usageDataCopy = usage.getUsage(netType);

               usageDataCopy.rxCurrent = usageData.rxCurrent;
               usageDataCopy.rxPrevious = usageData.rxPrevious;
               usageDataCopy.txCurrent = usageData.txCurrent;
               usageDataCopy.txPrevious = usageData.txPrevious;
            }
         }

         // From here on, later refreshes of this type produce changes.
         typeInitialized[netType.ordinal()] = true;
      }
   }

   /**
    * Adds the "unaccounted for" entry of the given period and network type to
    * <tt>appList</tt> if it has usage, and returns the usage totals; computes
    * them first via {@link #refreshUsageTotals} if needed.
    * 
    * @param period
    *           The period
    * @param networkType
    *           The network type
    * @param appList
    *           List to add the "unaccounted for" entry to
    * @param raw
    *           The raw counters (if need to refresh usage totals)
    * @param counters
    *           The Wi-Fi counters (if need to refresh usage totals)
    * 
    * @return long[] {rx, tx}
    */
   public final long[] collectUsage(final Period period,
         final NetworkType networkType, final List appList, RawUsage raw, WifiUsage counters)
   {
      long rx;
      long tx;
      final SpecialApp usage = getUsageEntry(period, networkType);
      // A null state means refreshUsageTotals has not yet run for this entry since initUsageMaps.
      // The refresh fills every period and type at once.
      if (usage.state == null)
      {
         refreshUsageTotals(raw, counters);
      }

      final UsageState state = usage.state;
      if (state.enabled)
      {
         appList.add(usage);
      }
      // The UsageState was built from the used (rx, tx) pair, which is read back here through
      // mobileBytes and wifiBytes.
      rx = state.mobileBytes;
      tx = state.wifiBytes;
      return new long[] {
            rx, tx
      };
   }

   /**
    * Returns a <link>Calendar</link> in the time zone used for the given
    * network type, set to the last update time of a monitored app usage.
    * 
    * @return A <link>Calendar</link>
    */
   public final Calendar getStartCalendar(NetworkType type)
   {
      // monitoredApps must not be empty, or get(0) throws. The first key in hash order is used, so
      // every entry is taken to share the same lastUpdated.
      final List uids = new ArrayList(monitoredApps.keySet());
      final int anyUid = ((Integer) uids.get(0)).intValue();
      final AppUsage usage = monitoredApps.get(anyUid);
      final Calendar now = Calendar.getInstance(settings.getTimeZoneForUsageNow(type));
      now.setTimeInMillis(usage.getUsage(type).lastUpdated);
      return now;
   }

   public final synchronized void resetUsageChanges()
   {
      for (final Iterator iter = monitoredApps.values().iterator(); iter
            .hasNext();)
      {
         final AppUsage usage = (AppUsage) iter.next();
         usage.resetAllNetworks();
      }
      for (final Iterator iter = usageEntries.values().iterator(); iter
            .hasNext();)
      {
         final AppUsage usage = (AppUsage) iter.next();
         usage.resetAllNetworks();
      }
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Usage change per app for all types reset.");
      }
   }

   /**
    * See {@link #resetUsageChanges()}
    * 
    * @param networkType
    */
   public final synchronized void resetUsageForType(NetworkType networkType)
   {
      for (final Iterator iter = monitoredApps.values().iterator(); iter
            .hasNext();)
      {
         AppUsage usage = (AppUsage) iter.next();
         usage.resetCounters(networkType);
      }
      for (final Iterator iter = usageEntries.values().iterator(); iter
            .hasNext();)
      {
         AppUsage usage = (AppUsage) iter.next();
         usage.resetCounters(networkType);
      }
   }

   public final synchronized void resetPlanLocalUsage(boolean includeUnaccountedApp)
   {
      new ByAppResetStatsA(this, NetworkType.LOCAL).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Plan local usage per app reset.");
      }
   }

   public final synchronized void resetPlanRoamingUsage(boolean includeUnaccountedApp)
   {
      new ByAppResetStatsB(this, NetworkType.ROAMING).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Plan roaming usage per app reset");
      }
   }

   public final synchronized void resetPlanWifiUsage(boolean includeUnaccountedApp)
   {
      new ByAppResetStatsC(this, NetworkType.WIFI).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Plan WiFi usage per app reset.");
      }
   }

   public final synchronized void resetDayLocalUsage(boolean includeUnaccountedApp)
   {
      new ZeroUsageResetter(this, NetworkType.LOCAL).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Day local usage per app reset");
      }
   }

   public final synchronized void resetDayRoamingUsage(boolean includeUnaccountedApp)
   {
      new DailyRoamingResetter(this, NetworkType.ROAMING).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Day roaming usage per app reset");
      }
   }

   public final synchronized void resetDayWifiUsage(boolean includeUnaccountedApp)
   {
      new DailyQuotaResetter(this, NetworkType.WIFI).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Day WiFi usage per app reset");
      }
   }

   public final synchronized void resetWeekLocalUsage(boolean includeUnaccountedApp)
   {
      new WeeklyResetter(this, NetworkType.LOCAL).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Week local usage per app reset");
      }
   }

   public final synchronized void resetWeekRoamingUsage(boolean includeUnaccountedApp)
   {
      new WeeklyRoamingResetter(this, NetworkType.ROAMING).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Week roaming usage per app reset");
      }
   }

   public final synchronized void resetWeekWifiUsage(boolean includeUnaccountedApp)
   {
      new WeeklyQuotaResetter(this, NetworkType.WIFI).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Week WiFi usage per app reset");
      }
   }

   public final synchronized void resetMonthLocalUsage(boolean includeUnaccountedApp)
   {
      new MonthlyResetter(this, NetworkType.LOCAL).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Month local usage per app reset");
      }
   }

   public final synchronized void resetMonthRoamingUsage(boolean includeUnaccountedApp)
   {
      new MonthlyRoamingResetter(this, NetworkType.ROAMING).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Month roaming usage per app reset");
      }
   }

   public final synchronized void resetMonthWifiUsage(boolean includeUnaccountedApp)
   {
      new MonthlyQuotaResetter(this, NetworkType.WIFI).reset(includeUnaccountedApp);
      if (Log.isLoggable(TAG, Log.DEBUG))
      {
         Log.d(TAG, "-> Month WiFi usage per app reset");
      }
   }

   public final synchronized void resetRxTxLastToZero()
   {
      database.beginTransaction();
      try
      {
         for (AppUsage usage : monitoredApps.values())
         {
            // Clear all usages for current app
            for (NetworkType type : NetworkType.values())
            {
               usage.resetCounters(type);
            }

            // With a zero baseline, the next poll counts each app's whole current counter.
            // Uninstalled entries keep their baseline.
            if (!usage.uninstalled)
            {
               usage.txLast = 0;
               usage.rxLast = 0;
            }
            database.storeAppUsage(usage);
         }
         database.commitTransaction();
      }
      catch (Exception ex)
      {
         database.endTransaction();
         throw new AppException(ex, TAG, "initRxTxLastToZeroForAllApps() "
               + "error");
      }
   }

   /**
    * Clears the usage counters of all apps and sets their last rx/tx values
    * to the current counters (installed apps only).
    */
   public final synchronized void resetRxTxLastFromStats()
   {
      database.beginTransaction();
      try
      {
         for (AppUsage usage : monitoredApps.values())
         {
            // Clear all usages for current app
            for (NetworkType type : NetworkType.values())
            {
               usage.resetCounters(type);
            }

            // Baselines are set to the current counters, so only traffic after this reset is
            // counted.
            if (!usage.uninstalled)
            {
               long[] rxTxCounters = getRxTxCounters(usage.uid);
               usage.rxLast = rxTxCounters[0];
               usage.txLast = rxTxCounters[1];
            }
            database.storeAppUsage(usage);
         }
         database.commitTransaction();
      }
      catch (Exception ex)
      {
         database.endTransaction();
         throw new AppException(ex, TAG, "initRxTxLastForAllApps() error");
      }
   }

   /**
    * Handle apps installation events
    * 
    * @param uid
    * @param pkgName
    * @param appLabels
    * @param replacing
    * @return <tt>true</tt> if usage can be counted for the app; <tt>false</tt>
    *         otherwise (nothing done)
    */
   private synchronized boolean onAppInstalled(final int uid,
         final String pkgName, final String appLabels, final boolean replacing)
   {
      // Apps without INTERNET are never registered, and false is returned without any change.
      if (!appSupportsUsageCounting(uid))
      {
         return false;
      }

      final boolean alreadyInstalled = monitoredApps.containsKey(Integer
            .valueOf(uid));
      boolean updated = false;

      // An update of a registered app keeps its usage; a new entry is created only when the uid
      // was not registered.
      if (replacing)
      {
         if (!alreadyInstalled)
         {
            Log.w(TAG, String.format("onAppInstalled(replacing=true): "
                  + "app (uid=%d, packageName=%s, labels=%s) not registered "
                  + "=> created",
                  uid, pkgName, appLabels));
            updated = true;
         }
      }
      else if (alreadyInstalled)
      {
         monitoredApps.get(Integer.valueOf(uid)).uninstalled = false;
         Log.w(TAG, String.format(
               "onAppInstalled(replacing=false): app "
                     + "(uid=%d, packageName=%s, labels=%s) already "
                     + "registered (probably moved between SD card "
                     + "and memory) => keep it unchanged",
               uid, pkgName, appLabels));
      }
      else
      {
         updated = true;
      }

      if (updated)
      {
         AppUsage usage = new AppUsage(lastSimId, uid, pkgName, appLabels);

         // Initial rx/tx values
         long[] rxTxCounters = statsSource.getCounters(uid);
         usage.rxLast = (rxTxCounters != null) ? rxTxCounters[0]
               : TrafficStats.UNSUPPORTED;
         usage.txLast = (rxTxCounters != null) ? rxTxCounters[1]
               : TrafficStats.UNSUPPORTED;

         monitoredApps.put(Integer.valueOf(usage.uid), usage);
         database.storeAppUsage(usage);
      }
      return true;
   }

   /**
    * Remove, or mark as uninstalled if it still has usage, an uninstalled
    * application.
    * 
    * @param uid
    * @param replacing
    * @return <tt>true</tt> if the app was registered
    */
   private synchronized boolean onAppUninstalled(final int uid,
         final boolean replacing)
   {
      boolean alreadyInstalled = monitoredApps
            .containsKey(Integer.valueOf(uid));

      if (replacing)
      {
         if (!alreadyInstalled)
         {
            Log.w(TAG, String.format("onAppUninstalled(replacing=true): "
                  + "app (uid=%d) not registered => ignore", uid));
         }
      }
      else
      {
         if (!alreadyInstalled)
         {
            Log.w(TAG, String.format("onAppUninstalled(replacing=false): "
                  + "app (uid=%d) not registered => ignore", uid));
         }
         else
         {
            AppUsage usage = monitoredApps.get(Integer.valueOf(uid));
            // An app with usage keeps its entry, marked uninstalled under its current uid; the
            // move to a dummy uid happens at the next load. It is also removed from both monitors.
            if (usage.hasUsage())
            {
               // Keep the usage, marked as uninstalled
               usage.uninstalled = true;

               this.uidMonitor.removeApp(usage.packageName);
               if (tetheringMonitor != null)
               {
                  this.tetheringMonitor.removeApp(usage.packageName);
               }
            }
            else
            {
               // No usage => can be safely removed
               if (monitoredApps.remove(Integer.valueOf(uid)) != null)
               {
                  database.deleteAppUsage(uid);
               }
            }
         }
      }
      return alreadyInstalled;
   }

   public final void restartMonitors()
   {
      loadStatsSource();
      if (tetheringMonitor != null)
      {
         tetheringMonitor.reloadPackages();
      }
      uidMonitor.load();
   }

   public final long[] getStatsForUid(final int uid)
   {
      return statsSource.getCounters(uid);
   }

   @Override
   public final void logInfo(String message)
   {
      // The message is used as an interface name. These two callbacks only move the tethering
      // baseline to the interface counters without counting anything, then store the entry.
      if (NetInterfaces.isTetheringViaUsb(context))
      {
         AppUsage usage = monitoredApps.get(UID_USB_TETHERING);
         long[] rxTxCounters = NetInterfaces
               .readInterfaceCounters(message);
         if (rxTxCounters != null)
         {
            usage.rxLast = rxTxCounters[0];
            usage.txLast = rxTxCounters[1];
         }
         database.storeAppUsage(usage);
      }
   }

   @Override
   public final void logWarning(String message)
   {
      if (NetInterfaces.isTetheringViaUsb(context))
      {
         long[] rxTxCounters = NetInterfaces
               .readInterfaceCounters(message);
         if (rxTxCounters != null)
         {
            AppUsage usage = monitoredApps.get(UID_USB_TETHERING);
            // Tethering traffic counts as roaming only when roaming and roaming is not counted as
            // local. Counters are applied unswapped here, unlike in updateUsages.
            final boolean isMobileAccounting = NetInterfaces.isRoaming(context)
               && !settings.isCountRoamingUsageAsLocal();
            final NetworkType networkType = (isMobileAccounting ? NetworkType.ROAMING : NetworkType.LOCAL);
            applyUsageDelta(networkType, usage,
                  rxTxCounters[0], rxTxCounters[1], false, false);
            database.storeAppUsage(usage);
         }
      }
   }

   @Override
   public final void logError(String message)
   {
      if (message.equals(NetInterfaces.getWifiTetheringInterfaceName(context)))
      {
         AppUsage usage = monitoredApps.get(UID_WIFI_AP_TETHERING);
         long[] rxTxCounters = NetInterfaces
               .readInterfaceCounters(message);
         if (rxTxCounters != null)
         {
            usage.rxLast = rxTxCounters[0];
            usage.txLast = rxTxCounters[1];
         }
         database.storeAppUsage(usage);
      }
   }

   @Override
   public final void logDebug(String message)
   {
      if ((message != null)
            && message.equals(NetInterfaces.getWifiTetheringInterfaceName(context)))
      {
         long[] rxTxCounters = NetInterfaces
               .readInterfaceCounters(message);
         if (rxTxCounters != null)
         {
            AppUsage usage = monitoredApps.get(UID_WIFI_AP_TETHERING);
            final boolean isMobileAccounting = NetInterfaces.isRoaming(context)
               && !settings.isCountRoamingUsageAsLocal();
            final NetworkType networkType = (isMobileAccounting ? NetworkType.ROAMING : NetworkType.LOCAL);
            applyUsageDelta(networkType, usage,
                  rxTxCounters[0], rxTxCounters[1], false, false);
            database.storeAppUsage(usage);
         }
      }
   }

   private static class AppUsageReceiver extends BroadcastReceiver
   {
      private AppUsageManager appMgr;

      AppUsageReceiver(final AppUsageManager manager)
      {
         this.appMgr = manager;
      }

      /**
       * Receives <tt>ACTION_EXTERNAL_APPLICATIONS_AVAILABLE</tt>,
       * <tt>ACTION_PACKAGE_ADDED</tt> and <tt>ACTION_PACKAGE_REMOVED</tt>
       * intents and passes them to the manager.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         appMgr.processAppEvent(intent);
      }
   }
}

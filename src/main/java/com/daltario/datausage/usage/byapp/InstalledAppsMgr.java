/*
 * Keeps an in-memory registry of the uids whose network usage can be counted, each described by an
 * AppDesc: installed apps with at least one package holding the INTERNET permission, the Android
 * system uid, and four pseudo-apps for tethering and streaming media. The single instance builds
 * the registry once at construction from the package manager, caching labels in private shared
 * preferences. It then keeps the registry current from package-added, package-removed and
 * external-apps-available broadcasts, and notifies weakly held listeners after each change. The
 * uid-keyed SparseArray is the primary store, and the list is rebuilt from it under appMapLock
 * after every change. Static helpers resolve icons, launch intents and settings pages for a
 * package name.
 */
package com.daltario.datausage.usage.byapp;

import app.pkgcheck.PackageVerifier;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.LogUtils;
import com.daltario.datausage.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per process, obtained through createOrGetInstance; the constructor is private, so
 * the static singleton field is the only holder.
 */
@TargetApi ( 8 )
public class InstalledAppsMgr {

   // Log tag, also passed to Log.isLoggable, so the debug output below appears only when this tag
   // is enabled at DEBUG level.
   private static final String TAG = "3gw.InstalledAppsMgr";

   public static final int FIRST_USER_INSTALLED_APP_UID = 10100;
   public static final int FIRST_PRE_INSTALLED_APP_UID = 10000;
   public static final int FIRST_NON_SYSTEM_APP_UID = FIRST_PRE_INSTALLED_APP_UID;

   // Every package running under this uid is folded into one descriptor with the fixed package
   // name and label below, instead of its own name and label.
   public static final int ANDROID_SYSTEM_UID = 1000;
   public static final String ANDROID_SYSTEM_PACKAGE_NAME = "android";
   public static final String ANDROID_SYSTEM_LABELS = "Android System";

   public static final int ANDROID_ROOT_UID = 0;

   public static final int ANDROID_PHONE_UID = 1001;

   private static final String CACHE_APP_LABELS_NAME = "CACHE_APP_LABELS";

   // Pseudo-app uid for the OS services entry; it is never put into installedAppsMap, and
   // getAppDescForUid answers it from the static UFO_DESC.
   public static final int UFO_UID = -100;
   public static final String UFO_PACKAGE_NAME = "unaccounted.for";
   public static final String UFO_LABELS = "OS services";
   public static final int UFO_ICON = 0; // FIXME: provide a dedicated icon

   // Tethering pseudo-apps use negative uids, which real Android uids never take, so they can
   // share the SparseArray with installed apps without clashing.
   public static final int USB_TETHERING_UID = -105;
   public static final String USB_TETHERING_PACKAGE_NAME = "usb.tethering";
   public static final String USB_TETHERING_LABELS = "USB tethering";
   public static final int USB_TETHERING_ICON = 0; // FIXME: provide a dedicated icon

   public static final int BLUETOOTH_TETHERING_UID = -120;
   public static final String BLUETOOTH_TETHERING_PACKAGE_NAME = "bluetooth.tethering";
   public static final String BLUETOOTH_TETHERING_LABELS = "Bluetooth tethering";
   public static final int BLUETOOTH_TETHERING_ICON = 0; // FIXME: provide a dedicated icon

   public static final int WIFI_TETHERING_UID = -110;
   public static final String WIFI_TETHERING_PACKAGE_NAME = "wifi.tethering";
   public static final String WIFI_TETHERING_LABELS = "Wi-Fi tethering";
   public static final int WIFI_TETHERING_ICON = 0; // FIXME: provide a dedicated icon

   // Streaming-media pseudo-app with a positive uid; it is put into the map after the
   // installed-app scan, so it replaces any descriptor the scan made for that uid.
   public static final int MEDIA_SERVER_UID = 1013;
   public static final String MEDIA_SERVER_PACKAGE_NAME = "streaming.media";
   public static final String MEDIA_SERVER_LABELS = "Streaming Media";
   public static final int MEDIA_SERVER_ICON = 0; // FIXME: provide a dedicated icon

   // Lets getAppUidForPackageName resolve the four pseudo-app names without the package manager;
   // the UFO name is not in it, so that name goes to the package manager like any package.
   private static final Map<String, Integer> pseudoAppPackageNameToUidMap;
   static {
      final Map<String, Integer> m = new HashMap<String, Integer>();
      m.put( MEDIA_SERVER_PACKAGE_NAME, MEDIA_SERVER_UID );
      m.put( USB_TETHERING_PACKAGE_NAME, USB_TETHERING_UID );
      m.put( BLUETOOTH_TETHERING_PACKAGE_NAME, BLUETOOTH_TETHERING_UID );
      m.put( WIFI_TETHERING_PACKAGE_NAME, WIFI_TETHERING_UID );

      pseudoAppPackageNameToUidMap = m;
   }

   // Shared descriptor returned for UFO_UID by getAppDescForUid, because the registry build never
   // stores that uid.
   private static final AppDesc UFO_DESC =
      new AppDesc( UFO_UID, UFO_PACKAGE_NAME, UFO_LABELS, null, 0 );


   /**
    * Interface that must be implemented by App listeners.
    */
   public interface AppInstallListener {
      /**
       * Called after the descriptor is already in the map, so getters called from here see the new
       * app; replacing and external come from the broadcast that caused the call.
       */
      public void onAppRegistered( AppDesc desc, boolean replacing, boolean external );
      /**
       * Called only for a full uninstall, not for a replace, and only after the uid has been
       * removed from the map.
       */
      public void onAppUnregistered( int appUid );
   }

   /**
    * Cache of icons.
    */
   private static Drawable gsfIconCache = null;

   // Application context, so the long-lived singleton holds no Activity.
   private Context context;
   private PackageManager pkgManager;
   /**
    * Store weak references to listeners so we don't keep references to objects
    *  created with an Activity context (memory leak).
    * <p>
    * Listeners are called in the order in which they are stored in the list.
    */
   private List<WeakReference<AppInstallListener>> listeners;
   // Primary registry keyed by uid; assigned once during construction, then changed in place by
   // registerApp and unregisterApp.
   private SparseArray<AppDesc> installedAppsMap = null;
   // Uid-ordered view of installedAppsMap, rebuilt wholesale by refreshInstalledAppsList after
   // each map change and never edited directly.
   private ArrayList<AppDesc> installedAppsList = null;
   // Guards installedAppsMap and installedAppsList; it is separate from the instance monitor that
   // event processing holds.
   private Object appMapLock;
   // Label cache keyed by getAppLabelCacheKey; shared preferences persist, so later runs can skip
   // getApplicationLabel for packages already seen.
   private SharedPreferences cacheStorage;
   // Zero means not yet looked up; a failed lookup stores -1, which stays cached because only zero
   // triggers a new lookup.
   private int g3watchdogUid;


   // Set once by createOrGetInstance and never cleared.
   private static InstalledAppsMgr singleton = null;

   // Field order matters: pkgManager, appMapLock and cacheStorage must be set before
   // getInstalledApplicationsMap runs, and receivers are registered last, so no broadcast reaches
   // processEvent before the registry exists.
   private InstalledAppsMgr( Context context ) {
      super();

      // Checked first, so an unsupported release fails before receivers are registered or
      // preferences are opened.
      if ( !isUsagePerAppSupportedOnThisPlatform() ) {
         throw new G3WatchdogException( TAG, "Application usage counting requires Android 2.2 (you have %s)", Build.VERSION.RELEASE );
      }

      this.context = context.getApplicationContext();

      pkgManager = this.context.getPackageManager();
      listeners = new ArrayList<WeakReference<AppInstallListener>>();
      installedAppsMap = null;
      installedAppsList = null;
      appMapLock = new Object();
      cacheStorage = this.context.getSharedPreferences( CACHE_APP_LABELS_NAME, Activity.MODE_PRIVATE );
      getInstalledApplicationsMap(); // installedAppsMap is up to date when this returns
      g3watchdogUid = 0; // will be initialized on first call to get3GWatchdogUid()

      // Register receiver for app related events
      final BroadcastReceiver receiver =
                                 new BroadcastReceiver() {
                                    @Override
                                    public void onReceive( Context context, Intent intent ) {
                                       processEvent( intent );
                                    }
                                 };
      try {
         this.context.registerReceiver( receiver, new IntentFilter( Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE ) );

         // ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED carry a package: data URI and only
         // match filters that declare that scheme; the external-apps action has no data URI and
         // needs none.
         IntentFilter iFilter = new IntentFilter( Intent.ACTION_PACKAGE_ADDED );
         iFilter.addDataScheme( "package" );
         this.context.registerReceiver( receiver, iFilter );

         iFilter = new IntentFilter( Intent.ACTION_PACKAGE_REMOVED );
         iFilter.addDataScheme( "package" );
         this.context.registerReceiver( receiver, iFilter );
      }
      catch ( Exception ex ) {
         // A registration failure is rethrown wrapped, so construction fails and
         // createOrGetInstance leaves singleton null.
         throw new G3WatchdogException( ex, TAG, "Can't register receiver" );
      }
   }

   // ===============================================================================

   public static boolean isUsagePerAppSupportedOnThisPlatform() {
      // Froyo is API level 8, the same level as the class's TargetApi; below it the constructor
      // throws.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
   }

   // ===============================================================================

   public static synchronized InstalledAppsMgr createOrGetInstance( Context context ) {
      // Synchronized on the class, so concurrent first calls build a single instance; the Context
      // passed in any later call is ignored.
      if ( singleton == null ) {
         singleton = new InstalledAppsMgr( context );
      }

      return singleton;
   }

   // ===============================================================================

   public static synchronized InstalledAppsMgr getInstance() {
      // Never constructs, so some earlier createOrGetInstance call must have supplied a Context.
      if ( singleton == null ) {
         throw new G3WatchdogException( TAG, "Can't get InstalledAppsMgr singleton: not created yet." );
      }

      return singleton;
   }

   // ===============================================================================

   /**
    * Call listeners when an application is added or removed.
    * <p>
    * To test: "adb uninstall/install packagename"
    */
   private synchronized void processEvent( Intent intent ) {
      // Runs on the receiver's thread while holding the instance monitor; onAppInstalled,
      // onAppUninstalled and getSystemInfoForAppUid lock the same monitor, which Java allows
      // because monitors are reentrant.
      final String action = intent.getAction();
      final Bundle extras = intent.getExtras();

      if ( action.equals( Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE ) ) {
         if ( extras != null ) {
            final String[] pkgList = extras.getStringArray( Intent.EXTRA_CHANGED_PACKAGE_LIST );
            final int[] uidList = extras.getIntArray( Intent.EXTRA_CHANGED_UID_LIST );
            // Apps that become available again from external storage are reported as fresh
            // installs with the external flag set.
            final boolean bReplacing = false;

            if ( ( pkgList == null ) || ( uidList == null ) ) {
               Log.w( TAG, "Received intent ACTION_EXTERNAL_APPLICATIONS_AVAILABLE "
                           + "but EXTRA_CHANGED_PACKAGE_LIST or EXTRA_CHANGED_UID_LIST is null => ignored." );
            }
            else {
               if ( Log.isLoggable( TAG, Log.DEBUG ) ) {
                  Log.d( TAG, String.format( "Received ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, packages: %s",
                                             Util.objArrayToString( pkgList ) ) );
               }

               // The uid list drives the work; pkgList is only logged.
               for ( int uid : uidList ) {
                  // Rebuilds the descriptor from the package manager instead of the stored map, so
                  // labels and version reflect the package as it is now installed.
                  final AppDesc appDesc = getSystemInfoForAppUid( uid );
                  if ( appDesc != null ) {
                     onAppInstalled( appDesc.uid, appDesc.packageName, appDesc.labelsAsCsv, bReplacing, true );
                  }
                  else {
                     Log.w( TAG, String.format( "processAppEvent: ACTION_EXTERNAL_APPLICATIONS_AVAILABLE: "
                                                + "app uid (%d) not found in list of installed apps => ignore",
                                                uid ) );
                  }
               }
            }
         }
      }
      else if ( action.equals( Intent.ACTION_PACKAGE_ADDED ) ) {
         final int uid = extras.getInt( Intent.EXTRA_UID );
         // EXTRA_REPLACING is true when an installed package is being updated; the flag is passed
         // through to listeners unchanged.
         final boolean bReplacing = extras.getBoolean( Intent.EXTRA_REPLACING );

         final AppDesc appDesc = getSystemInfoForAppUid( uid );
         if ( appDesc != null ) {
            onAppInstalled( appDesc.uid, appDesc.packageName, appDesc.labelsAsCsv, bReplacing, false );
         }
         else {
            Log.w( TAG, String.format( "processAppEvent: ACTION_PACKAGE_ADDED: "
                                       + "app uid (%d) not found in list of installed apps => ignore",
                                       uid ) );
         }
      }
      else if ( action.equals( Intent.ACTION_PACKAGE_REMOVED ) ) {
         final int uid = extras.getInt( Intent.EXTRA_UID );
         final boolean bReplacing = extras.getBoolean( Intent.EXTRA_REPLACING );

         // An update broadcasts removed and then added, both with replacing set; onAppUninstalled
         // keeps the entry when replacing, so the uid stays registered throughout the update.
         onAppUninstalled( uid, bReplacing );
      }
   }

   // ===============================================================================

   public SparseArray<AppDesc> getInstalledAppsMap() {
      // Returns a fresh SparseArray on each call, so callers may add, remove or reorder entries
      // without touching the registry.
      return copyInstalledAppsMap();
   }

   // ===============================================================================

   /**
    * Make a deep copy of app descriptors so user can freely sort/manipulate
    *  the SparseArray without affecting external data structures.
    */
   private SparseArray<AppDesc> copyInstalledAppsMap() {
      // Each descriptor is copied with Object.clone, so its scalar and String fields are
      // independent per copy, while its labels field refers to the same array the registry entry
      // holds.
      synchronized ( appMapLock ) {
         final SparseArray<AppDesc> appsMapCopy = new SparseArray<AppDesc>();

         // Iterates by index because SparseArray has no iterator; keyAt returns keys in ascending
         // order.
         for ( int appIx = 0; appIx < installedAppsMap.size(); appIx++ ) {
            final int appUid = installedAppsMap.keyAt( appIx );
            final AppDesc appDesc = installedAppsMap.get( appUid );
            appsMapCopy.put( appUid, appDesc.clone() );
         }

         return appsMapCopy;
      }
   }

   // ===============================================================================

   public List<AppDesc> getInstalledAppsList() {
      synchronized ( appMapLock ) {
         // ArrayList.clone copies the list but not its elements, so callers may reorder this list,
         // but the AppDesc objects in it are the registry's own.
         return (List<AppDesc>)installedAppsList.clone();
      }
   }

   // ===============================================================================

   public boolean isAppInstalled( int appUid ) {
      // True also for the four pseudo-apps and the system uid, since the build stores them in the
      // map; false for UFO_UID.
      return installedAppsMap.indexOfKey( appUid ) >= 0;
   }

   // ===============================================================================

   public AppDesc getAppDescForUid( int appUid ) {
      AppDesc desc;

      // UFO_UID is never stored, so it is answered from the static descriptor; any other unknown
      // uid gives null.
      if ( appUid == UFO_UID ) {
         desc = UFO_DESC;
      }
      else {
         desc = installedAppsMap.get( appUid );
      }

      return desc;
   }

   // ===============================================================================

   public AppDesc getAppDescForPackageName( String packageName ) {
      // An unknown package name maps to uid -1, which no stored entry uses, so the lookup then
      // yields null.
      final AppDesc appDesc = installedAppsMap.get( getAppUidForPackageName( packageName ) );

      assert ( appDesc == null ) || appDesc.packageName.equals( packageName );

      return appDesc;
   }

   // ===============================================================================

   /**
    * Pseudo-apps are looked up first, then installed applications.
    */
   public int getAppUidForPackageName( String packageName ) {
      // -1 is the not-found result; a NameNotFoundException is caught and leaves it unchanged.
      int appUid = -1;

      Integer _appUid = pseudoAppPackageNameToUidMap.get( packageName );
      if ( _appUid != null ) {
         appUid = _appUid;
      }
      else {
         try {
            appUid = pkgManager.getApplicationInfo( packageName, 0 ).uid;
         }
         catch ( NameNotFoundException ex ) {
         }
      }

      return appUid;
   }

   // ===============================================================================

   public int get3GWatchdogUid() {
      // The first call resolves this app's own package name through the same lookup used for any
      // package and caches the uid.
      if ( g3watchdogUid == 0 ) {
         g3watchdogUid = getAppUidForPackageName( context.getPackageName() );
      }

      return g3watchdogUid;
   }

   // ===============================================================================

   public String getAppPackageNameForUid( int appUid ) {
      // Reads the stored packageName, so pseudo-apps give their pseudo names, the system uid gives
      // "android", and an unknown uid gives null.
      final AppDesc appDesc = installedAppsMap.get( appUid );
      return ( appDesc == null ) ? null : appDesc.packageName;
   }

   // ===============================================================================

   public static Drawable getApplicationIcon( Context context, int appUid, String appPackageName ) {
      // Returns null for an unknown package; the exception is only logged.
      Drawable icon = null;

      try {
         // The Google Services Framework icon is cached
         if ( appPackageName.equals( "com.google.android.gsf" ) ) {
            // The cache is static, so the icon loaded through the first caller's context is reused
            // on every later call, whatever context that call passes.
            if ( gsfIconCache == null ) {
               gsfIconCache = context.getPackageManager().getApplicationIcon( appPackageName );
            }
            icon = gsfIconCache;
         }
         else {
            icon = context.getPackageManager().getApplicationIcon( appPackageName );
         }
      }
      catch ( NameNotFoundException ex ) {
         Log.w( TAG, String.format( "Can't get icon for application '%s': %s", appPackageName, ex.getMessage() ) );
      }

      return icon;
   }

   // ===============================================================================

   public Drawable getApplicationIcon( int appUid, String appPackageName ) {
      // Delegates with the application context held by the singleton.
      return getApplicationIcon( context, appUid, appPackageName );
   }

   // ===============================================================================

   public static boolean isAppLaunchable( Context context, int appUid, String appPackageName ) {
      boolean isLaunchable;

      // Pseudo-app uids have no package to launch, so they answer false without asking the package
      // manager; every other uid, UFO_UID included, depends on getLaunchIntentForPackage finding
      // an intent.
      switch ( appUid ) {
         // Pseudo-apps
         case BLUETOOTH_TETHERING_UID:
         case WIFI_TETHERING_UID:
         case USB_TETHERING_UID:
         case MEDIA_SERVER_UID:
            isLaunchable = false;
            break;

         // Real apps
         default:
            isLaunchable = ( getLaunchIntentForPackage( context, appPackageName ) != null );
      }

      return isLaunchable;
   }

   // ===============================================================================

   public boolean isAppLaunchable( int appUid, String appPackageName ) {
      return isAppLaunchable( context, appUid, appPackageName );
   }

   // ===============================================================================

   public static boolean isAppInfoAvailable( int appUid ) {
      // Pseudo-apps
      final boolean infoAvailable = !( ( appUid == BLUETOOTH_TETHERING_UID ) ||
                                       ( appUid == WIFI_TETHERING_UID ) ||
                                       ( appUid == USB_TETHERING_UID ) ||
                                       ( appUid == MEDIA_SERVER_UID ) );
      // Example: WIFI_TETHERING_UID gives false, while UFO_UID and the system uid give true, as
      // only the four pseudo-app uids are excluded.
      return infoAvailable;
   }

   // ===============================================================================

   public static boolean startApplication( Context context, String appPackageName ) {
      // True only when a launch intent exists and startActivity returns without throwing; any
      // failure is swallowed and reported as false.
      boolean success = false;
      final Intent launchIntent = getLaunchIntentForPackage( context, appPackageName );

      if ( launchIntent != null ) {
         try {
            context.startActivity( launchIntent );
            success = true;
         }
         catch ( Exception ex ) {
         }
      }

      return success;
   }

   // ===============================================================================

   public boolean startApplication( String appPackageName ) {
      return startApplication( context, appPackageName );
   }

   // ===============================================================================

   private static Intent getLaunchIntentForPackage( Context context, String appPackageName ) {
      Intent launchIntent = null;

      try {
         // Any exception, not only an unknown package, becomes null here, so callers treat both
         // cases as not launchable.
         launchIntent = context.getPackageManager().getLaunchIntentForPackage( appPackageName );
      }
      catch ( Exception ex ) {
      }

      return launchIntent;
   }

   // ===============================================================================

   public static void showApplicationInfoPage( Activity context, String appPackageName ) {
      final Intent intent;

      // API 9 and later use the public settings action with a package URI such as
      // package:com.example.app; earlier releases need the explicit settings component, with the
      // package name in the pkg extra.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
         final Uri packageUri = Uri.parse( String.format( "package:%s", appPackageName ) );
         intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri );
      }
      else {
         // See InstalledAppDetails in com.android.settings
         intent = new Intent();
         intent.setClassName( "com.android.settings", "com.android.settings.InstalledAppDetails" ).
                  putExtra( "pkg", appPackageName );
      }

      try {
         // Start failures are ignored, so the caller gets no signal when the page cannot open.
         context.startActivity( intent );
      }
      catch ( Exception ex ) {
      }
   }

   // ===============================================================================

   public boolean registerListener( AppInstallListener listener, boolean addAtFront ) {
      boolean success = false;

      // Purging first removes cleared entries, so the duplicate scan below only compares live
      // listeners.
      purgeListeners(); // for faster lookups and better memory usage

      synchronized ( listeners ) {
         // Don't register the listener multiple times
         for ( WeakReference<AppInstallListener> l : listeners ) {
            // Comparison is by identity: registering the same object again returns false and keeps
            // its first position, even when addAtFront is requested.
            if ( l.get() == listener ) {
               return false;
            }
         }

         // Insertion at the front puts this listener before all others in notification order;
         // otherwise it is notified last.
         int ix = addAtFront ? 0 : listeners.size();
         listeners.add( ix, new WeakReference<AppInstallListener>( listener ) );
         success = true;
      }

      return success;
   }

   // ===============================================================================

   public boolean unregisterListener( AppInstallListener listener ) {
      boolean foundAndRemoved = false;
      boolean purge = false;

      synchronized ( listeners ) {
         // Stops at the first match and clears that reference instead of removing it;
         // purgeListeners then drops it along with any other dead entries.
         for ( Iterator<WeakReference<AppInstallListener>> it = listeners.iterator(); it.hasNext(); ) {
            final WeakReference<AppInstallListener> wl = it.next();
            final AppInstallListener l = wl.get();

            if ( l == null ) {
               purge = true;
            }
            else if ( l == listener ) {
               wl.clear();
               foundAndRemoved = true;
               break;
            }
         }

         // A purge also runs when only dead entries were seen, so a call for an unknown listener
         // can still shrink the list.
         if ( foundAndRemoved || purge ) {
            purgeListeners();
         }

         return foundAndRemoved;
      }
   }

   // ===============================================================================

   /**
    * Remove null references from the listeners list.
    */
   private void purgeListeners() {
      // Callers such as unregisterApp already hold this lock; the monitor is reentrant, so the
      // nested acquisition does not block.
      synchronized ( listeners ) {
         for ( Iterator<WeakReference<AppInstallListener>> it = listeners.iterator(); it.hasNext(); ) {
            final AppInstallListener listener = it.next().get();
            if ( listener == null ) {
               it.remove();
            }
         }
      }
   }

   // ===============================================================================

   private synchronized AppDesc getSystemInfoForAppUid( int appUid ) {
      // Builds a descriptor for one uid straight from the package manager, merging every installed
      // package with that uid; returns null when no matching package yields a label, and also when
      // an exception occurs, after logging it.
      AppDesc appDesc = null;

      try {
         // The system uid always gets the fixed name and label, without a package scan.
         if ( appUid == ANDROID_SYSTEM_UID ) {
            appDesc = new AppDesc( appUid, ANDROID_SYSTEM_PACKAGE_NAME, ANDROID_SYSTEM_LABELS, null, 0 );
         }
         else {
            // Labels are joined with ", ", and AppDesc later splits on the comma and trims, so
            // packages labelled Maps and Street View give labelsAsCsv "Maps, Street View" and
            // labels {"Maps", "Street View"}.
            final StringBuffer labelsBuf = new StringBuffer();
            boolean labelFound = false;
            boolean cacheMustBeUpdated = false;
            final Editor cacheEditor = cacheStorage.edit();

            String packageName = null, versionName = null;
            int versionCode = 0;

            // Process all packages that share this uid
            List<ApplicationInfo> appsList = pkgManager.getInstalledApplications( 0 );
            // Scans every installed application and keeps those with the requested uid;
            // packageName and the version fields end up taken from the last matching package.
            for ( ApplicationInfo appInfo : appsList ) {
               if ( appInfo.uid != appUid ) {
                  continue;
               }

               if ( labelsBuf.length() > 0 ) {
                  labelsBuf.append( ", " );
               }

               packageName = appInfo.packageName;
               try {
                  PackageInfo packageInfo = PackageVerifier.getPackageInfoCompat( pkgManager, packageName, 0 );

                  versionName = packageInfo.versionName;
                  versionCode = packageInfo.versionCode;
               }
               catch ( NameNotFoundException ex1 ) {
                  // version info stays unknown
               }

               // Cache hits skip getApplicationLabel; misses go into the editor and are committed
               // once after the loop, not once per package.
               final String appLabelCacheId = getAppLabelCacheKey( packageName );
               String appLabel = cacheStorage.getString( appLabelCacheId, null );
               if ( appLabel == null ) {
                  appLabel = pkgManager.getApplicationLabel( appInfo ).toString();
                  if ( appLabel != null ) {
                     cacheEditor.putString( appLabelCacheId, appLabel );
                     cacheMustBeUpdated = true;
                  }
               }

               if ( appLabel == null ) {
                  continue;
               }

               labelFound = true;
               // Some application labels contain line breaks
               labelsBuf.append( appLabel.replace( '\n', ' ' ) );
            }

            // Committed only when at least one new label was written.
            if ( cacheMustBeUpdated ) {
               cacheEditor.commit();
            }

            if ( !labelFound ) {
               return null;
            }

            appDesc = new AppDesc( appUid, packageName, labelsBuf.toString(), versionName, versionCode );
         }
      }
      catch ( Exception ex ) {
         // Any failure is logged and leaves appDesc null, so callers see the same result as for an
         // unknown uid.
         LogUtils.error( this.context, "InstalledAppsMgr.getSystemInfoForAppUid", ex );
      }

      return appDesc;
   }

   // ===============================================================================

   private String getAppLabelCacheKey( String packageName ) {
      // Example: package com.example.app is cached under app.label.com.example.app; the
      // pseudo-apps use the same scheme.
      return "app.label." + packageName;
   }

   // ===============================================================================

   private boolean appSupportsUsageCounting( int uid ) {
      boolean supportsUsageCounting;

      // Pseudo-apps always count; any other uid, the system uid included here, counts when one of
      // its packages holds INTERNET, the same test the initial scan applies to non-system uids.
      switch ( uid ) {
         // Pseudo-apps
         case BLUETOOTH_TETHERING_UID:
         case WIFI_TETHERING_UID:
         case USB_TETHERING_UID:
         case MEDIA_SERVER_UID:
            supportsUsageCounting = true;
            break;

         // Real apps
         default:
            supportsUsageCounting = hasInternetAccessPermission( uid );
      }

      return supportsUsageCounting;
   }

   // ===============================================================================

   /**
    * Get all packages for this uid. If at least one of them has the INTERNET permission,
    *  the uid is deemed to need internet access, in which case its external data volume
    *  can be measured.
    */
   private boolean hasInternetAccessPermission( int uid ) {
      boolean hasInternetAccess = false;

      // A null result means the package manager knows no package for this uid, and the method then
      // answers false with a warning.
      final String[] packageNames = pkgManager.getPackagesForUid( uid );
      if ( packageNames != null ) {
         for ( String packageName : packageNames ) {
            // The loop ends at the first package that has been granted the permission.
            if ( pkgManager.checkPermission( android.Manifest.permission.INTERNET,
                                             packageName ) == PackageManager.PERMISSION_GRANTED ) {
               hasInternetAccess = true;
               break;
            }
         }
      }
      else {
         Log.w( TAG, String.format( "appSupportsUsageCounting: No known packages with uid=%d => return false",
                                    Integer.valueOf( uid ) ) );
      }

      return hasInternetAccess;
   }

   // ===============================================================================

   private synchronized SparseArray<AppDesc> getInstalledApplicationsMap() {

      // Only the first call builds the map; afterwards the same object is returned, kept current
      // by registerApp and unregisterApp instead of being rebuilt.
      if ( installedAppsMap != null ) {
         return installedAppsMap;
      }

      synchronized ( appMapLock ) {
         // Filled locally and assigned to installedAppsMap only at the end, after the label cache
         // has been committed.
         final SparseArray<AppDesc> appsMap = new SparseArray<AppDesc>();
         final Editor editor = cacheStorage.edit();

         // Process all installed packages
         List<ApplicationInfo> appsList = pkgManager.getInstalledApplications( 0 );

         for ( ApplicationInfo appInfo : appsList ) {
            final int appUid = appInfo.uid;
            // Every package under the system uid is kept, whatever its permissions, and reported
            // under the fixed system name and label.
            final boolean isAndroidSystem = ( appUid == ANDROID_SYSTEM_UID );
            String appLabel = null;
            String packageName = appInfo.packageName;
            String versionName = null;
            int versionCode = 0;

            if ( isAndroidSystem ) {
               packageName = ANDROID_SYSTEM_PACKAGE_NAME;
               appLabel = ANDROID_SYSTEM_LABELS;
            }
            else {
               // Non-system uids with no INTERNET-holding package are left out of the registry
               // entirely.
               if ( !hasInternetAccessPermission( appUid ) ) {
                  continue;
               }

               final String appLabelCacheId = getAppLabelCacheKey( packageName );
               appLabel = cacheStorage.getString( appLabelCacheId, null );
               // Unlike getSystemInfoForAppUid, a missing label falls back to the package name, so
               // every scanned app gets a label.
               if ( appLabel == null ) {
                  appLabel = pkgManager.getApplicationLabel( appInfo ).toString();
                  if ( appLabel == null ) {
                     Log.w( TAG, String.format( "Application %s (uid=%d) has a null label => use package name instead", packageName, appUid ) );
                     appLabel = packageName;
                  }
                  // Only cache misses are put, and the whole editor is committed once after the
                  // pseudo-apps are added.
                  editor.putString( appLabelCacheId, appLabel );
               }

               try {
                  PackageInfo packageInfo = PackageVerifier.getPackageInfoCompat( pkgManager, packageName, 0 );
                  versionName = packageInfo.versionName;
                  versionCode = packageInfo.versionCode;
               }
               catch ( NameNotFoundException ex1 ) {
                  // version info stays unknown
               }
            }

            if ( Log.isLoggable( TAG, Log.DEBUG ) ) {
               Log.d( TAG, String.format( "uid=%d appLabel=%s packageName=%s nameForUid=%s",
                                          appUid, appLabel, packageName, pkgManager.getNameForUid( appInfo.uid ) ) );
            }

            // Packages sharing a uid are merged into one descriptor
            final AppDesc existingAppDesc = appsMap.get( appUid );
            // A later package with an already seen uid only adds its label, so the first package's
            // name and version stay; packages under the system uid take the else branch and
            // replace the entry, which keeps the fixed name and label.
            if ( ( existingAppDesc != null ) && !isAndroidSystem ) {
               existingAppDesc.addLabel( appLabel );
            }
            else {
               final AppDesc desc = new AppDesc( appUid, packageName, appLabel, versionName, versionCode );
               appsMap.put( appUid, desc );
            }
         }

         // The pseudo-apps are put after the scan, so each replaces anything the scan stored under
         // the same uid, and their labels go into the same cache.
         final int mediaServerAndroidUid = MEDIA_SERVER_UID;
         appsMap.put( mediaServerAndroidUid,
                               new AppDesc( mediaServerAndroidUid, MEDIA_SERVER_PACKAGE_NAME, MEDIA_SERVER_LABELS, null, 0 ) );
         editor.putString( getAppLabelCacheKey( MEDIA_SERVER_PACKAGE_NAME ), MEDIA_SERVER_LABELS );

         // Add pseudo-apps
         final int usbTetherAppUid = USB_TETHERING_UID;
         appsMap.put( usbTetherAppUid,
                               new AppDesc( usbTetherAppUid, USB_TETHERING_PACKAGE_NAME, USB_TETHERING_LABELS, null, 0 ) );
         editor.putString( getAppLabelCacheKey( USB_TETHERING_PACKAGE_NAME ), USB_TETHERING_LABELS );

         final int btTetherAppUid = BLUETOOTH_TETHERING_UID;
         appsMap.put( btTetherAppUid,
                               new AppDesc( btTetherAppUid, BLUETOOTH_TETHERING_PACKAGE_NAME, BLUETOOTH_TETHERING_LABELS, null, 0 ) );
         editor.putString( getAppLabelCacheKey( BLUETOOTH_TETHERING_PACKAGE_NAME ), BLUETOOTH_TETHERING_LABELS );

         final int wifiTetherAppUid = WIFI_TETHERING_UID;
         appsMap.put( wifiTetherAppUid,
                               new AppDesc( wifiTetherAppUid, WIFI_TETHERING_PACKAGE_NAME, WIFI_TETHERING_LABELS, null, 0 ) );
         editor.putString( getAppLabelCacheKey( WIFI_TETHERING_PACKAGE_NAME ), WIFI_TETHERING_LABELS );

         // The commit comes before the map is published; refreshInstalledAppsList then derives the
         // list from the new map, so both are set before the constructor registers receivers.
         editor.commit();
         installedAppsMap = appsMap;
         refreshInstalledAppsList();
      }

      return installedAppsMap;
   }

   // ===============================================================================

   /**
    * A process just got installed.
    */
   private synchronized boolean onAppInstalled( int appUid, String packageName,
                                                String appLabel, boolean bReplacing, boolean externalStorage ) {
      // Uids that fail appSupportsUsageCounting are ignored and false is returned; for every other
      // uid the descriptor is stored, replacing any existing entry, and a mismatch between the
      // flags and the registry only produces a warning.
      boolean success = false;

      if ( appSupportsUsageCounting( appUid ) ) {
         boolean appAlreadyExists = isAppInstalled( appUid );

         if ( bReplacing ) {
            if ( !appAlreadyExists ) {
               Log.w( TAG, String.format( "onAppInstalled(replacing=true): app (uid=%d, packageName=%s, "
                                          + "labels=%s) not registered => created",
                                          Integer.valueOf( appUid ), packageName, appLabel ) );
            }
         }
         else {
            // A new package is being installed
            if ( appAlreadyExists ) {
               Log.w( TAG, String.format( "onAppInstalled(replacing=false): app (uid=%d, packageName=%s, "
                                          + "labels=%s) already registered (probably moved between SD card and memory)",
                                          Integer.valueOf( appUid ), packageName, appLabel ) );
            }
         }

         String versionName = null;
         int versionCode = 0;

         try {
            // Version info is read for the packageName passed in, which for a shared uid is the
            // last matching package found by getSystemInfoForAppUid.
            PackageInfo packageInfo = PackageVerifier.getPackageInfoCompat( pkgManager, packageName, 0 );

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
         }
         catch ( NameNotFoundException ex1 ) {
            // version info stays unknown
         }

         // appLabel is the CSV built by getSystemInfoForAppUid, so the AppDesc constructor splits
         // it back into separate labels.
         registerApp( new AppDesc( appUid, packageName, appLabel, versionName, versionCode ), bReplacing, externalStorage );

         success = true;
      }

      return success;
   }

   // ===============================================================================

   /**
    * A process was uninstalled or installed on SD card.
    */
   private synchronized boolean onAppUninstalled( int appUid, boolean bReplacing ) {
      // Returns whether the uid was registered before the event; when replacing, the entry is
      // kept, so the add event that follows overwrites it in place.
      final boolean appAlreadyExists = isAppInstalled( appUid );

      if ( bReplacing ) {
         if ( !appAlreadyExists ) {
            Log.w( TAG, String.format( "onAppUninstalled(replacing=true): app (uid=%d) not registered => ignore", appUid ) );
         }
      }
      else {
         // A package is being uninstalled
         if ( !appAlreadyExists ) {
            Log.w( TAG, String.format( "onAppUninstalled(replacing=false): app (uid=%d) not registered => ignore", appUid ) );
         }
         else {
            unregisterApp( appUid );
         }
      }

      return appAlreadyExists;
   }

   // ===============================================================================

   private void registerApp( AppDesc appDesc, boolean bReplacing, boolean externalStorage ) {
      // The map is updated and the list rebuilt before any listener runs, so listeners reading
      // through the getters see the new app.
      synchronized ( appMapLock ) {
         installedAppsMap.put( appDesc.uid, appDesc );
         refreshInstalledAppsList();
      }

      // Listeners are notified in list order while the listeners lock is held.
      synchronized ( listeners ) {
         boolean deadRef = false;
         for ( WeakReference<AppInstallListener> wl : listeners ) {
            final AppInstallListener l = wl.get();
            if ( l == null ) {
               deadRef = true;
            }
            else {
               // An exception from one listener is swallowed, so the remaining listeners are still
               // called.
               try {
                  l.onAppRegistered( appDesc, bReplacing, externalStorage );
               }
               catch ( Exception ex ) {
                  if ( Log.isLoggable( TAG, Log.DEBUG ) ) {
                     Log.d( TAG, "Unable to invoke listener's onAppRegistered() => ignored." );
                  }
               }
            }
         }
         // Purging happens after the loop, because removing from the list inside a for-each would
         // make its iterator throw ConcurrentModificationException.
         if ( deadRef ) {
            purgeListeners();
         }
      }
   }

   // ===============================================================================

   private void unregisterApp( int appUid ) {
      // Same order as registerApp: the uid is removed and the list rebuilt first, then listeners
      // get only the uid, since the descriptor is no longer stored.
      synchronized ( appMapLock ) {
         installedAppsMap.remove( appUid );
         refreshInstalledAppsList();
      }

      synchronized ( listeners ) {
         boolean deadRef = false;
         for ( WeakReference<AppInstallListener> wl : listeners ) {
            final AppInstallListener l = wl.get();
            if ( l == null ) {
               deadRef = true;
            }
            else {
               try {
                  l.onAppUnregistered( appUid );
               }
               catch ( Exception ex ) {
                  if ( Log.isLoggable( TAG, Log.DEBUG ) ) {
                     Log.d( TAG, "Unable to invoke listener's onAppUnregistered() => ignored." );
                  }
               }
            }
         }
         // Dead references seen during notification are dropped after the loop, for the same
         // iterator reason as in registerApp.
         if ( deadRef ) {
            purgeListeners();
         }
      }
   }

   // ===============================================================================

   public void onSettingsChanged() {
      // FIXME: update the list of "supported" (our jargon) and installed apps (labels may have changed)
   }

   // ===============================================================================

   private void refreshInstalledAppsList() {
      // SparseArray keeps its keys sorted, so the list comes out in ascending uid order, e.g.
      // -120, -110 and -105 for the tethering pseudo-apps, then 1000, 1013 and the installed apps.
      synchronized ( appMapLock ) {
         // Rebuild the list from the map
         installedAppsList = new ArrayList<AppDesc>();

         for ( int appIx=0; appIx < installedAppsMap.size(); appIx++ ) {
            installedAppsList.add( installedAppsMap.get( installedAppsMap.keyAt( appIx ) ) );
         }
      }
   }

   // ===================================================================================
   // ===================================================================================

   /**
    * To clone or not to clone, that is the question.
    *  Problem: if clone is not implemented, the list of app descriptors must NEVER change.
    */
   public static class AppDesc implements Cloneable {
      /**
       * The fields are public and mutable; registry entries are handed out by getAppDescForUid,
       * getAppDescForPackageName and getInstalledAppsList without being copied.
       */
      public int uid;

      /** Application package name. */
      public String packageName;

      /** Comma-separated application labels. */
      public String labelsAsCsv;

      /** N labels. Always contains at least 1 item. */
      public String[] labels;

      /** The version name. */
      public String versionName;

      /** The version code. */
      public int versionCode;

      /**
       * labels is derived from labelsAsCsv here and in addLabel, so code that assigns labelsAsCsv
       * directly must also reset labels; a null versionName is stored as an empty string.
       */
      public AppDesc( int uid, String packageName, String labelsAsCsv, String versionName, int versionCode ) {
         assert ( ( labelsAsCsv != null ) && ( labelsAsCsv.length() > 0 ) );

         this.uid = uid;
         this.packageName = packageName;
         this.labelsAsCsv = labelsAsCsv;
         this.labels = getLabelsFromCsv( labelsAsCsv );
         this.versionName = versionName == null ? "" : versionName;
         this.versionCode = versionCode;
      }

      /**
       * Returns a field-by-field copy; the class implements Cloneable, so super.clone does not
       * throw here.
       */
      @Override
      protected AppDesc clone() {
         AppDesc c = null;
         try {
            c = (AppDesc)super.clone();
         }
         catch ( CloneNotSupportedException ex ) {
          // This should never happen.
         }

         return c;
      }

      public void addLabel( String label ) {
         assert label != null;

         // The duplicate test is a substring check on the whole CSV, so adding "Map" to "Maps"
         // changes nothing, while adding "Street View" to "Maps" gives "Maps,Street View" and
         // rebuilds labels.
         if ( !labelsAsCsv.contains( label ) ) {
            labelsAsCsv = String.format( "%s,%s", labelsAsCsv, label );
            labels = getLabelsFromCsv( labelsAsCsv );
         }
      }

      public String getPreferredLabel() {
         // The first entry of the CSV, which for a shared uid is the first package's label.
         return labels[0];
      }

      // ==================================================================================

      public static String[] getLabelsFromCsv( String labelsAsCsv ) {
         // Example: "Maps, Street\nView" splits into {"Maps", "Street View"}, since each part has
         // its newlines turned into spaces and is then trimmed.
         String[] labels = labelsAsCsv.split( "," );
         for ( int labIx=0; labIx < labels.length; labIx++ ) {
            // Some application labels contain line breaks
            labels[labIx] = labels[labIx].replace( '\n', ' ' ).trim();
         }

         return labels;
      }
   }
}

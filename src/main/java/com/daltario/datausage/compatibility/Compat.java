/*
 * Looks up hidden or version-dependent Android methods by reflection and calls them through
 * ReflectiveDispatcher, so the app runs across many API levels. Two static initializers resolve
 * the Service foreground methods and the ConnectivityManager mobile-data and tethering methods
 * once, at class load, and store each Method, or null when it is absent. Each public helper checks
 * those fields, picks the variant that exists, and otherwise falls back to a plain API call or
 * throws G3WatchdogException through methodNotAvailable and methodInvocationFailed. The Settings
 * getInt method, TelephonyManager.getDataEnabled and the Cyanogen flag are instead resolved on
 * first use and kept in static fields.
 */
package com.daltario.datausage.compatibility;

import app.pkgcheck.ReflectiveDispatcher;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Compat {
	static private final String TAG = "3gw.Compat";
	
	/**
	 * Result of probing the mobile-data switch: a status plus an optional message for the user.
	 * The status field starts as UNDETERMINED, but both constructors overwrite it.
	 */
	static public class DisableMobileDataMethodsAvailability {
		/**
		 * getDisableMobileDataMethodsAvailability sets only OK, NOK_NOT_AVAILABLE,
		 * NOK_NEED_WRITE_SECURE_SETTINGS and NOK_OTHER.
		 */
		public static enum Status {
			UNDETERMINED,
			OK,
			NOK_NOT_AVAILABLE,
			NOK_NEED_WRITE_SECURE_SETTINGS,
			NOK_NOT_ROOTED,
			NOK_ROOT_NOT_GRANTED,
			NOK_DISABLER_NOT_INSTALLED,
			NOK_OTHER
		};
		
		public Status status = Status.UNDETERMINED;
		public String errorMsg = null;
		public DisableMobileDataMethodsAvailability(Status status, String errorMsg) {
			this.status = status;
			this.errorMsg = errorMsg;
		}
		public DisableMobileDataMethodsAvailability(Status status) {
			this(status, null);
		}
	}
	
	/** The API level of the device (android.os.Build.VERSION.SDK_INT). */
	static private final int apiLevel = Build.VERSION.SDK_INT;
	
	/**
	 * Each field holds the reflected Method, or null when the lookup failed; callers test for null
	 * to choose a fallback or to throw.
	 */
	static private Method mStartForeground;
	static private Method mStopForeground;
	static private Method mSetForeground;
	static private Method mGetTetheredIfaces;
	static private Method mSetMobileDataEnabledCM11;
	static private Method mSetMobileDataEnabled;
	static private Method mGetMobileDataEnabled;
	static {
		//Service.startForeground(int id, Notification notification)
		//Service.stopForeground(boolean removeNotification)
		//Service.setForeground(boolean) is looked up as a fallback
		Class<?> cService = null;
		// If either lookup throws, both fields are set to null, so startForeground and
		// stopForeground are only ever used as a pair.
		try {
			cService = Class.forName("android.app.Service");
			mStartForeground = cService.getMethod("startForeground",
						new Class[] { int.class, Notification.class });
			mStopForeground = cService.getMethod("stopForeground",
						new Class[] { boolean.class });
		} catch (Exception e) {
			mStopForeground = mStartForeground = null;
		}
		mSetForeground = null;
		// setForeground is looked up whenever the Service class loaded, even if the pair was
		// found; it is only called when the pair is null.
		if (cService != null) {
			try {
				mSetForeground = cService.getMethod("setForeground", new Class[] { boolean.class });
			} catch (Exception e) { }
		}
	}

	static {
		//ConnectivityManager.getMobileDataEnabled(), setMobileDataEnabled() and getTetheredIfaces(),
		//looked up by reflection
		Class<?> cmClass = null;
		// All four fields start as null, so a missing ConnectivityManager class or an API level
		// below Gingerbread leaves every mobile-data feature reported as unavailable.
		mGetTetheredIfaces = null;
		mSetMobileDataEnabledCM11 = null;
		mSetMobileDataEnabled = null;
		mGetMobileDataEnabled = null;
		
		try {
			cmClass	= Class.forName("android.net.ConnectivityManager"); 
		} catch (Exception e) {
			Log.e(TAG, String.format("Error %s: %s", e.getClass().getName(), e));
		}
		
		if (cmClass != null) {
			// The mobile-data getter and setters are searched only from Gingerbread on, while
			// getTetheredIfaces is searched on every level.
			if (apiLevel >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				mGetMobileDataEnabled = getMethod(cmClass, "getMobileDataEnabled");
				// fallback prototype: "setMobileDataEnabled(String packageName, boolean)"
				mSetMobileDataEnabled = getMethod(cmClass, "setMobileDataEnabled", boolean.class);
				// The two-argument variant, which takes the package name, is searched only when
				// the one-argument setter is missing, so at most one of the two setter fields is
				// non-null.
				if (mSetMobileDataEnabled == null)
					mSetMobileDataEnabledCM11 = getMethod(cmClass, "setMobileDataEnabled", String.class, boolean.class);
			}
			mGetTetheredIfaces = getMethod(cmClass, "getTetheredIfaces");
		}
	}
	
	static private Method settingsClassGetIntMethod = null;
	static private Method getDataEnabledMethod = null;
	
	static private Boolean mOnCyanogen = null; 
	
	/**
	 * Sets the tab divider drawable, and from API 11 also sets the show-dividers mode. If any step
	 * throws, the rest is skipped and the error is dropped, so a missing setDividerDrawable also
	 * prevents setShowDividers from being called.
	 */
	public static void setTabWidgetDividerDrawable(TabWidget tabWidget, int resid) {
		try {
			Class<?> clz = Class.forName("android.widget.TabWidget");
			Method setDividerDrawableMethod = clz.getMethod("setDividerDrawable", new Class[] { int.class });
			ReflectiveDispatcher.invokeReflective(setDividerDrawableMethod, tabWidget, new Object[] { resid });
			if (Build.VERSION.SDK_INT >= 11) {
				Method setShowDividersMethod = clz.getMethod("setShowDividers", new Class[] { int.class });
				ReflectiveDispatcher.invokeReflective(setShowDividersMethod, tabWidget, new Object[] { 2 });
				// 2 = LinearLayout.SHOW_DIVIDER_MIDDLE
			}

		} catch (Exception e) {
			// Ignore the error, it just means we have a handicapped UI.
		}
	}
	/* ********************
	 *   Tab management
	 * ********************/
	
	public static void setTabSpecIndicator(TabHost.TabSpec tabSpec, View indicator, String label) {
		// Tries the View-based setIndicator by reflection; on any failure it falls back to a
		// text-only indicator showing the label.
		Class<?> clz;
		try {
			clz = Class.forName("android.widget.TabHost$TabSpec");
			Method setIndicatorMethod = clz.getMethod("setIndicator", new Class[] { View.class });
			ReflectiveDispatcher.invokeReflective(setIndicatorMethod, tabSpec, new Object[]{ indicator });
		} catch (Exception e) {
			tabSpec.setIndicator(label);
		}
	}

	
	/* ********************
	 *      Alarms
	 * ********************/

	@SuppressLint("NewApi")
	public static void setExactAlarmAndAllowWhileIdle(
			AlarmManager alarmManager, int alarmType, long triggerAtTime, PendingIntent pendingIntent) {
		// Chooses the strongest alarm available. From API 23 it tries setExactAndAllowWhileIdle
		// and returns at once on success. A failure there is logged and falls through to setExact,
		// since API 23 also satisfies the KitKat check. For example, API 21 uses setExact and API
		// 16 uses set.
		if (apiLevel >= android.os.Build.VERSION_CODES.M) {
			try {
				Class<?> cAlarmManager = Class.forName("android.app.AlarmManager");
				Method setExactAndAllowWhileIdle = cAlarmManager.getMethod("setExactAndAllowWhileIdle",
							new Class[] { int.class, long.class, PendingIntent.class });
				ReflectiveDispatcher.invokeReflective(setExactAndAllowWhileIdle, alarmManager,
						new Object[] { alarmType, triggerAtTime, pendingIntent });
				return;
			} catch(Exception e) {
				if (Log.isLoggable(TAG, android.util.Log.WARN))
					Log.w(TAG, String.format("setExactAndAllowWhileIdle error: %s", e));
				// continue anyway...
			}
		}
		if (apiLevel >= android.os.Build.VERSION_CODES.KITKAT) {
			// From API level 19, use setExact() to get an exact alarm
			alarmManager.setExact(alarmType, triggerAtTime, pendingIntent);
		} else {
			alarmManager.set(alarmType, triggerAtTime, pendingIntent);
		}
	}
	
	/* ********************
	 *     Foreground
	 * ********************/

	/** Puts a service in foreground. Tries to use {@link Service#startForeground(int, Notification)}, 
	 *  else plays with Service#setForeground(boolean) and shows the notification. */
	public static void startForeground(Context context, Service service, int notificationId, Notification notification) {
		// Prefers startForeground(id, notification). Otherwise it calls setForeground(true) and
		// posts the notification itself through NotificationManager. If neither method was found,
		// nothing happens and no error is raised. Any exception is wrapped in G3WatchdogException.
		try {
			if (mStartForeground != null) {
				ReflectiveDispatcher.invokeReflective(mStartForeground, service, new Object[] {
					Integer.valueOf(notificationId), notification });
			}
			else if (mSetForeground != null) {
				ReflectiveDispatcher.invokeReflective(mSetForeground, service, new Object[] { true });
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(notificationId, notification);
			}
		}
		catch (Exception e) {
			throw new G3WatchdogException(TAG, "Invocation of method startForeground failed: %s", e);
		}
	}

	/**
	 * Undoes startForeground by the same path: stopForeground(true) also removes the notification,
	 * while the fallback cancels the notification before calling setForeground(false).
	 */
	public static void stopForeground(Context context, Service service, int notificationId) {
		try {
			if (mStopForeground != null) {
				ReflectiveDispatcher.invokeReflective(mStopForeground, service, new Object[] { true });
			}
			else if (mSetForeground != null) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
				ReflectiveDispatcher.invokeReflective(mSetForeground, service, new Object[] { false });
			}
		} catch (Exception e) {
			throw new G3WatchdogException(TAG, "Invocation of method stopForeground failed: %s", e);
		}
	}
	
	/* ********************
	 *      Helpers
	 * ********************/

	/** Returns the {@link Method} object corresponding to the specified signature,
	 *  or {@code null}. This method is like {@link Class#getMethod(String, Class...)},
	 *  except that {@code null} is returned instead of throwing an exception.
	 * @param clz the Class
	 * @param methodName the simple name of the method
	 * @param argTypes the method argument list
	 * @return the method, or null
	 */

	private static Method getMethod(Class<?> clz, String methodName,
			Class<?> ... argTypes) {
		
		// Only NoSuchMethodException is turned into null; it is logged only when INFO logging is
		// enabled for the tag. Other exceptions from getMethod propagate to the caller.
		Method m;
		try {
			m = clz.getMethod(methodName, argTypes);
		}
		catch (NoSuchMethodException e) {
			m = null;
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, String.format("Can't get method %s.%s(%s): %s", 
					clz.getSimpleName(), methodName, Util.objArrayToString(argTypes), e));
			}
		}
		return m;
	}
	
	/** 
	 * Test if <code>setMobileDataEnabled()</code> method is available and if it works (if a permission is required, etc.)
	 */
	public static DisableMobileDataMethodsAvailability getDisableMobileDataMethodsAvailability(Context context) {
		DisableMobileDataMethodsAvailability.Status status;
		String errorMsg = null;
		
		// The switch counts as available only when the getter and at least one setter variant were
		// both found.
		if (mGetMobileDataEnabled == null ||
			(mSetMobileDataEnabled == null && mSetMobileDataEnabledCM11 == null)) {
			status = DisableMobileDataMethodsAvailability.Status.NOK_NOT_AVAILABLE;
			errorMsg = "Function not available on your device or Android version";
		}
		else {
			ConnectivityManager cm = getConnectivityManager(context);
			try {
				// Reads the current mobile-data state and writes the same value back, so success
				// proves the setter works without changing the user's setting. Any Throwable,
				// including errors from the reflective call, lands in the catch below.
				boolean mobileEnabled = (boolean) ReflectiveDispatcher.invokeReflective(mGetMobileDataEnabled, cm, new Object[] {});
				if(mSetMobileDataEnabled != null) {
					ReflectiveDispatcher.invokeReflective(mSetMobileDataEnabled, cm, new Object[] { mobileEnabled });
				}
				else {
					ReflectiveDispatcher.invokeReflective(mSetMobileDataEnabledCM11, cm, new Object[] { context.getPackageName(), mobileEnabled });
				}
				status = DisableMobileDataMethodsAvailability.Status.OK;
			} catch (Throwable e) {
				// Unwraps the reflective wrapper so the checks below see the exception thrown by
				// ConnectivityManager itself.
				if (e instanceof InvocationTargetException)
					e = ((InvocationTargetException) e).getTargetException();

				// A SecurityException whose message names WRITE_SECURE_SETTINGS is reported
				// separately, so the user can be told which permission is missing; every other
				// failure becomes NOK_OTHER with the raw message.
				if (e instanceof SecurityException && e.getMessage().contains("requires android.permission.WRITE_SECURE_SETTINGS")) {
					status = DisableMobileDataMethodsAvailability.Status.NOK_NEED_WRITE_SECURE_SETTINGS;
					errorMsg = "requires android.permission.WRITE_SECURE_SETTINGS";
				} else {
					status = DisableMobileDataMethodsAvailability.Status.NOK_OTHER;
					errorMsg = e.getMessage();
				}
			}
		}
		return new DisableMobileDataMethodsAvailability(status, errorMsg);
	}
	
	/** Test if Mobile Data disabling methods are available and if they work (if a permission is required, etc.) */
	public static boolean areDisableMobileDataMethodsAvailable(Context context) {
		DisableMobileDataMethodsAvailability.Status status = getDisableMobileDataMethodsAvailability(context).status;
		return status == DisableMobileDataMethodsAvailability.Status.OK;
	}
	
	/**
	 * A missing getter or a failed call both end in G3WatchdogException, so callers only ever get
	 * a real value back.
	 */
	public static boolean getMobileDataEnabled(Context context) {
		try {
			if (mGetMobileDataEnabled != null) {
				return (boolean) ReflectiveDispatcher.invokeReflective(mGetMobileDataEnabled, getConnectivityManager(context), new Object[] { });
			}
			else
				methodNotAvailable("getMobileDataEnabled");
		} catch (Exception e) {
			methodInvocationFailed("getMobileDataEnabled", e);
		}
		return false; // never reached
	}
	
	/**
	 * Uses the one-argument setter first; the two-argument variant also receives this app's
	 * package name.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = getConnectivityManager(context);
			if(mSetMobileDataEnabled != null) {
				ReflectiveDispatcher.invokeReflective(mSetMobileDataEnabled, cm, new Object[] { enabled });
			} 
			else if (mSetMobileDataEnabledCM11 != null) {
				ReflectiveDispatcher.invokeReflective(mSetMobileDataEnabledCM11, cm, new Object[] { context.getPackageName(), enabled });
			}
			else
				methodNotAvailable("setMobileDataEnabled");
		} catch (Exception e) {
			methodInvocationFailed("setMobileDataEnabled", e);
		}
	}
	
	/** Tells if ConnectivityManager.getTetheredIfaces() is available */
	public static boolean isGetThetheredIFacesMethodAvailable() {
		// Reflects only the lookup done at class load; it does not test whether the call would
		// succeed.
		boolean avail;
		avail = mGetTetheredIfaces != null;
		return avail;
	}
	
	/** Relative to ConnectivityManager.getTetheredIfaces()
	 * @param context the context that can be used to get the connectivity manager service
	 * @return the tethered interfaces name */
	public static String[] getTetheredIfaces(Context context) {
		// Returns the interface names reported by ConnectivityManager; a missing method or a
		// failed invocation throws G3WatchdogException instead of returning.
		String[] tetheredIfaces = null;
		try {
			if (mGetTetheredIfaces != null) {
				tetheredIfaces = (String[]) ReflectiveDispatcher.invokeReflective(mGetTetheredIfaces,
						getConnectivityManager(context), new Object[] { });
			} else {
				methodNotAvailable("getTetheredIfaces");
			}
		}
		catch (Exception e) {
			methodInvocationFailed("getTetheredIfaces", e);
		}
		
		return tetheredIfaces;
	}
	
	/** @return 'true' or 'false' if state got fine, or null if unknown or could not get state'*/
	public static Boolean getMobileDataEnabledSettingState(Context context) {
		// Returns null on failure rather than throwing. Below API 21 it reads the "mobile_data"
		// integer through the static getInt, from Settings.Secure below Jelly Bean MR1 and from
		// Settings.Global otherwise. From API 21 it uses TelephonyManager. Each reflected method
		// is cached only once its lookup succeeds.
		Boolean mobileEnabled = null;
		if (Constants.androidSdkLevel < 21) {
			try {
				if (settingsClassGetIntMethod == null) {
					Class<?> settingsClass;
					if (Constants.androidSdkLevel < Build.VERSION_CODES.JELLY_BEAN_MR1)
						settingsClass = Class.forName("android.provider.Settings$Secure");
					else
						settingsClass = Class.forName("android.provider.Settings$Global");
					settingsClassGetIntMethod = settingsClass.getMethod("getInt", new Class[] { ContentResolver.class, String.class });
				}
				// getInt is static, so the receiver passed to the invocation is null.
				int result = (Integer)ReflectiveDispatcher.invokeReflective(settingsClassGetIntMethod,
						null, new Object[] { context.getContentResolver(), "mobile_data" });
				// Only 1 means enabled: a stored 0, or any other value, gives false.
				mobileEnabled = result==1;
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using the ContentResolver: %s", e));
			}
		} else {
			// From API level 21, use TelephonyManager.getDataEnabled() instead of the settings
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				if (getDataEnabledMethod == null) { 
					getDataEnabledMethod = Class.forName("android.telephony.TelephonyManager").getMethod("getDataEnabled");
				}
				mobileEnabled = (Boolean)ReflectiveDispatcher.invokeReflective(getDataEnabledMethod, telephonyManager, new Object[] { });
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using TelephonyManager: %s", e));
			}
		}
		return mobileEnabled;
	}
		
	/** Indicates if the phone runs Cyanogen. Cached value after first call.
	 * @param context a context */
	public static boolean isCyanogen(Context context) {
		// Any of the three checks is enough: the os.version property, the build host, or the
		// system feature. The result is cached after the first call, so the context is used only
		// once.
		if (mOnCyanogen == null) {
			mOnCyanogen = System.getProperty("os.version").contains("cyanogenmod") ||
						  Build.HOST.contains("cyanogenmod") ||
						  context.getPackageManager().hasSystemFeature("com.cyanogenmod.android");
		}
		return mOnCyanogen;
	}
	
	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Always throws; callers rely on this, and code placed after the call is never reached.
	 */
	public static void methodNotAvailable(String methodName) {
		throw new G3WatchdogException(TAG, "%s method is not available in this version of Android", methodName);
	}
	
	/**
	 * Unwraps InvocationTargetException so the message reports the underlying cause, then always
	 * throws.
	 */
	public static void methodInvocationFailed(String methodName, Throwable e) {
		if (e instanceof InvocationTargetException)
			e = ((InvocationTargetException) e).getTargetException();
		throw new G3WatchdogException(TAG, "Dynamic invocation of method %s failed: %s", methodName, e);
	}
}

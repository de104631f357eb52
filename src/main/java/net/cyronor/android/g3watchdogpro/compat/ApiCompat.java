package net.cyronor.android.g3watchdogpro.compat;

import app.pkgcheck.ReflectiveDispatcher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Access through reflection to Android APIs that are hidden or not available on every Android version.
 */
public final class ApiCompat {

	private static final String TAG = "3gwp.Compat";

	private static final int sdkVersion = Build.VERSION.SDK_INT;
	private static Method startForegroundMethod;
	private static Method stopForegroundMethod;
	private static Method setForegroundMethod;
	private static Method getTetheredIfacesMethod;
	private static Method setMobileDataStringMethod, setMobileDataMethod;
	private static Method getMobileDataMethod;
	private static Method getSettingsIntMethod, getDataEnabledMethod;
	private static Boolean cyanogenMod;
	private static Method killBackgroundProcessesMethod;
		
	static {
		Class<?> clazz = null;
		try {
			clazz = Class.forName("android.app.Service");
			startForegroundMethod = clazz.getMethod("startForeground", new Class[] { Integer.TYPE, Notification.class });
			stopForegroundMethod = clazz.getMethod("stopForeground", new Class[] { Boolean.TYPE });
		} catch (Exception e) {
			stopForegroundMethod = null; // so they aren't used in the code at all
			startForegroundMethod = null;
		}
		setForegroundMethod = null;
		 
		if (clazz != null) {
			try {
				// setForeground is only a fallback for when startForeground is missing. It is
				// looked up only if the Service class was found.
				setForegroundMethod = clazz.getMethod("setForeground", new Class[] {Boolean.TYPE});
			} catch (Exception e) { 
				// not available
			}
		}

		getTetheredIfacesMethod = setMobileDataStringMethod = setMobileDataMethod = getMobileDataMethod = null;
		Class<?> manager;
		try { 
			manager = Class.forName("android.net.ConnectivityManager");
		} catch (Exception e) {
			Log.e(TAG, String.format("Error %s: %s",  e.getClass().getName(), e));
			manager = null;
		}
		if (manager != null) {
			// Below API 9 the mobile-data methods stay null, so those features report themselves
			// unavailable.
			if (sdkVersion >= 9) {
				getMobileDataMethod = getMethodOrNull(manager, "getMobileDataEnabled", new Class[] {});
				
				// Hidden API setMobileDataEnabled(boolean), or setMobileDataEnabled(String, boolean) on some devices
				setMobileDataMethod = getMethodOrNull(manager, "setMobileDataEnabled", new Class[] { Boolean.TYPE });
				// At most one of the two setter variants is non-null: the String variant is looked
				// up only when the boolean one is absent.
				if (setMobileDataMethod == null) {
					setMobileDataStringMethod = getMethodOrNull(manager, "setMobileDataEnabled",
							new Class[] { String.class, Boolean.TYPE });
				}
			}
			
			getTetheredIfacesMethod = getMethodOrNull(manager, "getTetheredIfaces", new Class[] {});
		}

		// These are resolved or computed lazily, on first use in getMobileDataState and
		// isCyanogenMod, then cached.
		getSettingsIntMethod = getDataEnabledMethod = null;
		cyanogenMod = null;

		try {
			killBackgroundProcessesMethod = Class.forName("android.app.ActivityManager").getMethod(
					"killBackgroundProcesses",
					new Class[] { String.class });
		} catch (Exception e) {
			killBackgroundProcessesMethod = null;
		}
	}

	@SuppressLint("NewApi")
	public static void setExactAlarm(AlarmManager alarmMgr, long scheduledTime, PendingIntent pi) {
		// On API 23+ the alarm fires even in idle mode. If reflection fails, a warning is logged
		// and execution falls through to setExact.
		if (sdkVersion >= 23) {
			try {
				Method alarmType = Class.forName("android.app.AlarmManager").getMethod(
					      "setExactAndAllowWhileIdle", new Class[] {int.class, long.class, PendingIntent.class});
				ReflectiveDispatcher.invokeReflective(alarmType, alarmMgr, new Object[] { AlarmManager.RTC_WAKEUP, scheduledTime, pi });
				return;
			} catch (Exception e) {  // ignore if not available
				if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("setExactAndAllowWhileIdle error: %s", e));
			}
		}
		if (sdkVersion >= 19) {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pi);
		}
		else {
			alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduledTime, pi);
		}
	}

	public static void startForeground(Context ctx, Service svc, Notification notification) {
		try {
			if (startForegroundMethod != null) {
				// Notification id 1 must match the id cancelled in stopForeground.
				Object[] startForegroundArgs = new Object[] { Integer.valueOf(1), notification };
				ReflectiveDispatcher.invokeReflective(startForegroundMethod, svc, startForegroundArgs);
			} else if (setForegroundMethod != null) {
				ReflectiveDispatcher.invokeReflective(setForegroundMethod, svc, new Object[] { Boolean.TRUE });
				// In the setForeground path the notification is not tied to the service, so it is
				// posted here.
				NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(1, notification);
			}
		} catch (Exception e) {
			// When neither method exists, nothing happens and no error is raised.
			throw new LoggedException(TAG, "Invocation of method startForeground failed: %s", e);
		}
	}

	public static void stopForeground(Context ctx, Service svc) {
		try {
			if (stopForegroundMethod != null) {
				ReflectiveDispatcher.invokeReflective(stopForegroundMethod, svc, new Object[] { Boolean.TRUE });
			} else if (setForegroundMethod != null) {
				// When nobody cancels the notificaton, we have to do it ourselves
				NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification posted with id 1 in startForeground.
				nm.cancel(1);
				ReflectiveDispatcher.invokeReflective(setForegroundMethod, svc, new Object[] { Boolean.FALSE });
			}
		} catch (Exception e) {
			throw new LoggedException(TAG, "Invocation of method stopForeground failed: %s", e);
		}
	}
	
	/** Get the Method instance or, if it doesn't exist, null. The NoSuchMethodException is replaced
	 * by a logging at level info in logcat.
	 * @param cl the base class
	 * @param name method name
	 * @param paramTypes array of method's parameter types 
	 * @return the Method instance or null if this method is unavailable on the target device
	 */
	private static Method getMethodOrNull(Class<?> cl, String name, Class<?>... paramTypes) {
		// Only NoSuchMethodException is absorbed. Any other exception from getMethod reaches the
		// caller.
		Method m = null;
		try {
			m = cl.getMethod(name, paramTypes);
		} catch (NoSuchMethodException ex) {
			if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, String.format("Can't get method %s.%s(%s): %s",
				cl.getSimpleName(),
				name,
				Util2.arrayToString(paramTypes),
				ex));
		}
		return m;
	} 

	/**
	 * Check if the application may change the mobile data setting, by getting the current
	 * state and setting it again.
	 * 
	 * @param context the context
	 * @return the result with a status code and an optional message
	 */
	public static Result checkMobileDataAccess(Context context) {
		int resultCode;
		String msg = null;
		// Requires the getter and at least one setter variant.
		if (getMobileDataMethod == null || (setMobileDataMethod == null && setMobileDataStringMethod == null)) {
			resultCode = Result.ResultCode.NOT_AVAILABLE;
			msg = "Function not available on your device or Android version";
		} else {
			ConnectivityManager cm = getConnectivityManager(context);
			try {
				boolean b = (Boolean) ReflectiveDispatcher.invokeReflective(getMobileDataMethod, cm, new Object[0]);
				// Set the current state again to find out whether the call is permitted
				if (setMobileDataMethod != null) {
					// Writing back the value just read tests the permission without changing the
					// mobile data state.
					ReflectiveDispatcher.invokeReflective(setMobileDataMethod, cm, new Object[] { b });
				} else {
					ReflectiveDispatcher.invokeReflective(setMobileDataStringMethod, cm,
							new Object[] { context.getPackageName(), b });
				}
				
				// No exception
				resultCode = Result.ResultCode.ERROR_GENERIC;
			} catch (Throwable t) {
				// Unwraps so the exception thrown by the target method itself is examined.
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				// A permission denial is recognised from the text of the SecurityException
				// message.
				if (t instanceof SecurityException &&
						t.getMessage().contains("requires android.permission.WRITE_SECURE_SETTINGS")) {
					resultCode = Result.ResultCode.PERMISSION_DENIED;
					msg = "requires android.permission.WRITE_SECURE_SETTINGS";
				} else {
					resultCode = Result.ResultCode.ERROR_EXCEPTION;
					msg = t.getMessage();
				}
			}
		}
		return new Result(resultCode, msg);
	}

	/**
	 * Get the state of mobile data connectivity (not global Mobile network
	 * state, see getMobileDataState(Context)).
	 * 
	 * @param context the context
	 * @return true = enabled, false = disabled
	 * @throws LoggedException
	 *             if the method is unavailable or its invocation failed
	 */
	public static boolean isMobileDataEnabled(Context context) {
		try {
			if (getMobileDataMethod != null) {
				ConnectivityManager manager = getConnectivityManager(context);
				return ((Boolean) ReflectiveDispatcher.invokeReflective(getMobileDataMethod, manager, new Object[0])).booleanValue();
			} else {
				throwUnavailable("getMobileDataEnabled");
				return false; // unreachable
			}
		} catch (Exception e) {
			throwInvocationError("getMobileDataEnabled", e);
			return false; // unreachable
		}
	}

	/**
	 * Set the state of data connectivity (not global Mobile network state, see
	 * getMobileDataState(Context)).
	 * 
	 * @param context the context
	 * @param enabled
	 *            true to enable, false to disable
	 * @throws LoggedException
	 *             if the method is unavailable or its invocation failed
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try { 
			ConnectivityManager manager = getConnectivityManager(context);
			if (setMobileDataMethod != null) {
				ReflectiveDispatcher.invokeReflective(setMobileDataMethod, manager, new Object[] { enabled });
			} else if (setMobileDataStringMethod != null) {
				ReflectiveDispatcher.invokeReflective(setMobileDataStringMethod, manager,
						new Object[] { context.getPackageName(), enabled });
			} else {
				throwUnavailable("setMobileDataEnabled");
			}
		} catch (Exception e) {
			throwInvocationError("setMobileDataEnabled", e);
		}
	}

	/**
	 * @return true if the interfaces configured for tethering can be queried
	 */
	public static boolean isTetheringSupported() {
		return getTetheredIfacesMethod != null;
	}

	/**
	 * Gets an array of String indicating all of the interfaces that
	 * are configured for tethering.
	 * 
	 * @param context the context
	 * @return an array of String indicating all of the configured tethering
	 *         interfaces
	 */
	public static String[] getTetheredInterfaces(Context context) {
		try {
			if (getTetheredIfacesMethod != null) {
				ConnectivityManager manager = getConnectivityManager(context);
				return (String[]) ReflectiveDispatcher.invokeReflective(getTetheredIfacesMethod, manager, new Object[0]);
			} else {
				throwUnavailable("getTetheredIfaces");
				return null; // unreachable
			}
		} catch (Exception e) {
			throwInvocationError("getTetheredIfaces", e);
			return null; // unreachable
		}
	}

	/**
	 * Try to get the mobile data network state, from the "mobile_data" setting
	 * before API 21, else from TelephonyManager.getDataEnabled().
	 * 
	 * @param context the context
	 * @return null if not found, true for enabled and false for disabled
	 */
	public static Boolean getMobileDataState(Context context) {
		// Uses AppConstants.sdkVersion rather than the class's own sdkVersion to pick the lookup.
		int curapi = AppConstants.sdkVersion;
		if (curapi < 21) {
			try {
				// Resolved once and cached. The settings class is chosen by API level on that
				// first call.
				if (getSettingsIntMethod == null) {
					Class<?> secureClass = null;
					// Settings.Secure before Android 4.2 (API 17), Settings.Global since
					if (curapi < 17) {
						secureClass = Class.forName("android.provider.Settings$Secure");
					}
					else {
						secureClass = Class.forName("android.provider.Settings$Global");
					}

					getSettingsIntMethod = secureClass.getMethod("getInt", new Class[] {
							ContentResolver.class, String.class });
				}

				// getInt is static, hence the null receiver. Only the value 1 counts as enabled. A
				// missing setting throws and ends up as null.
				return ((Integer) ReflectiveDispatcher.invokeReflective(getSettingsIntMethod, (Object) null,
						new Object[] { context.getContentResolver(), "mobile_data" })).intValue() == 1;
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using the ContentResolver: %s", e));
				return null;
			}

		} else {
			TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				if (getDataEnabledMethod == null) {
					Class<?> tmClass = Class.forName("android.telephony.TelephonyManager");
					getDataEnabledMethod = tmClass.getMethod("getDataEnabled");
				}
				// Any failure returns null, so callers must treat null as "state unknown".
				return (Boolean)ReflectiveDispatcher.invokeReflective(getDataEnabledMethod, t, new Object[0]);
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't get mobile network state using TelephonyManager: %s", e));
				return null; // unknown
			}
		}
	}


	/**
	 * Computed once and cached. Any one of the three checks marks the device as CyanogenMod.
	 */
	public static boolean isCyanogenMod(Context ctx) {
		if (cyanogenMod == null) {
		  cyanogenMod = System.getProperty("os.version").contains("cyanogenmod") ||
		    android.os.Build.HOST.contains("cyanogenmod") ||
		    ctx.getPackageManager().hasSystemFeature("com.cyanogenmod.android");
		}
		return cyanogenMod;
	}


	public static boolean isKillBackgroundProcessesAvailable() {
		return killBackgroundProcessesMethod != null;
	}

	public static void killBackgroundProcesses(ActivityManager am, String packageName) {
		// Does nothing when the method is unavailable. Check isKillBackgroundProcessesAvailable
		// first.
		if (killBackgroundProcessesMethod != null) {
			try {
				ReflectiveDispatcher.invokeReflective(killBackgroundProcessesMethod, am, new Object[] { packageName });
			} catch (Exception e) {
				throwInvocationError("killBackgroundProcesses", e);
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	// |                                 UTILITY                                  |
	// ----------------------------------------------------------------------------

	/**
	 * Get the system's connectivity manager.
	 * 
	 * @param ctx
	 *            the current ctx
	 * @return the ConnectivityManager
	 */
	private static ConnectivityManager getConnectivityManager(Context ctx) {
		return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void throwUnavailable(String name) {
		throw new LoggedException(TAG, "%s method is not available in this version of Android", name);
	}

	/**
	 * Throw a LoggedException for a failed invocation, with the target exception
	 * if it was wrapped in an InvocationTargetException.
	 */
	private static void throwInvocationError(String name, Throwable ex_) {
		// Always throws. Callers' return statements after calling this only satisfy the compiler.
		Throwable ex = ex_;

		if (ex instanceof InvocationTargetException) {
			ex = ((InvocationTargetException) ex).getTargetException();
		}

		throw new LoggedException(TAG, "Dynamic invocation of method %s failed: %s", name, ex);
	}

	
	// ---------------------------------------------------------------------------
	// | Result: status code and optional message
	// ---------------------------------------------------------------------------

	public static final class Result {
		
		public static final class ResultCode {
			
			protected ResultCode() {
			}
	    	
			public static final int OK = 1, NOT_AVAILABLE = 3;
			public static final int ERROR_GENERIC = 2;
			public static final int PERMISSION_DENIED = 4;
			public static final int CODE_5 = 5;
			public static final int CODE_6 = 6;
			public static final int CODE_7 = 7;
			public static final int ERROR_EXCEPTION = 8;  

			/**
			 * Codes are listed in numeric order, 1 to 8.
			 */
			private static final int[] CODES = new int[] {
				OK,
		    	ERROR_GENERIC, 
		    	NOT_AVAILABLE,
		    	PERMISSION_DENIED,
		    	CODE_5,
		    	CODE_6,
		    	CODE_7,
		    	ERROR_EXCEPTION
		    };
		} // inner class ResultCode
 
		/**
		 * @param code
		 *            status code
		 * @param message
		 *            optional message (null if no message)
		 */
		public Result(int code, String message) {
			// message is null when there is no message.
			this.code = code;
			this.message = message;
		}

		public Result(int code) {
			this(code, null);
		}

		// Fields
		public int code;
		public String message;
	}
}

package net.cyronor.android.g3watchdogpro.compat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Provides indirect access to different APIs, depending on the version of Android.
 */
public final class PlatformCompat {

	/** Dynamic method Service#startForeground(int, Notification) */
	private static Method startForegroundMethod;

	/** Dynamic method Service#stopForeground(boolean) */
	private static Method stopForegroundMethod;

	/** Dynamic method Service#setForeground(boolean) */
	private static Method setForegroundMethod;

	/** Dynamic method ConnectivityManager#getTetheredIfaces() */
	private static Method getTetheredIfacesMethod;

	/**
	 * Dynamic method ConnectivityManager#setMobileDataEnabled(String, boolean). Depending on version, this
	 * method takes an additional first argument, the package name of the caller.
	 */
	private static Method setMobileDataWithPackageMethod;

	/** Dynamic method ConnectivityManager#setMobileDataEnabled(boolean) */
	private static Method setMobileDataMethod;

	/** Dynamic method ConnectivityManager#getMobileDataEnabled() */
	private static Method getMobileDataMethod;

	/** Dynamic method ActivityManager#killBackgroundProcesses(String) */
	private static Method killBackgroundProcessesMethod;

	static {
		// Here we search for existence of dynamic methods that exist only
		// on some Android versions.

		// Service dynamic methods
		Class<?> serviceClass = null;
		// Both methods are looked up together. If either is missing, both stay null, so they are
		// only ever used as a pair.
		try {
			// startForeground(int, Notification)
			serviceClass = Class.forName("android.app.Service");
			startForegroundMethod = serviceClass.getMethod("startForeground", int.class, Notification.class);
			// stopForeground(boolean)
			stopForegroundMethod = serviceClass.getMethod("stopForeground", boolean.class);
		} catch (Exception e) {
			stopForegroundMethod = startForegroundMethod = null;
		}

		// setForeground(boolean)
		setForegroundMethod = null;
		// setForeground is the fallback used only when startForeground/stopForeground are absent.
		if (serviceClass != null) {
			try {
				setForegroundMethod = serviceClass.getMethod("setForeground", boolean.class);
			} catch (Exception ignored) {
			}
		}

		// ConnectivityManager dynamic methods
		getTetheredIfacesMethod = null;
		setMobileDataWithPackageMethod = null;
		setMobileDataMethod = null;
		getMobileDataMethod = null;
		Class<?> connectivityClass = null;
		try {
			connectivityClass = Class.forName("android.net.ConnectivityManager");
		} catch (Exception e) {
			Log.e("3gwp.Compat", String.format("Error %s: %s", e.getClass().getName(), e));
		}
		if (connectivityClass != null) {
			// The mobile data methods are only looked up on SDK 9 or later. Earlier versions
			// report them as unavailable.
			if (getSdkVersion() >= 9) {
				// getMobileDataEnabled()
				getMobileDataMethod = lookupMethod(connectivityClass, "getMobileDataEnabled");
				// One of the setMobileDataEnabled() variants
				setMobileDataMethod = lookupMethod(connectivityClass, "setMobileDataEnabled", boolean.class);
				// The single-argument setter is preferred. The package-name variant is looked up
				// only when it is missing, so at most one setter is non-null.
				if (setMobileDataMethod == null) {
					setMobileDataWithPackageMethod = lookupMethod(connectivityClass, "setMobileDataEnabled",
							String.class, boolean.class);
				}
			}
			// getTetheredIfaces()
			getTetheredIfacesMethod = lookupMethod(connectivityClass, "getTetheredIfaces");
		}

		// ActivityManager disposal of other application process
		try {
			Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
			killBackgroundProcessesMethod = activityManagerClass.getMethod("killBackgroundProcesses", String.class);
		} catch (Exception e) {
			killBackgroundProcessesMethod = null;
		}

	}

	/**
	 * @return current Android SDK version.
	 */
	public static int getSdkVersion() {
		int sdkVersion;
		try {
			// SDK_INT is read reflectively so this also works where the field does not exist. The
			// value is looked up again on every call.
			sdkVersion = (Integer) Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
		} catch (Exception e) {
			// Fall back on the older string constant
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		}
		return sdkVersion;
	}

	/**
	 * Puts the given service in the foreground, showing the given notification.
	 */
	public static void startForeground(Context ctx, Service service, Notification notification) {
		try {
			if (startForegroundMethod != null) {
				// The notification id 1 here must match the id cancelled in stopForeground's
				// fallback path.
				startForegroundMethod.invoke(service, 1, notification);
			}
			else if (setForegroundMethod != null) {
				// In the fallback path the service is marked foreground first, then the
				// notification is posted manually.
				setForegroundMethod.invoke(service, true);

				// We must show the notification ourselves with "NotificationManager.notify(int, Notification)"
				final NotificationManager notificationManager = (NotificationManager) ctx
						.getSystemService(Service.NOTIFICATION_SERVICE);
				notificationManager.notify(1, notification);
			}
		} catch (Exception e) {
			throw new AppException("3gwp.Compat", "Invocation of method startForeground failed: %s", e);
		}
	}

	/**
	 * Takes the given service out of the foreground and removes its notification.
	 */
	public static void stopForeground(Context ctx, Service service) {
		try {
			if (stopForegroundMethod != null) {
				stopForegroundMethod.invoke(service, true);
			}
			else if (setForegroundMethod != null) {
				// We must hide the notification ourselves with "NotificationManager.cancel(int)"
				final NotificationManager notificationManager = (NotificationManager) ctx
						.getSystemService(Service.NOTIFICATION_SERVICE);
				// The notification is cancelled before the service leaves the foreground, the
				// reverse of startForeground.
				notificationManager.cancel(1);

				setForegroundMethod.invoke(service, false);
			}
		} catch (Exception e) {
			throw new AppException("3gwp.Compat", "Invocation of method stopForeground failed: %s", e);
		}
	}

	/**
	 * Looks up a given method.
	 * 
	 * @param clazz
	 * @param methodName
	 * @param methodParameterTypes
	 * @return the method, or <tt>null</tt> if it does not exist
	 */
	private static Method lookupMethod(final Class<?> clazz, final String methodName,
			final Class<?>... methodParameterTypes) {
		Method method;
		try {
			// getMethod only finds public methods, including inherited ones.
			method = clazz.getMethod(methodName, methodParameterTypes);
		} catch (NoSuchMethodException e) {
			if (Log.isLoggable("3gwp.Compat", Log.INFO)) {
				Log.i("3gwp.Compat", String.format("Can't get method %s.%s(%s): %s", clazz
						.getSimpleName(), methodName, Util2.arrayToString(methodParameterTypes), e));
			}
			method = null;
		}
		return method;
	}

	/**
	 * Reapplies the current mobile data state: reads it with <tt>ConnectivityManager.getMobileDataEnabled()</tt>,
	 * then sets it again with <tt>ConnectivityManager.setMobileDataEnabled()</tt>.
	 * 
	 * @param context
	 * @return the status of the operation, with an error message if it failed
	 */
	public static MobileDataResult reapplyMobileData(final Context context) {
		MobileDataStatus status;
		String message;

		// A reapply needs the getter and at least one setter variant.
		if (getMobileDataMethod == null
				|| (setMobileDataMethod == null && setMobileDataWithPackageMethod == null)) {
			status = MobileDataStatus.NOK_NOT_AVAILABLE;
			message = "Function not available on your device or Android version";
		}
		else {
			ConnectivityManager connMgr = getConnectivityManager(context);
			try {
				// The current state is read and then written back unchanged.
				boolean dataEnabled = (Boolean) getMobileDataMethod.invoke(connMgr);
				if (setMobileDataMethod != null) {
					setMobileDataMethod.invoke(connMgr, dataEnabled);
				}
				else {
					String pkgName = context.getPackageName();
					setMobileDataWithPackageMethod.invoke(connMgr, pkgName, dataEnabled);
				}

				// Success!
				status = MobileDataStatus.OK;
				message = null;
			} catch (Throwable e) {
				// Unwrap cause from InvocationTargetException, if any
				Throwable cause = e;
				if (cause instanceof InvocationTargetException) {
					cause = ((InvocationTargetException) cause).getTargetException();
				}

				// A SecurityException is classified by its message text.
				if (cause instanceof SecurityException
						&& cause.getMessage().contains("requires android.permission.WRITE_SECURE_SETTINGS")) {
					status = MobileDataStatus.NOK_NEED_WRITE_SECURE_SETTINGS;
					message = "requires android.permission.WRITE_SECURE_SETTINGS";
				}
				else {
					status = MobileDataStatus.NOK_OTHER;
					message = cause.getMessage();
				}
			}
		}

		return new MobileDataResult(status, message);
	}

	/**
	 * @param context
	 * @return value of hidden setting "mobile_data"
	 */
	public static boolean isMobileDataEnabled(final Context context) {
		try {
			if (getMobileDataMethod != null) {
				return (Boolean) getMobileDataMethod.invoke(getConnectivityManager(context));
			}
			// The AppException from throwUnavailable is thrown inside the try. It therefore
			// reaches the caller re-wrapped by throwInvocationFailure.
			throwUnavailable("getMobileDataEnabled");
		} catch (Exception e) {
			throwInvocationFailure("getMobileDataEnabled", e);
		}
		// Never reached, because both helper calls above always throw.
		return false;
	}

	/**
	 * Enables/disables mobile data connection.
	 * 
	 * @param enabled
	 */
	public static void setMobileDataEnabled(final Context context, final boolean enabled) {
		try {
			ConnectivityManager connMgr = getConnectivityManager(context);
			if (setMobileDataMethod != null) {
				setMobileDataMethod.invoke(connMgr, enabled);
			}
			else if (setMobileDataWithPackageMethod != null) {
				String pkgName = context.getPackageName();
				setMobileDataWithPackageMethod.invoke(connMgr, pkgName, enabled);
			}
			else {
				throwUnavailable("setMobileDataEnabled");
			}
		} catch (Exception e) {
			throwInvocationFailure("setMobileDataEnabled", e);
		}
	}

	/**
	 * @return <tt>true</tt> if tethering is supported on this Android.
	 */
	public static boolean isTetheringSupported() {
		return getTetheredIfacesMethod != null;
	}

	/**
	 * Returns an array of tethered interfaces.
	 * 
	 * @param context
	 * @return array of tethered interfaces
	 */
	public static String[] getTetheredIfaces(final Context context) {
		try {
			if (getTetheredIfacesMethod != null) {
				return (String[]) getTetheredIfacesMethod.invoke(getConnectivityManager(context));
			}
			throwUnavailable("getTetheredIfaces");
		} catch (Exception e) {
			throwInvocationFailure("getTetheredIfaces", e);
		}
		return null;
	}

	/**
	 * @return <tt>true</tt> if the device supports the {@link #killBackgroundProcesses(ActivityManager, String)} method.
	 */
	public static boolean canKillBackgroundProcesses() {
		return killBackgroundProcessesMethod != null;
	}

	/**
	 * Has the system kill the specified package's background processes, if this is supported.
	 * 
	 * @param am
	 * @param packageName
	 */
	public static void killBackgroundProcesses(final ActivityManager am, final String packageName) {
		// When the method is unsupported, this does nothing.
		if (killBackgroundProcessesMethod != null) {
			try {
				killBackgroundProcessesMethod.invoke(am, packageName);
			} catch (Exception e) {
				throwInvocationFailure("killBackgroundProcesses", e);
			}
		}
	}

	private static ConnectivityManager getConnectivityManager(final Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Always throws. Callers' following return statements are never reached.
	 */
	private static void throwUnavailable(final String function) {
		throw new AppException("3gwp.Compat", "%s method is not available in this version of Android", function);
	}

	private static void throwInvocationFailure(final String function, final Throwable e) {
		// InvocationTargetException is unwrapped so the reported cause is the invoked method's own
		// exception.
		Throwable cause = (e instanceof InvocationTargetException) ? ((InvocationTargetException) e)
				.getTargetException() : e;
		throw new AppException("3gwp.Compat", "Dynamic invocation of method %s failed: %s", function, cause);
	}

}

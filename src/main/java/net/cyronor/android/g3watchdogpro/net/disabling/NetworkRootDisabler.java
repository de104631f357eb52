/*
 * Switches mobile data by sending commands to a separate disabler service package, and can install
 * or remove that service's apk in the system partition. Availability depends on whether that
 * package is installed. changeNetworkState starts the service with the wanted state, while
 * getState reads the global mobile_data setting through reflection. installService copies the apk
 * from assets to private storage, remounts /system read-write when needed, places the apk under
 * /system/priv-app and restores the mount; uninstallService deletes that directory in the same
 * way. Shell commands go through runCommand, which waits for completion and maps failures to
 * negative codes.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.a.b.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.MobileDataResult;
import net.cyronor.android.g3watchdogpro.compat.MobileDataStatus;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public final class NetworkRootDisabler extends G3WNetworkDisabler {
	private static final String logTag = "3gw.NetworkRootDisabler";
	/**
	 * The text before the first dot, "MobileNetDisablerService", which names the service directory
	 * under /system/priv-app.
	 */
	private static final String apkBaseName =
		"MobileNetDisablerService.apk".substring(0, "MobileNetDisablerService.apk".indexOf('.'));
	private static Method globalGetIntMethod;
	static {
		// Settings.Global exists only on newer platform levels, so it is looked up by reflection.
		// If the lookup fails the field stays null, invoke in getState then throws, and that
		// exception is caught, giving UNKNOWN.
		try {
			Class<?> cls = Class.forName("android.provider.Settings$Global");
			globalGetIntMethod = cls.getMethod("getInt", ContentResolver.class, String.class);
		}
		catch (Exception ex) {
			globalGetIntMethod = null;
		}
	}
	
	public NetworkRootDisabler(Context context, SettingsManager settings) {
		super(context, settings);
		// The parent constructor has already set availability from reapplyMobileData; here it is
		// replaced by whether the service package is installed.
		boolean installed = this.isServiceInstalled();
		this.status = new MobileDataResult(installed ? MobileDataStatus.OK : MobileDataStatus.NOK_DISABLER_NOT_INSTALLED,
				(installed ? "" : "Mobile network disabler service not installed"));
		this.available = this.status.status == MobileDataStatus.OK;
	}
	
	@Override
	public final void changeNetworkState(NetworkState toState) {
		if (!this.available) {
			if (!this.unavailableNotified) {
				notifyUnavailable(this.context, this.settings, this.status);
				this.unavailableNotified = true;
			}
			return;
		}
		
		boolean stateAsBool;
		switch (toState) {
			case DISABLED:
				stateAsBool = false;
				break;
			case ENABLED:
				stateAsBool = true;
				break;
			default:
				return;
		}
		
		try {
			// Reads the live setting, not the cached state, so a change made outside the app is
			// seen.
			boolean isCurrentlyEnabled = getState() == NetworkState.ENABLED;
			if (stateAsBool != isCurrentlyEnabled) {
				Intent i = new Intent();
				// An explicit component in the service package; the extras tell it which command
				// to run and which state to apply.
				i.setComponent(new ComponentName("net.cyronor.android.g3w.nmdisabler",
						"net.cyronor.android.g3w.nmdisabler.MobileNetDisablerService"));
				i.putExtra("cmd", "setMobileDataEnabled");
				i.putExtra("state", stateAsBool);

				// startService returns null when the service cannot be found. state is updated
				// only on a non-null result, without waiting for the service to finish switching.
				boolean result = this.context.startService(i) != null;
				if (!result && Log.isLoggable(logTag, Log.WARN))
					Log.w(logTag, String.format("Unable to switch the mobile network state to %s (can't start service)", stateAsBool));
				if (result) {
					this.state = toState;
					if (Log.isLoggable(logTag, Log.INFO))
						Log.i(logTag, String.format("changeNetworkState(%s) -> done", toState));
				}
			}
			
		} catch (Exception ex) {
			Log.e(logTag, String.format("changeNetworkState(%s) failed: %s", toState, ex));
		}
	}
	
	@Override
	public final NetworkState getState() {
		NetworkState result;
		ContentResolver cr = this.context.getContentResolver();
		result = NetworkState.UNKNOWN;
		try {
			// Calls the static getInt(resolver, "mobile_data"). A value of 1 means ENABLED and any
			// other value DISABLED; a missing setting or a failed call throws, is logged, and
			// leaves UNKNOWN.
			if ((Integer)globalGetIntMethod.invoke(null, cr, "mobile_data") == 1)
				result = NetworkState.ENABLED;
			else
				result = NetworkState.DISABLED;
		}
		catch (Exception ex) {
			Log.e(logTag, String.format("Can't get mobile network state: %s", ex));
		}
		
		if (Log.isLoggable(logTag, Log.DEBUG))
			Log.d(logTag, String.format("--> mobile data %s", result));
		
		return result;
	}

	public static boolean hasRootAccess() {
		boolean result = false;
		try {
			// Returns this call's value, or false when it throws.
			result = a_2.c();
		}
		catch (Exception ex) {
			Log.e(logTag, String.format("Can't determine if root access is granted: %s", ex));
		}
		
		return result;
	}
	
	public final boolean isServiceInstalled() {
		PackageManager pm = context.getPackageManager();
		boolean result = false;
		try {
			// Used only for its NameNotFoundException when the package is absent; the returned
			// gids are ignored.
			pm.getPackageGids("net.cyronor.android.g3w.nmdisabler");
			result = true;
		}
		catch (PackageManager.NameNotFoundException ex) {
			// Not found
			result = false;
		}
		return result;
	}
	
	final boolean installService() {
		boolean result = false;
		
		if (!hasRootAccess())
			return result;
		
		String dirPath = getServiceDirectory();
		String fullPath = String.format("%s/%s", dirPath,
				"MobileNetDisablerService.apk");
		// Step 1: copy apk from assets to app files dir.
		try {
			// Copies the asset in 1024-byte chunks into the app's private files directory, from
			// which it is later copied into /system.
			InputStream localIS = this.context.getAssets().open("MobileNetDisablerService.apk");
			FileOutputStream fos = this.context.openFileOutput("MobileNetDisablerService.apk", Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int size;
			while ((size = localIS.read(buffer)) != -1) {
				fos.write(buffer, 0, size);
			}
			fos.close();
			localIS.close();
			File tempApk = new File(this.context.getFilesDir(), "MobileNetDisablerService.apk");
			
			boolean needToRemount;
			com.a.b.a.a systemMount = findSystemMount();
			// Only the first mount option is compared with "rw". If it differs, /system is
			// remounted read-write, and that original option is restored in the finally block.
			String originalState = getMountDevice(systemMount);
			if (!originalState.equalsIgnoreCase("rw")) {
				// G3W needs to remount as R/W
				needToRemount = true;
				if (!remountSystem(systemMount, "rw")) {
					Log.e(logTag, "Unable to remount the system partition as R/W");
					return false;
				}
			}
			else {
				needToRemount = false;
			}
			
			// Step 2: copy .apk to apps directory ('/system/priv-app')
			String cmd;
			try {
				if (!com.a.a.a_2.a(dirPath, true)) {
					// Create the destination dir if it doesn't exist
					cmd = String.format("mkdir %s && chmod 755 %s", dirPath, dirPath);
					int exitCode = runCommand(cmd);
					if (exitCode != 0) {
						Log.e(logTag, String.format("Unable to create a subdir under the system apps directory (code %s)", exitCode));
						return false;
					}
				}
				
				// Copies the file to
				// /system/priv-app/MobileNetDisablerService/MobileNetDisablerService.apk. A false
				// result returns early, and the finally block still runs.
				if (!com.a.b.a_2.a(tempApk.getAbsolutePath(), fullPath)) {
					Log.e(logTag, "Unable to copy the .apk to the system apps directory");
					return false;
				}
				
				// Step 3: change file permissions
				cmd = String.format("chmod 644 %s", fullPath);
				// 644 leaves the apk writable by its owner and readable by all (rw-r--r--).
				int exitCode = runCommand(cmd);
				if (exitCode != 0) {
					Log.e(logTag, String.format("Unable to change apk permissions (code %s)", exitCode));
					return false;
				}
				
				// result becomes the return value. false here means every command succeeded but
				// this last check on fullPath did not pass.
				result = a_2.b(fullPath);
				if (!result) {
					Log.e(logTag, "No error detected during install, but service apk can't be found!");
					return false;
				}
			}
			finally {
				// Step 4: restore the original mount state
				if (needToRemount) {
					remountSystem(systemMount, originalState);
				}
				// Also runs on the early returns inside the try, removing the temporary copy.
				tempApk.delete();
			}
		} catch (Exception ex) {
			Log.e(logTag, String.format("Can't install disabler service apk: %s", ex));
			return false;
		}
		
		// Reached only when every step passed, so result is true and the disabler becomes usable
		// without being rebuilt.
		this.status = new MobileDataResult(MobileDataStatus.OK);
		this.available = true;
		return result;
	}
	
	public final boolean uninstallService() {
		if (!hasRootAccess())
			return false;
		
		boolean result = false;
		String dirPath = getServiceDirectory();
		// When this check on the directory returns false, nothing is removed, true is returned and
		// the status is left as it was.
		if (!a_2.a(dirPath, true)) {
			// Service probably already uninstalled
			result = true;
		}
		else {
			com.a.b.a.a systemMount = findSystemMount();
			if (systemMount == null)
				return false;
			String originalState = getMountDevice(systemMount);
			boolean needToRemount = false;
			if (!originalState.equalsIgnoreCase("rw")) {
				// G3W needs to remount as R/W
				needToRemount = true;
				if (!remountSystem(systemMount, "rw")) {
					Log.e(logTag, "Unable to remount the system partition as R/W");
					return false;
				}
			}
			try {
				result = a_2.a(dirPath);
				if (!result) {
					Log.e(logTag, "Unable to delete the disabler service directory");
					return false;
				}
			}
			finally {
				// Restore the original mount state
				if (needToRemount) {
					remountSystem(systemMount, originalState);
				}
			}
			
			// From now on, changeNetworkState stops switching and reports the problem if it has
			// not done so before.
			this.status = new MobileDataResult(MobileDataStatus.NOK_DISABLER_NOT_INSTALLED);
			this.available = false;
		}
		
		return result;
	}
	
	private static String getServiceDirectory() {
		// Gives "/system/priv-app/MobileNetDisablerService".
		return String.format("%s/%s", "/system/priv-app", NetworkRootDisabler.apkBaseName);
	}
	
	private static com.a.b.a.a findSystemMount() {
		com.a.b.a.a result;
		
		// Reading the mount points may throw
		try {
			List<com.a.b.a.a> mountPoints = com.a.b.a_2.a();
			
			result = null;
			for (com.a.b.a.a mountPoint : mountPoints) {
				// Picks the mount whose path is exactly "/system". The result is null when there
				// is none or when reading the mounts throws, and that case is logged.
				if (mountPoint.a().getAbsolutePath().equals("/system")) {
					result = mountPoint;
					break;
				}
			}
		}
		catch (Exception ex) {
			result = null;
		}
		if (result == null) {
			Log.e(logTag, "Unable to get the system mount");
		}
		return result;
	}
	
	private boolean remountSystem(com.a.b.a.a systemMount, String newState) {
		// For example, remountSystem(mount, "rw") runs "mount -o remount rw /system"; success
		// means runCommand returned 0.
		return runCommand(String.format("mount -o remount %s %s",
				newState, systemMount.a().getAbsolutePath())) == 0;
	}
	
	private static String getMountDevice(com.a.b.a.a systemMount) {
		Set<String> mountOptions = systemMount.b();
		// Callers compare this first element with "rw" and later pass it back to remountSystem to
		// restore the mount.
		return (String)mountOptions.toArray()[0];
	}
	
	private static int runCommand(String command) {
		com.a.a.b.a cmd = new com.a.a.b.a(command);
		
		// The result is -200 for an IOException or an interrupted wait, -300 for a timeout, -400
		// for the com.a.a.a.a exception, and otherwise the value of cmd.d(). Callers treat that
		// value as an exit code, with 0 meaning success.
		int result = -200;
		try {
			com.a.a.b.d.b().a(cmd);
			if (NetworkRootDisabler.waitForCompletion(cmd))
				result = cmd.d();
		} catch (IOException ex) {
			// mapped to error -200
		} catch (TimeoutException ex) {
			result = -300;
		} catch (com.a.a.a.a ex) {
			result = -400;
		}
		
		return result;
	}
	
	private static boolean waitForCompletion(com.a.a.b.a cmd) {
		synchronized (cmd) {
			try {
				// Holds cmd's monitor and re-checks every second even without a notify. An
				// interrupt returns false, which leaves runCommand at -200.
				while (!cmd.c()) {
					// Waits until the command completes. Only an interrupt returns false.
					cmd.wait(1000);
				}
			} catch (InterruptedException ex) {
				return false;
			}

			return true;
		}
	}

	public final void showInstallOffer(Activity source, int msgId) {
		StringBuilder sb = new StringBuilder();
		// A msgId of 0 or less skips the leading reason text. The remaining parts are joined with
		// blank lines.
		if (msgId > 0) {
			sb.append(this.context.getText(msgId)).append("\n\n");    
		}
		sb.append(this.context.getText(R.string.bidRootDisablerInstallOffer));
		sb.append('\n').append('\n').append(source.getString(R.string.bidSuperUserPromptInfo));
		sb.append("\n\n").append(this.context.getText(R.string.bidRootDisablerDisclaimer));

		startInstallActivity(source, true, sb.toString());
	}
	
	public static void showUninstallOffer(Activity source) {
		startInstallActivity(source, false, String.format("%s\n\n%s",
				source.getString(R.string.bidRootDisablerUninstallOffer),
				source.getString(R.string.bidSuperUserPromptInfo)));
	}

	private static void startInstallActivity(Activity source, boolean toInstall, String message) {
		// The activity receives the install-or-uninstall choice under "Install" and the text to
		// show under "Message".
		Intent intent = new Intent(source, ServiceInstallOrUninstallActivity.class);
		intent.putExtra("Install", toInstall);
		intent.putExtra("Message", message);
		source.startActivity(intent);
	}

	public final void startInstallTask(Activity source, boolean install) {
		// Runs RootChangeTask with this disabler, the calling activity and the install choice.
		new RootChangeTask(this, source, install, true).execute();
	}
}

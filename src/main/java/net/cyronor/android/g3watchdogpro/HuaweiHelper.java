/*
 * Decides whether to prompt about the Huawei protected-apps screen, and opens that screen. A flag
 * stored through TechParamsHelper under one key suppresses the prompt.
 * alertAboutProtectedAppsIfHuawei sets it itself when the screen's activity cannot be resolved,
 * and callers can set it through setSkipProtectedAppsMessage. gotoHuaweiProtectedApps launches the
 * screen with an am start shell command that carries the current user's serial number, found by
 * reflection.
 */
package net.cyronor.android.g3watchdogpro;

import app.pkgcheck.ReflectiveDispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import net.cyronor.android.g3watchdogpro.util.TechParamsHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class HuaweiHelper
{
	private static final String K_SKIP_HUAWAI_PROTECTED_APPS_MSG = "skipHuaweiProtectedAppsMessage";
	public Context context;
	
	public HuaweiHelper (Context context)
	{
		this.context = context;
	}
	
	public boolean alertAboutProtectedAppsIfHuawei()
	{
		// The result uses the flag as read before any change. The first call that finds the
		// activity missing still returns true, and later calls return false.
		boolean skipFlag = getSkipHuaweiProtectedAppsMessageFlag();
		if (!skipFlag)
		{
			Intent i = new Intent();
			i.setClassName ("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (!isCallable (i))
				dontShowHuaweiProtectedAppsMessageAgain();
		}
		return !skipFlag;
	}

	private boolean getSkipHuaweiProtectedAppsMessageFlag()
	{
		return TechParamsHelper.getBoolean (context, K_SKIP_HUAWAI_PROTECTED_APPS_MSG, false);
	}

	public void setSkipProtectedAppsMessage (boolean shallSkip)
	{
		TechParamsHelper.putBoolean (context, K_SKIP_HUAWAI_PROTECTED_APPS_MSG, shallSkip);
	}

	private void dontShowHuaweiProtectedAppsMessageAgain()
	{
		setSkipProtectedAppsMessage (true);
	}

	private boolean isCallable (Intent intent)
	{
		// An empty list means no activity matching the default category resolved the component.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	void gotoHuaweiProtectedApps()
	{
		try
		{
			String cmd;
			// From API 17 on, the command names the user explicitly through --user and
			// getUserSerial.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
			else
				cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
			// The started process is neither awaited nor checked, and an IOException is dropped,
			// so a failed launch gives no sign.
			Runtime.getRuntime().exec (cmd);
		}
		catch (IOException ignored) { }
	}

	private String getUserSerial()
	{
		String userSerial = "";
		Object userManager = context.getSystemService (Context.USER_SERVICE);
		if (userManager == null)
			return userSerial;

		try
		{
			final Method myUserHandleMethod = android.os.Process.class.getMethod ("myUserHandle", new Class<?>[0]);
			// myUserHandle is static, so the Process class itself is passed as the target with no
			// arguments.
			final Object myUserHandle = ReflectiveDispatcher.invokeReflective (myUserHandleMethod, android.os.Process.class, (Object[]) null);
			final Method getSerialNumberForUser = userManager.getClass().getMethod ("getSerialNumberForUser", myUserHandle.getClass());
			// Any reflection failure lands in the catch below and leaves the result empty. A null
			// serial also keeps it empty, while a serial of 0 yields "0".
			final Long userSerialInt = (Long) ReflectiveDispatcher.invokeReflective (getSerialNumberForUser, userManager, new Object[] { myUserHandle });
			if (userSerialInt != null)
				userSerial = String.valueOf (userSerialInt);
		}
		catch (Exception ignored)
		{
		}
		return userSerial;
	}

}

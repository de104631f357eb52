package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's license: a type suffix appended to the version name ("_g" for Google Play) plus an
 * optional licensee. Joined from com.daltario's G3wLicense.
 */
public class AppInfo {

	/** Never null: "" when there is no licensee. */
	public final String licensee;

	private final String typeSuffix;

	public AppInfo(String typeSuffix, String licensee) {
		// Non-empty suffixes get a "_" prefix.
		this.typeSuffix = typeSuffix != null && typeSuffix.length() > 0 ? "_" + typeSuffix : "";
		this.licensee = licensee == null ? "" : licensee;
	}

	/** For example, versionName "2.1" with suffix "g" gives "2.1_g". */
	public String getVersionName(Context context) {
		String appVersionName = "";
		try {
			appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersionName + this.typeSuffix;
	}
}

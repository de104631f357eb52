/*
 * Describes how the app is licensed, as a license type plus an optional licensee name, and derives
 * a version label from them. A static table maps each LicenseType to a short code. The constructor
 * turns that code into a suffix once, through getTypeSuffixForLicenseType, and getVersionName
 * appends it to the installed package's version name. A null licensee is stored as an empty
 * string, so hasLicensee and getLicensee never see null.
 */
package net.cyronor.android.g3watchdogpro.util;

import app.pkgcheck.PackageVerifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Hashtable;
import java.util.Map;

public class AppInfo {

	public enum LicenseType {
				
		DEV,
		
		TEST,
		
		TEST_UNSECURE,
				
		BULK,
		
		/**
		 * Needs an additional Google Play license check.
		 */
		GOOGLE_PLAY,
		
		GOOGLE_PLAY_TRAFFIC_LOGS,
		
		GOOGLE_PLAY_ALIX_LOGS,
		
		STORE,
		
		ADS,
		
		ADS_ALIX_LOGS,
	}
	
	/**
	 * Filled once in the static initializer with an entry for every enum constant.
	 */
	private static Map<LicenseType, String> licenseTypeToSuffix;
	
	private LicenseType type;
	private String typeSuffix;
	public String licensee;
	
	static {
		licenseTypeToSuffix = new Hashtable<LicenseType, String>();
		licenseTypeToSuffix.put(LicenseType.DEV, "");
		licenseTypeToSuffix.put(LicenseType.TEST, "t");
		licenseTypeToSuffix.put(LicenseType.TEST_UNSECURE, "tu");
		licenseTypeToSuffix.put(LicenseType.BULK, "b");
		licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY, "g");
		licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY_TRAFFIC_LOGS, "gtl");
		licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY_ALIX_LOGS, "gal");
		licenseTypeToSuffix.put(LicenseType.STORE, "s");
		licenseTypeToSuffix.put(LicenseType.ADS, "a");
		licenseTypeToSuffix.put(LicenseType.ADS_ALIX_LOGS, "aal");
	}
	
	/**
	 * type must be non-null, because Hashtable.get throws NullPointerException on a null key.
	 */
	public AppInfo(LicenseType type, String licensee) {
		this.type = type;
		this.typeSuffix = getTypeSuffixForLicenseType(type);
		
		if(licensee == null) {
			licensee = "";
		}
		this.licensee = licensee;
	}
	
	public AppInfo(LicenseType type) {
		this(type, null);
	}
	
	public boolean needsGoogleLicenseCheck() {
		// Only GOOGLE_PLAY needs the check; GOOGLE_PLAY_TRAFFIC_LOGS and GOOGLE_PLAY_ALIX_LOGS
		// return false.
		return type == LicenseType.GOOGLE_PLAY;
	}
	
	public boolean hasLicensee() {
		return licensee.length() > 0;
	}
	
	public LicenseType getType() {
		return type;
	}
			
	public String getLicensee() {
		return licensee;
	}
	
	public String getTypeSuffix() {
		return this.typeSuffix;
	}
	
	public String getVersionName(Context context) {
		String appVersionName = "";
		try {
			// keeps the checked exception catchable: the helper does not declare it
			if (false) {
				throw (PackageManager.NameNotFoundException) null;
			}
			appVersionName = PackageVerifier.getPackageInfoCompat(context.getPackageManager(), context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Example: versionName "2.1" gives "2.1_g" for GOOGLE_PLAY and plain "2.1" for DEV. If the
		// package lookup fails, only the suffix is returned.
		return appVersionName + this.typeSuffix;
	}
	
	private static String getTypeSuffixForLicenseType(LicenseType type) {
		String typeSuffix = licenseTypeToSuffix.get(type);
		
		// An empty or missing code yields "", so DEV gets no trailing underscore, while
		// TEST_UNSECURE becomes "_tu".
		if(typeSuffix != null && typeSuffix.length() > 0) {
			typeSuffix = "_" + typeSuffix;
		
		} else {
			typeSuffix = "";
		}
		
		return typeSuffix;
	}
}

package net.cyronor.android.g3watchdogpro;

import net.cyronor.android.g3watchdogpro.util.AppInfo;

/**
 * Application-wide values: the license the build carries and the languages it is translated to.
 */
public final class AppGlobals {

	/** Google Play edition: the version name gets "_g" and the license is checked at start-up. */
	public static final AppInfo APP_INFO = new AppInfo(AppInfo.LicenseType.GOOGLE_PLAY, null);

	/** Language tags ("ll" or "ll-CC") the app offers; sorted in place by Util2 and AppUtils. */
	public static final String[] SUPPORTED_LOCALE_TAGS = { "bg", "ca", "cs", "da", "de", "el-GR",
			"en", "es", "fr", "he", "hi", "hr", "hu", "in", "it", "iw",
			"ja", "ko", "lt", "lv", "mr", "nb", "nl", "pl", "pt-BR",
			"pt-PT", "ro", "ru", "si-LK", "sk", "sl", "sr", "sv", "tr",
			"uk", "zh-CN", "zh-TW" };

	private AppGlobals() {
	}
}

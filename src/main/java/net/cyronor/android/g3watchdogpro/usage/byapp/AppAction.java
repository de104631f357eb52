package net.cyronor.android.g3watchdogpro.usage.byapp;

enum AppAction {
	APP_OPEN, // open app
	APP_INFO, // info about app
	EXCLUDE_APP, // exclude/include app
	RESTRICT_MOBILE_BG_DATA, // restrict/allow background data on mobile
								// (not for WiFi connection)
	RESET_USAGE, // reset usage
}

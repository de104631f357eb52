/*
 * Tethering status: undetermined, none, USB, Wi-Fi, or USB and Wi-Fi at once.
 */
package net.cyronor.android.g3watchdogpro.net;

public enum TetheringState {
	UNDETERMINED,
	NOT_TETHERED,
	USB_TETHERED,
	WIFI_TETHERED,
	USB_AND_WIFI_TETHERED,
}

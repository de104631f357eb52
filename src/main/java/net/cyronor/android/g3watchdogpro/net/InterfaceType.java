/*
 * Lists the kinds of interface a connection can use, with NONE for no interface.
 */
package net.cyronor.android.g3watchdogpro.net;

public enum InterfaceType
{
	NONE,
	WIFI,
	USB,
	BLUETOOTH
}

package com.daltario.datausage.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.AndroidEmulator;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class NetHelper {
	private static final String TAG = "3gw.NetHelper";

	//	
	// Network types (ConnectivityManager values)
	//
	public static final int
		TYPE_MOBILE = 0,
		TYPE_WIFI = 1,
		TYPE_MOBILE_MMS = 2,
		TYPE_MOBILE_SUPL = 3,
		TYPE_MOBILE_DUN = 4,
		TYPE_MOBILE_HIPRI = 5,
		TYPE_WIMAX = 6,
		TYPE_BLUETOOTH = 7,
		TYPE_DUMMY = 8,
		TYPE_ETHERNET = 9,
		TYPE_MOBILE_FOTA = 10,
		TYPE_MOBILE_IMS = 11,
		TYPE_MOBILE_CBS = 12,
		TYPE_WIFI_P2P = 13,
		TYPE_MOBILE_IA = 14,
		TYPE_MOBILE_EMERGENCY = 15,
		TYPE_PROXY = 16,
		TYPE_VPN = 17;
	
	//
	// Network subtypes (TelephonyManager values)
	//
	public static final int
		NETWORK_TYPE_EVDO_B = 12,
		NETWORK_TYPE_LTE = 13,
		NETWORK_TYPE_EHRPD = 14,
		NETWORK_TYPE_HSPAP = 15,
		NETWORK_TYPE_GSM = 16;
	
	public static final int
		NETWORK_CLASS_UNKNOWN = 0,
		NETWORK_CLASS_2_G = 1,
		NETWORK_CLASS_3_G = 2,
		NETWORK_CLASS_4_G = 3;
	
	//
	// MISC
	//
	public static final String deviceModel = Build.MODEL;
	public static final String
		NET_INTERFACES_PARENT_DIR = "/sys/class/net/";
	private static final String
		UNKNOWN_INTERFACE_NAME = "(unknown)";


	/**
	 * Dynamic network interface discovery CONFIGURATION 
	 * 
	 *    DISABLED             --> No dynamic discovery
	 *    ENABLED              --> Dynamic discovery always enabled
	 *    ENABLED_ON_LOLLIPOP  --> Dynamic discovery enabled on Android 5.0+ only
	 */
	private enum DynDiscoveryUse {
		DISABLED,
		ENABLED,
		ENABLED_ON_LOLLIPOP;
	}
	private static final DynDiscoveryUse USE_DYN_DISCOVERY = DynDiscoveryUse.ENABLED_ON_LOLLIPOP;
	

	//
	// Known mobile network interface names
	//
	private static final String[] 
		KNOWN_MOBILE_INTERFACE_NAMES = {/* order is important */
			"rmnet_sdio0",
			"rmnet_sdio1",
			"rmnet_sdio2",
			"pdp0",
			"rmnet0",
			"rmnet_usb0",
			"ppp0",
			"ppp1",
			"pdp_ip0",
			"ccmni0",
			"rmnet1",
			"rmnet2",
			"rmnet3",
			"cdma_rmnet4",
			"qmi0",
			"rmnet_data0",
	};

	//
	// Known Wifi interface names
	//
	private static final String[]
   		KNOWN_WIFI_INTERFACE_NAMES = {/* order is important */
   			"wlan0",
   			"tiwlan0",
   			"athwlan0",
   			"eth0",
   			"eth1",
	};

	//
	// Known Wimax network interface names
	//
	private static final String[]
			KNOWN_WIMAX_INTERFACE_NAMES = {"wimax0","wmx0"};

	//
	// Known Vpn network interface names
	//
	private static final String[]
			KNOWN_VPN_INTERFACE_NAMES = {"ppp0"};

	//
    // Separator of the traffic values in the /proc/<pid>/net/dev pseudo file
    //
    private static final Pattern RE_DEV_FILE_VALUE_SEPARATOR = Pattern.compile("\\s+"); 


	//
	// Known device interface names for network tethering
	//
	private static final String[]
	    TETHERED_WIFI_INTERFACE_NAMES = {"wl0.1","wl0.2","wl0.3","wlan0","wlan1",
	                                     "swlan0"},
		TETHERED_USB_INTERFACE_NAMES = {"usb0","usb1","usb2","rndis0"},
		TETHERED_BLUETOOTH_INTERFACE_NAMES = {"bnep0","bt-pan"};
	

	// Return true if the specified network type (one of the TYPE_xxx constants) is a mobile network type.
	public static boolean isNetworkTypeMobile (int networkType) {
		boolean isMobile;
		
		switch (networkType) {
			case TYPE_MOBILE:
			case TYPE_MOBILE_MMS:
			case TYPE_MOBILE_SUPL:
			case TYPE_MOBILE_DUN:
			case TYPE_MOBILE_HIPRI:
			case TYPE_MOBILE_FOTA:
			case TYPE_MOBILE_IMS:
			case TYPE_MOBILE_CBS:
			case TYPE_MOBILE_IA:
			case TYPE_MOBILE_EMERGENCY:
				isMobile = true;
				break;
			default:
				isMobile = false;
		}

		return isMobile;
	}

	public static boolean isNetworkTypeWimax (int networkType) {
		return networkType == TYPE_WIMAX;
	}

	
	// Return true if the specified network type is a wifi access point network.
	// Note: hotspot wifi (i.e. thru tethering) should not be considered here.
	public static boolean isNetworkTypeWifi (int networkType) {
		boolean isWifi;
		
		switch (networkType) {
			case TYPE_WIFI:
			case TYPE_WIFI_P2P:
				isWifi = true;
				break;
			default:
				isWifi = false;
		}
		
		return isWifi;
	}

	
	// Return a NetworkInfo instance matching the current active data network
	public static NetworkInfo getActiveNetworkInfo (Context context) {
		NetworkInfo networkInfo = null;
		
		//
		// ConnectivityManager.getActiveNetworkInfo() may throw an exception on some devices => ignore it
		// 
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
		}
		catch (Throwable t) {
			if (Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Ignored ConnectivityManager.getActiveNetworkInfo() error (%s)", t);
			}
			networkInfo = null;
		}
		
		return networkInfo;
	}
	
	
	// Return true if there is at least one connected network interface
	public static boolean isConnectedToInternet (Context context) {
		NetworkInfo networkInfo = NetHelper.getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected();
	}
	
	// Return true if there is at least one connected mobile network interface
	public static boolean isConnectedToInternetViaMobile (Context context) {
		NetworkInfo networkInfo = NetHelper.getActiveNetworkInfo(context);

		boolean isConnectedToMobile;
		
		if (networkInfo != null) {
			isConnectedToMobile = networkInfo.isConnected() && isNetworkTypeMobile(networkInfo.getType());
		}
		else {
			//
			// WORKAROUND: On Android emulators, getActiveNetworkInfo() may return null despite the network interface being up and running.
			// 
			if (Constants.hostDevice instanceof AndroidEmulator) {
				TelephonyManager telePhonyManager = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
				isConnectedToMobile = telePhonyManager.isNetworkRoaming();
			}
			else {
				isConnectedToMobile = false;
			}
		}
		
		return isConnectedToMobile;
	}


	public static boolean isConnectedToInternetViaWimax(Context context) {
		NetworkInfo networkInfo = NetHelper.getActiveNetworkInfo(context);

		return networkInfo != null && networkInfo.isConnected() && isNetworkTypeWimax(networkInfo.getType());
	}



	public static boolean isRoaming(Context context) {
		NetworkInfo networkInfo = NetHelper.getActiveNetworkInfo(context);

		boolean isRoaming;

		if (networkInfo != null) {
			isRoaming = networkInfo.isConnected() && networkInfo.isRoaming();
		}
		else {
			//
			// WORKAROUND: On Android emulators, getActiveNetworkInfo() may return null despite the network interface being up and running.
			//
			if (Constants.hostDevice instanceof AndroidEmulator) {
				TelephonyManager telePhonyManager = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
				isRoaming = telePhonyManager.isNetworkRoaming();
			}
			else {
				isRoaming = false;
			}
		}

		return isRoaming;
	}


	// Return true if there is at least one connected wifi interface
	public static boolean isConnectedToInternetViaWifi (Context context) {
		NetworkInfo networkInfo = NetHelper.getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected() && isNetworkTypeWifi(networkInfo.getType());
	}

	
	// Return the network subtype associated with the active mobile network. This method return any of the NETWORK_TYPE_XXX constants.
	public static int getNetworkSubtype (Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType();
    }

	
	// Return the class of a network, i.e. NETWORK_CLASS_2_G, NETWORK_CLASS_3_G or NETWORK_CLASS_4_G. The caller can decide whether an HSPA+ network
	//   is seen as a 3G or a 4G network using the fourGisSeenAsLTEPlus parameter. So, with fourGisSeenAsLTEPlus set to true,
	//   this method will return NETWORK_CLASS_3_G for the getNetworkClass(NETWORK_TYPE_HSPAP, true) call but with the same parameter set to false, it
	//   will return NETWORK_CLASS_4_G.
	public static int getNetworkClass (int networkType, boolean fourGisSeenAsLTEPlus) {
		int networkClass;
	
		switch (networkType) {
			case NETWORK_TYPE_GSM:							// 0x10
			case TelephonyManager.NETWORK_TYPE_GPRS:		// 0x01
			case TelephonyManager.NETWORK_TYPE_EDGE:		// 0x02
			case TelephonyManager.NETWORK_TYPE_CDMA:		// 0x04
			case TelephonyManager.NETWORK_TYPE_1xRTT:		// 0x07
			case TelephonyManager.NETWORK_TYPE_IDEN:		// 0x0b
				networkClass = NETWORK_CLASS_2_G;
				break;
	
			case TelephonyManager.NETWORK_TYPE_UMTS:		// 0x03
			case TelephonyManager.NETWORK_TYPE_EVDO_0:		// 0x05
			case TelephonyManager.NETWORK_TYPE_EVDO_A:		// 0x06
			case NETWORK_TYPE_EVDO_B:						// 0x0c
			case TelephonyManager.NETWORK_TYPE_HSDPA:		// 0x08. High-Speed Downlink Packet Access
			case TelephonyManager.NETWORK_TYPE_HSUPA:		// 0x09. High-Speed Uplink Packet Access
			case TelephonyManager.NETWORK_TYPE_HSPA:		// 0x0a. High-Speed Packet Access
			case NETWORK_TYPE_EHRPD:						// 0x0e. Evolved High Rate Packet Data.
				networkClass = NETWORK_CLASS_3_G;
				break;
	
			case NETWORK_TYPE_LTE:							// 0x0d. LTE
				networkClass = NETWORK_CLASS_4_G;
				break;
	
			case NETWORK_TYPE_HSPAP:						// 0x0f. HSPA+
				networkClass = NETWORK_CLASS_3_G;
				break;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN:		// 0x00
			default:
				networkClass = NETWORK_CLASS_UNKNOWN;
				break;
		}
		
		// HSPA+ is first classed as 3G by the switch and then raised to 4G here when the flag is
		// false. For example, (NETWORK_TYPE_HSPAP, true) gives NETWORK_CLASS_3_G and
		// (NETWORK_TYPE_HSPAP, false) gives NETWORK_CLASS_4_G.
		if (networkType == NETWORK_TYPE_HSPAP && !fourGisSeenAsLTEPlus) {
			networkClass = NETWORK_CLASS_4_G; // Seen ...like LTE!
		}
	
		return networkClass;
	}
	
	
	public static String getNetworkClassName (int networkClass) {
		String networkClassName;
		
		switch (networkClass) {
			case NETWORK_CLASS_2_G: networkClassName = "2G"; break;
			case NETWORK_CLASS_3_G: networkClassName = "3G"; break;
			case NETWORK_CLASS_4_G: networkClassName = "4G"; break;
			default: networkClassName = "UNKNOWN (" + networkClass + ")";
		}
		
		return networkClassName;
	}
	
	
	public static String getNetworkTypeName (int networkType) {
		String networkTypeName;
		
		switch (networkType) {
			case NETWORK_TYPE_GSM:	networkTypeName = "GSM"; break;										// 0x10
			case TelephonyManager.NETWORK_TYPE_GPRS:	networkTypeName = "GPRS"; break;				// 0x01
			case TelephonyManager.NETWORK_TYPE_EDGE:	networkTypeName = "EDGE"; break;				// 0x02
			case TelephonyManager.NETWORK_TYPE_UMTS:	networkTypeName = "UMTS"; break;				// 0x03
			case TelephonyManager.NETWORK_TYPE_HSDPA:	networkTypeName = "HSDPA"; break;				// 0x08
			case TelephonyManager.NETWORK_TYPE_HSPA:	networkTypeName = "HSPA"; break;				// 0x0a
			case TelephonyManager.NETWORK_TYPE_HSUPA:	networkTypeName = "HSUPA"; break;				// 0x09
			case TelephonyManager.NETWORK_TYPE_CDMA:	networkTypeName = "CDMA"; break;				// 0x04
			case TelephonyManager.NETWORK_TYPE_1xRTT:	networkTypeName = "CDMA - 1xRTT"; break;		// 0x07
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	networkTypeName = "CDMA - EvDo rev. 0"; break;	// 0x05
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	networkTypeName = "CDMA - EvDo rev. A"; break;	// 0x06
			case NETWORK_TYPE_EVDO_B: networkTypeName = "CDMA - EvDo rev. B"; break;					// 0x0c
			case NETWORK_TYPE_EHRPD: networkTypeName = "CDMA - eHRPD"; break;							// 0x0e
			case TelephonyManager.NETWORK_TYPE_IDEN:	networkTypeName = "iDEN"; break;				// 0x0b
			case NETWORK_TYPE_HSPAP: networkTypeName = "HSPA+"; break;									// 0x0f
			case NETWORK_TYPE_LTE:	networkTypeName = "LTE"; break;										// 0x0d
			default: networkTypeName = "UNKNOWN";
		}
		
		return networkTypeName;
	}
	
	
	public static boolean isOn4G (Context context) {
		return getNetworkSubtype(context) == NETWORK_TYPE_LTE;
	}


	public static boolean isOn4GRelax (Context context) {
		int netSubtype =  getNetworkSubtype(context);
		// Unlike isOn4G, HSPA+ also counts here.
		return netSubtype == NETWORK_TYPE_LTE || netSubtype == NETWORK_TYPE_HSPAP;
	}

	
	public static boolean isConnectionFast (final int connectionType, final int mobileType) {
		boolean isFast;
	
		switch (connectionType) {
			case TYPE_WIFI:
			case TYPE_WIMAX:	isFast = true; break;
			// Only TYPE_MOBILE looks at the subtype. Other mobile types such as MMS or HIPRI fall
			// to the default and count as slow.
			case TYPE_MOBILE:	isFast = isMobileConnectionFast(mobileType); break;
			default:			isFast = false;
			}
	
		return isFast;
	}
	
	
	// Return true if the specified mobile network type (i.e. EDGE, GPRS, etc.) can be considered as "fast" or not.
	public static boolean isMobileConnectionFast(final int type) {
		boolean isFast;
	
		switch (type) { 
			case TelephonyManager.NETWORK_TYPE_EDGE:	isFast = false; break;   	/// GPRS, EDGE...
			case TelephonyManager.NETWORK_TYPE_GPRS:	isFast = false; break; 		/// ...considered as slow
			case TelephonyManager.NETWORK_TYPE_UMTS:	isFast = true; break;
	
			case TelephonyManager.NETWORK_TYPE_CDMA: 	isFast = false; break;    	/// from CDMA to iDEN...
			case TelephonyManager.NETWORK_TYPE_IDEN: 	isFast = false; break;
			
			case NETWORK_TYPE_LTE:		isFast = true; break;    	/// LTE, EDRP... fast
			case TelephonyManager.NETWORK_TYPE_EVDO_A: 	isFast = true; break;    	/// from EvDO to HSUPA...
			case TelephonyManager.NETWORK_TYPE_EVDO_0: 	isFast = true; break;
			case NETWORK_TYPE_EVDO_B: 	isFast = true; break;
			case NETWORK_TYPE_EHRPD: 	isFast = true; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: 	isFast = true; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: 	isFast = true; break;
			case NETWORK_TYPE_HSPAP: 	isFast = true; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: 	isFast = true; break;
	
			// Subtypes not listed, including 1xRTT, GSM and unknown, are treated as slow.
			default:					isFast = false;
		}
	
		return isFast;
	}
	

	// Return the name of the interface where mobile networking data is transfered
	public static String getMobileNetworkInterfaceName (Context context) {
		return MobileNetwork.getInstance().getInterfaceName(context);
	}
	
	
	// This method returns the name of the interface where mobile networking data is transfered, using a method based on Android pseudo files
	public static String getMobileNetworkInterfaceNameViaPseudoFilesMethod (Context context) {
		String interfaceName = null;
	
		/// 1st->Take the 1st one from the app static interface name list
		for (String knownName : KNOWN_MOBILE_INTERFACE_NAMES) {
			if (isInterfaceValid(knownName)) {
				interfaceName = knownName;
				break;
			}
		}
	
		return interfaceName;
	}

	// Reset the mobile network interface name (to initiate a new discovery)
	public static void forgetMobileNetworkInterfaceName () {
		MobileNetwork.getInstance().forgetInterfaceName();
	}
	
	
	// Return the description of the interface where mobile networking data is transfered
	public static String getMobileNetworkInterfaceDesc (Context context) {
		return MobileNetwork.getInstance().getInterfaceDesc(context);
	}


	public static String getWimaxNetworkInterfaceName (Context context) {
		return WimaxNetwork.getInstance().getInterfaceName(context);
	}

	public static String getWimaxNetworkInterfaceNameViaPseudoFilesMethod (Context context) {
		String interfaceName = null;

		/// 1st->Take the 1st one from the app static interface name list
		for (String knownName : KNOWN_WIMAX_INTERFACE_NAMES) {
			if (isInterfaceValid(knownName)) {
				interfaceName = knownName;
				break;
			}
		}

		return interfaceName;
	}

	// Return the description of the interface where Wimax networking data is transfered
	public static String getWimaxNetworkInterfaceDesc (Context context) {
		return WimaxNetwork.getInstance().getInterfaceDesc(context);
	}



	public static List<String> getWifiAccessPoints(Context context, String currentNetwork) {
		WifiManager wifiManager = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
	
		List<ScanResult> 
			wifiScanResults = null;
	
		try {
			wifiScanResults = wifiManager.getScanResults();
		}
		catch (Exception e) {
			/// Ignore this error!
		}
		if (wifiScanResults != null) {
			/// Sort wifi scan results by RSSI (strongest signals appear first)
			Collections.sort(wifiScanResults, new Comparator<ScanResult>() {
									              @Override
									              public int compare (ScanResult sr1, ScanResult sr2) {
									                  return sr2.level - sr1.level;
									              }
									         });
		}
		else {
			// A failed or null scan is treated as an empty scan, so configured networks are still
			// listed.
			wifiScanResults = new ArrayList<ScanResult>();
		}
		
		List<String>
			wifiSsids = new ArrayList<String>();
		Map<String,String>
			ssidsSeen = new HashMap<String,String>();  /// a map from an already seen SSID to the matching BSSID
		
		/// 1st->Add all SSID from scan results
		for (ScanResult scanResult : wifiScanResults) {
			String ssid = scanResult.SSID;
			
			// Entries are de-duplicated by SSID, and only the first (strongest) entry is kept.
			// Empty or null SSIDs, such as hidden networks, are skipped.
			if (ssid != null && ssid.length() > 0 && !ssidsSeen.containsKey(ssid)) {
				wifiSsids.add(ssid);
				ssidsSeen.put(ssid, scanResult.BSSID);
			}
		}
		
		/// 2nd->Add all configured SSID
		List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
		
		if (wifiConfigurations != null) {
			for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
				String ssid = wifiConfiguration.SSID;

				if (ssid != null) { /// => the SSID of a configured network may be null
					ssid = Util.stripChar(ssid, '"');  /// => configured SSIDs may be quoted
					
					// Configured networks come after all scanned ones and are compared after quote
					// removal, so a saved network already in range is not listed twice.
					if (ssid.length() != 0 && !ssidsSeen.containsKey(ssid)) {
						wifiSsids.add(ssid);
						ssidsSeen.put(ssid, wifiConfiguration.BSSID);
					}
				}
			}
		}
		
		/// 3rd->Also add the current network if present
		if (currentNetwork != null && currentNetwork.length() > 0 && !ssidsSeen.containsKey(currentNetwork)) {
			// The current network goes to the front only if it was not already seen. Otherwise it
			// keeps its position in signal order.
			wifiSsids.add(0, currentNetwork);
		}
		
		return wifiSsids;
	}
	
	
	// Return the SSID of the currently connected wifi network. This method return null if there is no SSID or the device is not connected to an WiFi network.
	public static String getWifiSsid (Context context) {
		String ssid = null;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			if (wifiInfo != null) {
				// Surrounding spaces are trimmed before the quotes are removed. An SSID that
				// becomes empty is reported as null.
				ssid = wifiInfo.getSSID().trim();

				ssid = Util.stripChar(ssid, '"');      // => WORKAROUND: Remove quotes!
				if (ssid.length() == 0) {
					ssid = null;
				}
			}
		}
	
		return ssid;
	}

	
	// Return the name of the interface where wifi data is transfered
	public static String getWifiNetworkInterfaceName (Context context) {
		return WifiNetwork.getInstance().getInterfaceName(context);
	}
	
	
	// This method returns the name of the interface where wifi network data is transfered, using a method based on Android pseudo files
	public static String getWifiNetworkInterfaceNameViaPseudoFilesMethod (Context context) {
		String interfaceName = null;
	
		/// 1st->Take the 1st one from the app static interface name list
		for (String knownName : KNOWN_WIFI_INTERFACE_NAMES) {
			if (isInterfaceValid(knownName)) {
				interfaceName = knownName;
				break;
			}
		}
	
		return interfaceName;
	}

	
	// Return the description of the interface where wifi data is transfered
	public static String getWifiNetworkInterfaceDesc (Context context) {
		return WifiNetwork.getInstance().getInterfaceDesc(context);
	}
	
	
	public static boolean isTetheringViaWifi (Context context) {
		return getWifiTetheringInterfaceName(context) != null;
	}

	
	// Return the name of the device interface used for Wifi tethering
	public static String getWifiTetheringInterfaceName (Context context) {
		return getWifiTetheringInterfaceName(getTetheredIfaces(context));
	}

	public static String getWifiTetheringInterfaceName(final String[] tetheredInterfaces) {
		String interfaceName = null;
		
		if (tetheredInterfaces != null) {
			// The first tethered interface, in the order the system reports them, that appears in
			// the known list is returned.
			for (String tetheredIface : tetheredInterfaces) {
				boolean found = false;
				
				for (String tetheredDeviceIface : TETHERED_WIFI_INTERFACE_NAMES) {
					if (tetheredIface.equals(tetheredDeviceIface)) {
						found = true;
						break;
					}
				}
				
				if (found) {
					interfaceName = tetheredIface;
					break;
				}
			}
		}
		
		return interfaceName;
	}
	
	
	public static boolean isTetheringViaUsb (Context context) {
		return getUsbTetheringInterfaceName(context) != null;
	}

	
	/// Return the name of the device interface used for USB tethering
	public static String getUsbTetheringInterfaceName (Context context) {
		return getUsbTetheringInterfaceName(getTetheredIfaces(context));
	}

	
	public static String getUsbTetheringInterfaceName(final String[] tetheredInterfaces) {
		String interfaceName = null;

		if (tetheredInterfaces != null) {
			for (String tetheredIface : tetheredInterfaces) {
				boolean found = false;

				for (String tetheredDeviceIface : TETHERED_USB_INTERFACE_NAMES) {
					if (tetheredIface.equals(tetheredDeviceIface)) {
						found = true;
						break;
					}
				}

				if (found) {
					interfaceName = tetheredIface;
					break;
				}
			}
		}

		return interfaceName;
	}

	
	public static boolean isTetheringViaBluetooth (Context context) {
		return getBluetoothTetheringInterfaceName(context) != null;
	}

	
	/// Return the name of the device interface used for Bluetooth tethering
	public static String getBluetoothTetheringInterfaceName (Context context) {
		return getBluetoothTetheringInterfaceName(getTetheredIfaces(context));
	}
		
	public static String getBluetoothTetheringInterfaceName (final String[] tetheredInterfaces) {
		String interfaceName = null;

		if (tetheredInterfaces != null) {
			for (String tetheredIface : tetheredInterfaces) {
				boolean found = false;

				for (String tetheredDeviceIface : TETHERED_BLUETOOTH_INTERFACE_NAMES) {
					if (tetheredIface.equals(tetheredDeviceIface)) {
						found = true;
						break;
					}
				}

				if (found) {
					interfaceName = tetheredIface;
					break;
				}
			}
		}

		return interfaceName;
	}

	
	// Return true if the device is sharing its Internet connection (using either wifi, USB or Bluetooth)
	public static boolean isTetheringInternet (Context context) {
		return isTetheringViaWifi(context) || isTetheringViaUsb(context) || isTetheringViaBluetooth(context); 
	}

	
	// Call Android getTetheredIfaces if available...
	public static String[] getTetheredIfaces (Context context) {
		String tetheredIFaces[] = null;
		
		// When the platform call is unavailable the result is null, and every tethering check then
		// reports no tethering.
		if (Compat.isGetThetheredIFacesMethodAvailable()) {
			tetheredIFaces = Compat.getTetheredIfaces(context);
		}
		
		return tetheredIFaces;
	}
	
	
	// Return the candidate interface names for the current Android app context. This method first examines the native Linux device
	//  file (i.e. /proc/<app PID>/net/dev) and, if that silently fails, it falls back to the /sys/class/net directory.
	public static List<String> getNetworkCandidateInterfaceNames (final boolean sort) {
		List<String>
			candidateInterfaceNames = getNetworkCandidateInterfaceNamesFromDevFile();

		// Fallback happens only on null, which is returned only after an IOException. An empty
		// list from a readable dev file is returned as it is.
		if (candidateInterfaceNames == null) {
			/// Note: getNetworkCandidateInterfaceNamesFromDevFile() silently fails, this is not abnormal and so no warning is emitted
            candidateInterfaceNames = getNetworkCandidateInterfaceNamesFromStatisticsDir();
		}
		
		if (sort && candidateInterfaceNames != null) {
			// Sorting is done in place on the list returned by whichever source succeeded.
			Collections.sort(candidateInterfaceNames);
		}
		
		return candidateInterfaceNames;
	}
	
	// Return the candidate interface names per examining the device statistics directory (/sys/class/net). The result may include false positive.
	public static List<String> getNetworkCandidateInterfaceNamesFromStatisticsDir () {
		List<String>
			candidateInterfaceNames = null;

		File[] candidateInterfaceDirs = new File(NET_INTERFACES_PARENT_DIR).listFiles(new FileFilter() {
																					@Override
																					public boolean accept (File dir) {
																						/// a) Check the file is a directory, it's 'statistics' subdir exists and the directory is not the loopback interface...
																						if (dir.isDirectory()) {	
																							String ifName = dir.getName();		
																							if (!ifName.equals("lo") && !ifName.startsWith("dummy") && !ifName.equals("sit0")) {
																								if (new File(dir, "statistics").exists()) {
																									return true;
																								}
																							}
																						}
																						return false;
																					}
																				});
		// listFiles returns null when the directory cannot be listed, and this method then returns
		// null as well.
		if (candidateInterfaceDirs != null) {
			candidateInterfaceNames = new ArrayList<String>();
			
			for (File candidateInterfaceDir : candidateInterfaceDirs) {		
				candidateInterfaceNames.add(candidateInterfaceDir.getName());  ///...the directory name is the interface name, e.g. wlan0
			}
		}

		return candidateInterfaceNames;
	}
	
	public static List<String> getNetworkCandidateInterfaceNamesFromDevFile () {
		List<String>
			candidateInterfaceNames = new ArrayList<String>();
			
		String
			netDevFilePathname = String.format("/proc/%d/net/dev", android.os.Process.myPid());
				
		try {
			BufferedReader netDevFile = new BufferedReader(new FileReader(netDevFilePathname));

			String line;
			int no = 0;
			StringBuilder sb = new StringBuilder();

			try {
				while ((line = netDevFile.readLine()) != null) {
					no ++;
					if (no >= 3) {  ///...skip the 2 first lines which are headers
						int pos = 0;

						// Skip leading spaces
						for (;;) {
							char ch = line.charAt(pos);
							
							if (ch != ' ' && ch != '\t') {
								break;
							}
							pos ++;
						}
					
						// Extract the interface name
						sb.setLength(0);
						for (;;) {
							char ch = line.charAt(pos++);

							if (ch == ':') {
								break;
							}
							sb.append(ch);
						}

						String  candidateInterfaceName = sb.toString();

						// These names are excluded here, just as in the statistics-directory scan,
						// so both sources give comparable candidate lists.
						if (!candidateInterfaceName.equals("lo")      /// skip loopback
							&&	!candidateInterfaceName.startsWith("dummy") /// skip dummy network interfaces
							&&	!candidateInterfaceName.equals("sit0")      /// skip the sit0 interface
							) {
							candidateInterfaceNames.add(candidateInterfaceName);
						}
					}
				}
			}
			finally {
				netDevFile.close();
			}
		}
		catch (IOException e) {
			candidateInterfaceNames = null;
		}
		
		return candidateInterfaceNames;
	}
	
	public static String getActiveVpnInterfaceName(Context context) {
		List<String> interfaces = NetHelper.getNetworkCandidateInterfaceNames(false);
		if (interfaces != null){
			for (String interfaceName : interfaces) {
				for (String ifName : KNOWN_VPN_INTERFACE_NAMES) {
					//if this VPN interface is the mobile interface and the mobile network is connected then
					// the VPN interface is not active (but the phone just has MobileData active)
					if (ifName.equals(interfaceName)
							&& (!ifName.equals(MobileNetwork.getInstance().getInterfaceName(context))
								|| !NetHelper.isConnectedToInternetViaMobile(context))) {
						return ifName;
					}
				}
			}
		}
		return null;
	}

	public static boolean isVpnActive(Context context){
		return getActiveVpnInterfaceName(context) != null;
	}


	// Return cumulated receive/transmit traffic numbers of the specified network interface AS SEEN BY THE ANDROID OS, from bytes 0. The numbers are returned in an array of 2 long
	//   as such:
	//     result[0]--> number of received bytes
	//     result[1]--> number of transmitted bytes
	//   The method first tries to read the traffic values from /sys/class/net/<network_interface>/statistics/<rx|tx>_bytes pseudo files. If it fails (typically because the file does not exists),
	//   it falls back to /proc/<app_pid>/net/dev.
	public static long[] getInterfaceTrafficNumbersFromAndroidPseudoFiles(String interfaceName) {
		long[] trafficNumbers = null;

		// Both rx_bytes and tx_bytes must be read successfully. If either fails, the result is
		// null and the dev file is tried.
		trafficNumbers = getInterfaceTrafficNumbersFromStatisticsDir(interfaceName);
		if (trafficNumbers == null) {
			trafficNumbers = getInterfaceTrafficNumbersFromDevFile(interfaceName);
		}

		return trafficNumbers;
	}

	public static long[] getInterfaceTrafficNumbersFromStatisticsDir(String interfaceName) {
		long[] trafficNumbers;

		String
			fmt = NET_INTERFACES_PARENT_DIR + "%s/statistics",
			ifStatsDirPathname = String.format(fmt, interfaceName),
			rcvBytesFilePathname = ifStatsDirPathname + "/rx_bytes",
			xmtBytesFilePathname = ifStatsDirPathname + "/tx_bytes";

		try {
			BufferedReader rcvBytesFile = new BufferedReader(new FileReader(rcvBytesFilePathname), 1000);
			long rcvBytes;
			try {
				String line = rcvBytesFile.readLine();
				rcvBytes = Long.parseLong(line);
			}
			finally {
				rcvBytesFile.close();
			}

			BufferedReader xmtBytesFile = new BufferedReader(new FileReader(xmtBytesFilePathname), 1000);
			long xmtBytes;
			try {
				String line = xmtBytesFile.readLine();
				xmtBytes = Long.parseLong(line);
			}
			finally {
				xmtBytesFile.close();
			}

			trafficNumbers = new long[2];
			trafficNumbers[0] = rcvBytes;
			trafficNumbers[1] = xmtBytes;
		} catch (IOException e) {
			trafficNumbers = null;
		}

		return trafficNumbers;
	}

	/**
	 * Return cumulated receive/transmit traffic numbers of the specified network interface, from bytes 0. The numbers are returned in an array of 2 long
	 *   as such:
	 *     result[0]--> number of received bytes
	 *     result[1]--> number of transmitted bytes
	 *   The method evaluates all traffic related to these device interfaces as read from the app-level kernel functions available from the /proc pseudo directory.
	 *   Return null if the traffic numbers can't be found (particularly when the pseudo file can't be opened and read).
	 *   An example of system file being read with useful traffic values for the eth0 interface:
	 *      cat /proc/4735/net/dev (4735 is the PID of the 'com.android.browser' process)
	 *       Inter-|   Receive                                                |  Transmit
	 *        face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed
	 *           lo:7908223 66869    0    0    0     0          0         0  7908223 66869    0    0    0     0       0          0
	 *         dummy0:0       0    0    0    0     0          0         0        0       0    0    0    0     0       0          0
	 *           eth0:5270088 6289    0    0    0     0          0         0   559656    2650   0    0    0     0       0          0
	 *         dummy1:0       0    0    0    0     0          0         0        0       0    0    0    0     0       0          0
	 *           sit0:0       0    0    0    0     0          0         0        0       0    0    0    0     0       0          0
	 */
	public static long[] getInterfaceTrafficNumbersFromDevFile(String interfaceName) {
		long[] trafficNumbers;
		
		String
			netDevFilePathname = String.format("/proc/%d/net/dev", android.os.Process.myPid()),
			ifName = interfaceName + ':';
		
		try {
			BufferedReader netDevFile = new BufferedReader(new FileReader(netDevFilePathname));
			try {
				trafficNumbers = null; /// initially, assume the file does not contain traffic values for the specified interface name
				
				lines:
				for (;;) {
					String line = netDevFile.readLine();
					if (line == null) {  /// => be prepared for broken files...
						break;
					}
					
					int pos =  0;
					
					/// Skip heading spaces
					cp1:
					for(;; pos ++) {
						char ch = line.charAt(pos);
						
						if (ch != ' ' && ch != '\t') {
							/// Try at current position
							if (line.indexOf(ifName, pos) == pos) {
								pos += ifName.length();
								
								/// Skip trailing spaces
								cp2:
								for (;; pos ++) {
									ch = line.charAt(pos);

									if (ch != ' ' && ch != '\t') {
										break cp2;
									}
								}
								
								/// We have found the desired interface! Extract traffic numbers...
								String trafficValuesSpec = line.substring(pos);				

								// The traffic values are separated from each other with one or more spaces
								String[] trafficValues = RE_DEV_FILE_VALUE_SEPARATOR.split(trafficValuesSpec);
								// Sixteen values are eight receive plus eight transmit columns. A
								// line with fewer fields leaves the result null, and the search
								// stops anyway.
								if (trafficValues.length >= 16) {  ///...one need at least 16 values to extract the receive/transmit traffic numbers
									/// Parse traffic values
									try {
										// Field 0 is received bytes and field 8 is transmitted
										// bytes, after the eight receive columns. In the eth0
										// example above this gives rx = 5270088 and tx = 559656.
										long
											rcvBytes = Long.parseLong(trafficValues[0]),
											xmtBytes = Long.parseLong(trafficValues[8]);
										
										trafficNumbers = new long[2];
										trafficNumbers[0] = rcvBytes;
										trafficNumbers[1] = xmtBytes;		
									}
									catch (NumberFormatException e) {
										if (Log.isLoggable(TAG, Log.DEBUG)) {
											Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Invalid traffic number(s) in line \"%s\"", line));
										}
										trafficNumbers = null;
									}	
								}
								else { // Not enough values
									if (Log.isLoggable(TAG, Log.DEBUG)) {
										Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Not enough fields (got %d, 16 required) in line \"%s\"", trafficValues.length, line));
									}
								}
								
								/// Only the first line of the interface is considered
								break lines;
							}
							else {
								/// Interface name does not match => skip the entire line and try next one
								break cp1;
							}
						}
					}
					/// loops to read another LF
				}
			}
			finally {
				try {
					netDevFile.close();
				}
				catch (IOException e) { }  /// ignore error at this level	
			}
		}
		catch (IOException e) {
			trafficNumbers = null;
		}
		
		return trafficNumbers;
	}


	//
	// Ensure the new value is bigger than or equal to the last value. If not, consider the counter has been reset (to 0) in the meantime
	//
	public static long adjustLastCtrValueIfNeeded(final long lastValue, final long newValue) {
		assert lastValue >= 0;
	
		// This keeps lastValue when the new reading is -1 or has grown, and otherwise takes
		// newValue. For example, last 500 and new 800 gives 500, last 500 and new 100 gives 100,
		// and new -1 gives 500.
		return newValue == -1 || lastValue < newValue ? lastValue : newValue;
	}
	
	
	/**
	 * Valid here means its byte counters can be read from either pseudo-file source, not that it
	 * carries traffic.
	 */
	private static boolean isInterfaceValid (final String interfaceName) {
		return getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName) != null;
	}

	private static class IfaceStats {
		private static long
			UNDETERMINED = -1;

		public long
			rx,
			tx,
			rx0,
			tx0,
			total;
		public String
			name;

		IfaceStats(String ifaceName) {
			name = ifaceName;

			// resetCtrs must come first so that the updateTraffic call below records the
			// creation-time counters as the baseline rather than computing a total.
			resetCtrs();
			updateTraffic();
		}

		void updateTraffic() {
			long[] ctrs = getInterfaceTrafficNumbersFromAndroidPseudoFiles(name);

			// If the counters cannot be read, rx, tx and total keep their previous values.
			if (ctrs != null) {
				// UNDETERMINED in rx0 means no baseline yet, so this reading becomes the baseline
				// and total restarts at 0. Later readings give total as growth since the baseline.
				// For example, with rx0=1000, tx0=200, rx=5000 and tx=700, total is 4500.
				if (rx0 == UNDETERMINED) {
					rx0 = rx = ctrs[0];
					tx0 = tx = ctrs[1];
					total = 0;
				}
				else {
					rx = ctrs[0];
					tx = ctrs[1];
					total = rx-rx0 + tx-tx0;
				}
			}
		}

		/**
		 * This only marks the baseline as unknown. The next updateTraffic takes a fresh baseline,
		 * so traffic already counted is dropped.
		 */
		void resetCtrs() {
			rx0 = UNDETERMINED;
			total = 0;
		}
	}

	private static class NetworkInterfaceFinder extends Thread {
		private final static String
			TAG = "3gw.netInterfaceFinder";
		private final static int
			LOG_LEVEL = Log.DEBUG;
		private static final long
			DEFAULT_MIN_TRAFFIC = 20 * 1024, /// 20KB
			DEFAULT_CHECK_INTERVAL_MS = 5 * 1000; /// every 5s
		private static final int
			DEFAULT_WAIT_TIME_BEFORE_NEW_ATTEMPT_MS = 10 * 1000, /// thread waits 10s before retries
			DEFAULT_MAX_ATTEMPTS = 5;

		private static Lock
			broadcastReceiverLock = new ReentrantLock();
		private static Condition
			connectivityChange = broadcastReceiverLock.newCondition();
		private static boolean
			broadcastReceiverRegistered = false;
		private static BroadcastReceiver
			broadcastReceiver = new BroadcastReceiver() {

									@Override
									public void onReceive(Context context, Intent intent) {
										if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

											NetworkInterfaceFinder.broadcastReceiverLock.lock();
											try {
												// signalAll wakes every finder thread blocked in
												// waitForConnectionAndNotTethering, whatever network
												// each one watches. Each thread then re-checks its
												// own state.
												NetworkInterfaceFinder.connectivityChange.signalAll();
											} finally {
												NetworkInterfaceFinder.broadcastReceiverLock.unlock();
											}
										}
									}
								};

		private Context
			context;
		private NetworkType
			network;
		private long
			minTraffic,
			checkIntervalMs,
			waitTimeBeforeNewAttemptMs;
		private int
			maxAttempts;

		// constructor
		public NetworkInterfaceFinder(Context context, NetworkType network, long minTraffic, long checkIntervalMs, int waitTimeBeforeNewAttemptMs, int maxAttempts) {
			this.context = context;
			this.network = network;
			this.minTraffic = minTraffic;
			this.checkIntervalMs = checkIntervalMs;
			this.waitTimeBeforeNewAttemptMs = waitTimeBeforeNewAttemptMs;
			this.maxAttempts = maxAttempts;

			// The thread name is built from the type name, e.g. "MobileIfaceFinder".
			setName(String.format("%sIfaceFinder", this.network.getTypeName()));

			// Listen to Android network change event
			registerConnectivityChangeReceiver(context);
		}

		// Secondary constructor

		/**
		 * Instanciate an interface finder for a specified device network
		 * @param context a context to use for the interface name discovery
		 * @param network the device network for which interface name discovery is carried out
		 */
		public NetworkInterfaceFinder (Context context, NetworkType network) {
			this(context, network, DEFAULT_MIN_TRAFFIC, DEFAULT_CHECK_INTERVAL_MS, DEFAULT_WAIT_TIME_BEFORE_NEW_ATTEMPT_MS, DEFAULT_MAX_ATTEMPTS);
		}

		@Override
		public void run () {
			String
				networkTypeName = network.getTypeName();

			log("Finder thread started to discover the %s interface", networkTypeName);

			// The first wait passes no stats, so nothing is reset. It only delays building
			// candidates until the expected network is up.
			if (waitForConnectionAndNotTethering(null)) {
				// Create the list of interface stats (one per candidate interface)
				List<IfaceStats>
					stats = new ArrayList<IfaceStats>();

				List<String> candidateIfNames = getNetworkCandidateInterfaceNames(false);
				if (candidateIfNames != null) {
					for (String ifaceName : candidateIfNames) {
						// Use only potential good interfaces
						if (network.isInterfacePlausible(ifaceName)) {
							stats.add(new IfaceStats(ifaceName));
						}
					}
				}

				if (!stats.isEmpty()) {
					boolean
						done = false;
					String
						actualIface = null;

					attemptsLoop:
					for (int attempts = 0; !done && attempts < maxAttempts; ++ attempts) {
						log("Attempt #%d: Collecting %s traffic stats...", attempts + 1, networkTypeName);

						// Each pass of this loop first blocks until the network is connected with
						// no USB or Wifi tethering. It returns false only on interruption, which
						// falls through to the return below without setting any interface name.
						while(waitForConnectionAndNotTethering(stats)) {  // Even if tethering is not satisfied initially, no worry :-)
							// 1st->Update stats for all candidate interfaces
							actualIface = null;

							long maxActualIfaceTraffic = 0;
							for (IfaceStats iface : stats) {
								iface.updateTraffic();

								if (iface.total > maxActualIfaceTraffic) {
									maxActualIfaceTraffic = iface.total;
									actualIface = iface.name;
								}
							}
							// With the default minimum of 20 * 1024 = 20480 bytes, an interface
							// must have moved at least that many bytes since its baseline before a
							// winner is considered.
							boolean
								trafficFound = maxActualIfaceTraffic >= minTraffic;

							// 2nd->If traffic is big enough on 1 interface, then check if that interface is the only one with a significant traffic
							if (!trafficFound) {
								// No traffic => watch again after a while
								try {
									sleep(checkIntervalMs);
								}
								catch (InterruptedException e) {	
									/// thread stopped during sleeping => no need to watch anymore!
									return;
								}
							}
							if (trafficFound) {
								// A traffic, but is the candidate interface unique? :-))
								// => First check the network is still connected and tethering activity has not started in the meantime...
								if (!isConnectedAndNotTethering()) {
									log("->Done watching! Found interface(s) with traffic but network connectivity has changed at the last moment => IGNORE interface(s).");
									// This abandons the current attempt and moves to the next one.
									// The counters are not reset here, so the next pass keeps the
									// same baselines.
									continue attemptsLoop;
								}

								log("->Done watching! The winner %s interface is %s with %d bytes exchanged", networkTypeName, actualIface, maxActualIfaceTraffic);

								List<IfaceStats>
									trafficIfaces = new ArrayList<IfaceStats>();

								for (IfaceStats iface : stats) {
									// Any interface with non-zero growth counts as active, however
									// small. The winner is accepted only when it is the sole
									// active one. For example, rmnet0 at 25000 bytes with every
									// other candidate at 0 is accepted, but add wlan0 at 300 bytes
									// and the attempt is retried.
									if (iface.total > 0) {
										trafficIfaces.add(iface);
									}
								}
								if (trafficIfaces.size() == 1) {
									done = true;
								}
								else {
									// Log list of candidate interfaces
									Collections.sort(trafficIfaces, new Comparator<IfaceStats>() {
										@Override
										public int compare (IfaceStats ifaceStats1, IfaceStats ifaceStats2) {
											// The sort only orders the log message by traffic,
											// largest first. It does not affect which interface
											// wins.
											return (int)(ifaceStats2.total - ifaceStats1.total); // Descending order
										}
									});

									final StringBuilder
										details = new StringBuilder();
									for (IfaceStats iface : trafficIfaces) {
										if (details.length() > 0) {
											details.append(", ");
										}

										details.append(iface.name).append(" (").append(iface.total).append(" bytes)");
									}

									log("WARNING! More than one candidate %s interface was found active: %s", networkTypeName, details.toString());

									// No sleep or reset follows the final attempt, because the
									// loop ends right after it.
									if (attempts < maxAttempts - 1) {
										log("will try again after %s seconds...", waitTimeBeforeNewAttemptMs / 1000);
										try {
											sleep(waitTimeBeforeNewAttemptMs);
										}
										catch (InterruptedException e) {
											return;
										}

										// All baselines are reset after the pause so the next
										// attempt measures only fresh traffic.
										for (IfaceStats iface : stats) {
											iface.resetCtrs();
										}
									}
								}
								// Jumping to the next attempt increments the counter even when
								// done is true. The loop condition then ends the loop, and
								// actualIface still holds the winner.
								continue attemptsLoop;
							}
						}  /// =>wait for network connexion loop

						// Thread interrupted while waiting for the network connection
						return;
					}

					if (done) {
						// The name is set with DYNAMIC, which makes setInterfaceName persist it
						// for later runs.
						network.setInterfaceName(context, actualIface, NetworkType.InterfaceDiscoveryMethod.DYNAMIC);
					}
					else {
						log("Unable to determine the %s interface name after %d attempts, give up.", networkTypeName, maxAttempts);
					}
				}
				else {
					log("Unable to determine the interface name: no candidate interface, give up.");
				}
			}
		}

		private boolean waitForConnectionAndNotTethering(final List<IfaceStats> stats) { // Return false if the thread has been interrupted, true otherwise
			boolean
				waitingForConnexion = false;
			String
				networkTypeName = network.getTypeName();

			broadcastReceiverLock.lock();
			try {
				// The condition is re-tested after every wake-up, because a connectivity broadcast
				// may concern another network, or the state may still not fit. await() must run
				// while broadcastReceiverLock is held, and it releases the lock while blocked.
				while (!isConnectedAndNotTethering()) {
					if (!waitingForConnexion) {
						log("Waiting for %s connection and no tethering...", networkTypeName);  // NOT tethering needed because, for instance, a WiFi interface is found even if the device is connected to mobile and sharing its Internet connectivity through WiFi
						waitingForConnexion = true;
					}
					try {
						connectivityChange.await();
					}
					catch (InterruptedException e) {
						/// thread stopped during network change wait
						return false;
					}
				}
			}
			finally {
				broadcastReceiverLock.unlock();
			}

			if (waitingForConnexion) {
				log("Connected to %s (no tethering)", networkTypeName);
			}

			// Counters are reset only if the thread actually had to wait. Traffic counted while
			// disconnected or tethering would otherwise skew the comparison.
			if (stats != null && waitingForConnexion) {
				// Reset traffic stats
				for (IfaceStats iface : stats) {
					iface.resetCtrs();
				}

				log("%s stats reset.", networkTypeName);
			}

			return true;
		}

		// Return true if the device is under the expected connection state and is the network is not tethering
		private boolean isConnectedAndNotTethering () {
			return network.isConnected(context)
						&& !NetHelper.isTetheringViaUsb(context)     // NOT isTetheringInternet(context) just in case a WiFi interface is found even if the device tethers through Bluetooth
						&& !NetHelper.isTetheringViaWifi(context);
		}

		/**
		 * Start to receive Android connectivity change event at app-level. Note that the caller is responsible to
		 * unregister later (using unregisterConnectivityChangeReceiver). This is not done automatically
		 * @param context the Android context (use for instance, with a Service context)
		 */
		private static void registerConnectivityChangeReceiver(Context context) {
			// The receiver and its flag are static, so it is registered once for all finders. It
			// stays registered until unregisterConnectivityChangeReceiver is called.
			if (!broadcastReceiverRegistered) {
				context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				broadcastReceiverRegistered = true;
			}
		}

		/**
		 * End receiving the Android connectivity change event
		 * @param context the Android context (use for instance, with a Service context)
		 */
		private static void unregisterConnectivityChangeReceiver(Context context) {
			if (broadcastReceiverRegistered) {
				context.unregisterReceiver(broadcastReceiver);
				broadcastReceiverRegistered = false;
			}
		}

		private void log(String formatString, Object... parameters) {
			// The message is formatted only if the level is loggable, so callers may pass
			// arguments freely.
			if (Log.isLoggable(TAG, LOG_LEVEL)) {
				String logMsg = String.format(formatString, parameters);

				Log.println(LOG_LEVEL, TAG, logMsg);
			}
		}
	}

	public interface NetworkChangeListener {
		/**
		 * Listener of changes occurring on a specific type of device network, e.g. Wifi or mobile. The interface name is usually changed the very first time it is set ;-)
		 * @param network the concerned type of device network
		 * @param ifaceName the network interface name
		 * @param ifaceCtrs the interface traffic counters
		 */
		public void onInterfaceNameChanged (NetworkType network, String ifaceName, long[] ifaceCtrs);
	}

	public interface NetworkType {
		/**
		 * Possible interface discovery method
		 */
		enum InterfaceDiscoveryMethod {
			NONE,
			KNOWN_INTERFACES,
			DYNAMIC,
			DYNAMIC_LOADED
		};

		//
		// Device network type constants
		//

		public static final String
			MOBILE = "Mobile",
			WIFI = "Wifi",
			WIMAX = "WIMAX";

		/**
		 * @return the network type name to be used within the app
		 */
		public String getTypeName ();

		/**
		 * @return the name to be used within app exception messages (e.g. displayed within the app context or originating from the app GUI)
		 */
		public String getACRAEntryName ();

		/**
		 * @return the Android Connectivity Manager(CM) network type
		 */
		public int getConnectivityManagerType ();

		/**
		 * @param context an Android context to be used by ths method (may be ignored)
		 * @return the platform-independent interface name for the this network on the current running device
		 */
		public String getDeviceInterfaceName (DeviceContext context);

		/**
		 * return true if the device runtime supports this network type (i.e. if a related network interface exists);
		 * false otherwise. It is guaranteed that this method is called before the interface name is set later
		 * @param context an Android context
		 * @return true if the device supports this network type
		 */
		public boolean deviceSupportsThisNetworkType(Context context);

		/**
		 * Set the interface name. If the new interface name differs from the current one, the NetworkChangeListener's
		 * (if any) will be notified.
		 * @param context an Android context (e.g. to record the name)
		 * @param interfaceName the interface name
		 * @param discoveryMethod the interface discovery method which leads to set the interface name
		 */
		public void setInterfaceName (Context context, String interfaceName, InterfaceDiscoveryMethod discoveryMethod);

		/**
		 * Return the name of the network interface which is the most plausible one to carry out the Internet traffic of the
		 * concerned type of device network.
		 * @param context an Android context to be used by this method (may be ignored)
		 * @return the network interface name, or null if unknown
		 */
		public String getInterfaceName (Context context);

		/**
		 * Reset the interface name, so next call to getInterfaceName() will try to return the
		 * current device's interface
		 * @param context an Android context (e.g. to remove any stored parameters related to this interface)
		 * @param forget true to really remove the interface name from the runtime context (e.g. to change the interface name for its discovery)
		 */
		public void forgetInterfaceName (Context context, boolean forget);

		/**
		 * Reset the interface name, so next call to getInterfaceName() will try to return the
		 * current device's interface
		 */
		public void forgetInterfaceName ();

		/**
		 * Log the interface name for this network type.
		 * @param context an Android context (used by this method)
		 */
		public void notifyInterfaceNameFound (Context context);

		/**
		 * Return a string describing the interface name used for the specified network type.
		 * @param context an Android context (used by this method)
		 * @return the interface description (e.g. "eth0/D"). This method is guaranteed to return non-null
		 */
		public String getInterfaceDesc (Context context);

		/**
		 * Returns whether the interface discovery method used on this device for the device network concerned is dynamic or static.
		 * @return InterfaceDiscoveryMethod.DYNAMIC* for a dynamic discovery; InterfaceDiscoveryMethod.KNOWN_INTERFACES otherwise
		 */
		public InterfaceDiscoveryMethod getInterfaceDiscoveryMethodUsed ();

		/**
		 * Returns wether or not this device network is connected
		 * @param context an Android app context
		 * @return true if the network is connected; false otherwise (network exists but is disconnected OR no such network)
		 */
		public boolean isConnected (Context context);

		/**
		 * check if an interface name is plausible or not
		 * @param  interfaceNameToCheck the interface name to check
		 * @return true or false whether the interface name is a plausible name for the specified network
		 */
		public boolean isInterfacePlausible (String interfaceNameToCheck);

		/**
		 * Register a listener which will receive any network interface name changes. Don't register same listener twice!
		 * @param listener
		 * @return true on success, false otherwise
		 */
		public boolean registerNetworkChangeListener (NetworkChangeListener listener);

		/**
		 * Unregister a listener which was registered before for receiving network name changes.
		 * @param listener
		 * @return true on success, false otherwise
		 */
		public boolean unregisterNetworkChangeListener (NetworkChangeListener listener);

	}

	/**
	 * Helper object and primary class for *network change events. A NetworkChangeListener can register to to it for
	 * getting interface names
	 */
	public static class WimaxNetwork extends NetworkTypeBaseImpl {
		protected static WimaxNetwork
				singleton;

		static {
			singleton = null;
		}

		/**
		 * Get the singleton instance
		 * @return the instance
		 */
		public static WimaxNetwork getInstance () {
			// Each getInstance creates the instance on first call and returns the same one
			// afterwards.
			if (singleton == null) {
				singleton = new WimaxNetwork();
			}

			return singleton;
		}

		private WimaxNetwork () {
			super(NetworkType.WIMAX, TYPE_WIMAX, false);
		}

		public String getDeviceInterfaceName (DeviceContext context) {
			return Constants.hostDevice.getWimaxNetworkInterfaceName(context);
		}
		public String getInterfaceDesc (Context context) {
			String
					desc = super.getInterfaceDesc(context);

			if (NetworkMonitor.useNetworkStatsFunctions(context)) {
				desc += " [use Api 6.0+]";
			}

			return desc;
		}

		public boolean isConnected (Context context) {
			return NetHelper.isConnectedToInternetViaWimax(context);
		}
	}
	/**
	 * Helper object and primary class for *network change events. A NetworkChangeListener can register to to it for
	 * getting interface names
	 */
	public static class MobileNetwork extends NetworkTypeBaseImpl {
		protected static MobileNetwork
			singleton;
	
		static {
			singleton = null;
		}
	
		/**
		 * Get the singleton instance
		 * @return the instance
		 */
		public static MobileNetwork getInstance () {
			if (singleton == null) {
				singleton = new MobileNetwork();
			}
			
			return singleton;
		}
	
		private MobileNetwork () {
			super(NetworkType.MOBILE, TYPE_MOBILE, true);
		}

		public String getDeviceInterfaceName (DeviceContext context) {
			return Constants.hostDevice.getMobileNetworkInterfaceName(context);
		}
		public String getInterfaceDesc (Context context) {
			String
				desc = super.getInterfaceDesc(context);

			if (NetworkMonitor.useNetworkStatsFunctions(context)) {
				desc += " [use Api 6.0+]";
			}
			else if (NetworkMonitor.useTrafficStatsFunctions(context)) {
				desc += " [use Api 2.2+]";
			}

			return desc;
		}

		public boolean isConnected (Context context) {
			return NetHelper.isConnectedToInternetViaMobile(context);
		}

		@Override
		public boolean isInterfacePlausible (String interfaceNameToCheck) {
			// This keeps wlan0 traffic from being chosen as the mobile interface during dynamic
			// discovery. Every other name is accepted.
			return !"wlan0".equals(interfaceNameToCheck);
		}
	}
	/**
	 * Helper object and primary class for *network change events. A NetworkChangeListener can register to to it for
	 * getting interface names
	 */
	public static class WifiNetwork extends NetworkTypeBaseImpl {
		protected static WifiNetwork
				singleton;

		static {
			singleton = null;
		}

		/**
		 * Get the singleton instance
		 * @return the instance
		 */
		public static WifiNetwork getInstance () {
			if (singleton == null) {
				singleton = new WifiNetwork();
			}

			return singleton;
		}

		private WifiNetwork () {
			super(NetworkType.WIFI, TYPE_WIFI, true);
		}

		public String getDeviceInterfaceName (DeviceContext context) {
			return Constants.hostDevice.getWifiNetworkInterfaceName(context);
		}
		public String getInterfaceDesc (Context context) {
			String
					desc = super.getInterfaceDesc(context);

			if (NetworkMonitor.useNetworkStatsFunctions(context)) {
				desc += " [use Api 6.0+]";
			}

			return desc;
		}

		public boolean isConnected (Context context) {
			return NetHelper.isConnectedToInternetViaWifi(context);
		}
	}
	/**
	 * Implementation of basic device network functions such as keeping track of the corresponding interface name, notifying
	 * a NetworkChangeListener if that interface name changes, etc.
	 */
	private static abstract class NetworkTypeBaseImpl implements NetworkType {
		// private field members
		protected static final String
                ITF_DYN_DISCOVERY_INDICATOR = "/D",
                ITF_DYN_LOADED_DISCOVERY_INDICATOR = "/DL",
                ITF_KNOWN_INTERFACES_DISCOVERY_INDICATOR = "";
		private static int
            LOG_LEVEL = Log.DEBUG;

		private String
			networkTypeName;
		private int
			connectivityManagerType;
		private Boolean
			deviceSupportsNetworkType;   // Set to null when not evaluated yet, otherwise is set to true or false
		protected String
			interfaceName; /// may be null if no discovery occurs/succeeds
		protected boolean useDynamicInterfaceDiscovery;
		protected InterfaceDiscoveryMethod
			interfaceDiscoveryMethodUsed;
		protected NetworkInterfaceFinder
			networkInterfaceFinder;
		private String
			ACRAEntryName;
		private List<WeakReference<NetworkChangeListener>>
				listeners;  /// Change listeners

		protected Object
			lock = new Object(); /// lock used to class's methods be thread-safe, especially in order to protect against concurrent access of network change listeners


		/**
		 * @param networkTypeName a name for this network type to be used as a convenient Map key (so the same network type can be handled by different implementations)
		 * @param connectivityManagerType a Connectivity Manager network type
		 * @param useDynamicInterfaceDiscovery if false and no static interface discovery is supported, any call to getInterfaceName() will result in a null return value
		 */
		protected NetworkTypeBaseImpl(String networkTypeName, int connectivityManagerType, boolean useDynamicInterfaceDiscovery) {
			this.networkTypeName = networkTypeName;
			ACRAEntryName = String.format("Net.%sInterface", networkTypeName);
			this.connectivityManagerType = connectivityManagerType;
			deviceSupportsNetworkType = null;
			interfaceName = null;

			this.useDynamicInterfaceDiscovery = false;
			switch (USE_DYN_DISCOVERY) {
				case DISABLED:
					break;
				case ENABLED:
					this.useDynamicInterfaceDiscovery = useDynamicInterfaceDiscovery;
					break;
				case ENABLED_ON_LOLLIPOP:
					// Dynamic discovery needs both this setting (SDK level 21 or higher) and a
					// subclass asking for it. WimaxNetwork passes false, so it always uses the
					// static name.
					if (Constants.androidSdkLevel >= 21) {
						this.useDynamicInterfaceDiscovery = useDynamicInterfaceDiscovery;
					}
			}

			interfaceDiscoveryMethodUsed = InterfaceDiscoveryMethod.NONE;
			networkInterfaceFinder = null;

			// Initialize listeners
			listeners = new ArrayList<WeakReference<NetworkChangeListener>>();
		}

		public String getTypeName() { return networkTypeName; }
		public String getACRAEntryName() { return ACRAEntryName; }

		public int getConnectivityManagerType() { return connectivityManagerType; }
		public boolean deviceSupportsThisNetworkType(Context context) {
			// The first answer is kept for the life of the object, so a network type that appears
			// later is not seen.
			if (deviceSupportsNetworkType == null) {
				// check in Android's connectivity manager that the network type exists

				ConnectivityManager
					cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				deviceSupportsNetworkType = new Boolean(cm.getNetworkInfo(connectivityManagerType) != null);
			}

			return deviceSupportsNetworkType.booleanValue();
		}

		public String getInterfaceName(Context context) {
			// Steps run in this order: the cached name, then the name saved by an earlier dynamic
			// discovery, then the device's static name. Only in that last case is a finder thread
			// started, and at most once per object, because networkInterfaceFinder is never
			// cleared.
			synchronized (lock) {
				String
					ifName = null;

				if (interfaceName != null) {
					ifName = interfaceName;
				}
				else if (deviceSupportsThisNetworkType(context)) {
					// Load the known interface name
					String
						knownName = null;

					if (useDynamicInterfaceDiscovery) {
						knownName = loadDynFoundInterfaceName(context);
					}
					if (knownName != null) {
						setInterfaceName(context, knownName, InterfaceDiscoveryMethod.DYNAMIC_LOADED);
					}
					else {
						// Use a statically defined interface name
						setInterfaceName(context, getDeviceInterfaceName(new DeviceContext(context)), InterfaceDiscoveryMethod.KNOWN_INTERFACES);

						// Start dynamic discovery (this will refine this initial interface name)
						if (useDynamicInterfaceDiscovery) {
							if (networkInterfaceFinder == null) {
								// The finder registers the shared connectivity receiver on this
								// context in its constructor.
								networkInterfaceFinder = new NetworkInterfaceFinder(context, this);

								networkInterfaceFinder.start();
							}
						}
					}

					ifName = interfaceName;
				}

				return ifName;
			}
		}

		public InterfaceDiscoveryMethod getInterfaceDiscoveryMethodUsed () {
			return interfaceDiscoveryMethodUsed;
		}
		public String getInterfaceDesc(Context context) {
			StringBuilder desc = new StringBuilder();

			// The suffix marks how the name was found: "rmnet0/D" for dynamic, "rmnet0/DL" for
			// loaded from storage, and plain "rmnet0" for a known interface. A null name gives
			// "(unknown)".
			if (interfaceName != null) {
				desc.append(interfaceName);

				// Add a suffix which precise the discovery method used if known
				String
					suffix;
				switch (interfaceDiscoveryMethodUsed) {
					case DYNAMIC:         suffix = (ITF_DYN_DISCOVERY_INDICATOR); break;
					case DYNAMIC_LOADED:  suffix = (ITF_DYN_LOADED_DISCOVERY_INDICATOR); break;
					case KNOWN_INTERFACES:suffix = (ITF_KNOWN_INTERFACES_DISCOVERY_INDICATOR); break;

					//...should not happen
					case NONE:
					default:              suffix = "";
				}

				desc.append(suffix);
			}
			else {
				desc.append(UNKNOWN_INTERFACE_NAME);
			}

			return desc.toString();
		}

		public void setInterfaceName(Context context, String interfaceName, InterfaceDiscoveryMethod discoveryMethod) {
			synchronized (lock) {
				boolean
					ifNameOrigChanged;
				// A null-to-name change counts as a change, a name-to-null change counts as a
				// change, and null-to-null does not.
				if (this.interfaceName == null) {
					ifNameOrigChanged = interfaceName != null;
				}
				else {
					ifNameOrigChanged = !this.interfaceName.equals(interfaceName);
				}

				this.interfaceName = interfaceName;
				interfaceDiscoveryMethodUsed = discoveryMethod;

				// Store the dynamic found interface name if allowed
				if (interfaceDiscoveryMethodUsed == InterfaceDiscoveryMethod.DYNAMIC && interfaceName != null) {
					storeDynFoundInterfaceName(context, interfaceName);
				}

				// If the interface name changes, notify listeners.
				if (ifNameOrigChanged && interfaceName != null) {
					long[]
						ctrs = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName);

					boolean
						hasWeakRef = false;
					// The lock order is always lock, then listeners. Register and unregister keep
					// the same order, and any new code holding both must too. Listener callbacks
					// run while both are held.
					synchronized (listeners) {
						for(WeakReference<NetworkChangeListener> ref : listeners) {
							NetworkChangeListener
								listener = ref.get();

							if (listener != null) {
								try {
									listener.onInterfaceNameChanged(this, interfaceName, ctrs);
								}
								catch (Exception e) {
									log("NetworkChangeListener.onInterfaceNameChanged() failed => ignored.");
								}
							}
							else {
								hasWeakRef = true;
							}
						}
						// Dead references are removed only after the loop, because removing them
						// while iterating the list would break the iteration.
						if (hasWeakRef) {
							purgeListeners();
						}
					}
				}

				// The log runs even when the name changed to null. In that case it shows
				// "(unknown)".
				if (ifNameOrigChanged) {
					notifyInterfaceNameFound(context);
				}
			}
		}

		@Override
		public boolean registerNetworkChangeListener(NetworkChangeListener listener) {
			boolean
				newListener;

			synchronized (lock) {
				purgeListeners();

				// Add the listener unless it was registered before
				synchronized (listeners) {
					newListener = true;
					for (WeakReference<NetworkChangeListener> ref : listeners) {
						// Duplicates are detected by identity. A second registration of the same
						// object returns false and adds nothing.
						if (ref.get() == listener) {
							newListener = false;
							break;
						}
					}

					if (newListener) {
						listeners.add(new WeakReference<NetworkChangeListener>(listener));
					}
				}
			}

			return newListener;
		}

		@Override
		public boolean unregisterNetworkChangeListener(NetworkChangeListener listener) {
			// Scan the list, trying to remove listener and a previously unreachable one
			boolean
				removed = false,
				hasWeakRef = false;

			synchronized (lock) {
				synchronized (listeners) {
					for (WeakReference<NetworkChangeListener> ref : listeners) {
						NetworkChangeListener l = ref.get();

						if (l == null) {
							hasWeakRef = true;
						}
						else if (l == listener) {
							// The loop stops at the first match. Clearing the reference lets
							// purgeListeners remove it along with any dead entries found.
							ref.clear();		// Just in case, clear the weak ref
							removed = true;
							break;
						}
					}

					// Purge listener list if needed
					if (removed || hasWeakRef) {
						purgeListeners();
					}
				}
			}

			return removed;
		}


		private void purgeListeners () {
			synchronized (listeners) {
				// Remove no more referenced listeners
				for (Iterator<WeakReference<NetworkChangeListener>> iter = listeners.iterator(); iter.hasNext();) {
					WeakReference<NetworkChangeListener> ref = iter.next();
					if (ref.get() == null) {
						iter.remove();
					}
				}
			}
		}

		@Override
		public void forgetInterfaceName (Context context, boolean forget) {			
			synchronized (lock) {
				// With forget true, both the stored and runtime names are dropped, so the next
				// getInterfaceName falls back to the static name.
				if (forget) {
					/// a) Forget on the storage a device-known interface
					storeDynFoundInterfaceName(context, null);

					/// b) Forget on the runtime the current interface
					interfaceName = null;
				}
				else {
					// With forget false, a name that matches the stored dynamic one survives, and
					// any other name, such as a static one, is dropped.
					if (interfaceName != null && !interfaceName.equals(loadDynFoundInterfaceName(context))) {
						/// a) Forget on the runtime an interface which differs from the stored one
						interfaceName = null;
					}
				}
			}
		}

		@Override
		public void forgetInterfaceName() {
			// The context passed down is null, so a non-null runtime name reaches
			// loadDynFoundInterfaceName with no context.
			forgetInterfaceName(null, false);
		}

		@Override
		public void notifyInterfaceNameFound (Context context) {
			String
				ifaceDesc = getInterfaceDesc(context);
			log("%s network interface name <-- %s", networkTypeName, ifaceDesc
			);
		}

		@Override
		public boolean isInterfacePlausible (String interfaceNameToCheck) {
			return true; ///...consider any interface names is plausible
		}

		// If the interface name was found dynamically, load is from the storage device
		protected String loadDynFoundInterfaceName (Context context) {
			String
				ifName = TechParamsHelper.loadStringParam(context, getDynFoundInterfaceNameStorageKey());  /// null if a new device!
			
			return ifName;
		}

		// Store the name of an interface found at runtime
		protected void storeDynFoundInterfaceName (Context context, String interfaceName) {
			synchronized (lock) {
				String
					k = getDynFoundInterfaceNameStorageKey();

				if (interfaceName != null) {
					TechParamsHelper.storeStringParam(context, k, interfaceName);
				}
				else {
					TechParamsHelper.deleteParam(context, k);
				}
			}
		}

		// Return a key to find in the runtime storage the name of an interface discovered dynamically at runtime
		private String getDynFoundInterfaceNameStorageKey () {			
			// The key ties a saved name to network type, device model and SDK level. An example
			// key is "dynFoundInterface:Wifi:<model with spaces as underscores>:21", so an OS
			// level change starts a fresh discovery.
			return String.format("dynFoundInterface:%s:%s:%d", networkTypeName, deviceModel.replace(" ", "_"), Constants.androidSdkLevel);
		}

	    protected void log(String format, Object... params) {
	        if (Log.isLoggable(TAG, LOG_LEVEL)) {
	            String logMsg = String.format(format, params);

	            Log.println(LOG_LEVEL, TAG, logMsg);
	        }
	    }
	}

}

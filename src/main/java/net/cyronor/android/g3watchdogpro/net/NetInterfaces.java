package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.compat.ApiCompat;
import net.cyronor.android.g3watchdogpro.devices.AndroidEmulatorDevice;
import net.cyronor.android.g3watchdogpro.devices.DeviceManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NetInterfaces {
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
	public static final TrafficAccountingMode dynamicDetectionMode = TrafficAccountingMode.ENABLED_ON_LOLLIPOP;
	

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
		NetworkInfo networkInfo = NetInterfaces.getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected();
	}
	
	// Return true if there is at least one connected mobile network interface
	public static boolean isConnectedToInternetViaMobile (Context context) {
		NetworkInfo networkInfo = NetInterfaces.getActiveNetworkInfo(context);

		boolean isConnectedToMobile;
		
		if (networkInfo != null) {
			isConnectedToMobile = networkInfo.isConnected() && isNetworkTypeMobile(networkInfo.getType());
		}
		else {
			//
			// WORKAROUND: On Android emulators, getActiveNetworkInfo() may return null despite the network interface being up and running.
			// 
			if (DeviceManager.getInstance().device instanceof AndroidEmulatorDevice) {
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
		NetworkInfo networkInfo = NetInterfaces.getActiveNetworkInfo(context);

		return networkInfo != null && networkInfo.isConnected() && isNetworkTypeWimax(networkInfo.getType());
	}



	public static boolean isRoaming(Context context) {
		NetworkInfo networkInfo = NetInterfaces.getActiveNetworkInfo(context);

		boolean isRoaming;

		if (networkInfo != null) {
			isRoaming = networkInfo.isConnected() && networkInfo.isRoaming();
		}
		else {
			//
			// WORKAROUND: On Android emulators, getActiveNetworkInfo() may return null despite the network interface being up and running.
			//
			if (DeviceManager.getInstance().device instanceof AndroidEmulatorDevice) {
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
		NetworkInfo networkInfo = NetInterfaces.getActiveNetworkInfo(context);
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
		return MobileSource.getInstance().getInterfaceName(context);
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
		MobileSource.getInstance().reset();
	}
	
	
	// Return the description of the interface where mobile networking data is transfered
	public static String getMobileNetworkInterfaceDesc (Context context) {
		return MobileSource.getInstance().describe(context);
	}


	public static String getWimaxNetworkInterfaceName (Context context) {
		return WimaxInterface.getInstance().getInterfaceName(context);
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
		return WimaxInterface.getInstance().describe(context);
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
					ssid = Util2.stripQuotes(ssid);  /// => configured SSIDs may be quoted
					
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

		if (networkInfo != null && networkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			if (wifiInfo != null) {
				// Surrounding spaces are trimmed before the quotes are removed. An SSID that
				// becomes empty is reported as null.
				ssid = wifiInfo.getSSID().trim();

				ssid = Util2.stripQuotes(ssid);      // => WORKAROUND: Remove quotes!
				if (ssid.length() == 0) {
					ssid = null;
				}
			}
		}
	
		return ssid;
	}

	
	// Return the name of the interface where wifi data is transfered
	public static String getWifiNetworkInterfaceName (Context context) {
		return WifiInterface.getInstance().getInterfaceName(context);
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
		return WifiInterface.getInstance().describe(context);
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
		if (ApiCompat.isTetheringSupported()) {
			tetheredIFaces = ApiCompat.getTetheredInterfaces(context);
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
		List<String> interfaces = NetInterfaces.getNetworkCandidateInterfaceNames(false);
		if (interfaces != null){
			for (String interfaceName : interfaces) {
				for (String ifName : KNOWN_VPN_INTERFACE_NAMES) {
					//if this VPN interface is the mobile interface and the mobile network is connected then
					// the VPN interface is not active (but the phone just has MobileData active)
					if (ifName.equals(interfaceName)
							&& (!ifName.equals(MobileSource.getInstance().getInterfaceName(context))
								|| !NetInterfaces.isConnectedToInternetViaMobile(context))) {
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


	//
	// The names the app calls
	//
	public static String getMobileInterface(Context context) {
		return getMobileNetworkInterfaceName(context);
	}

	public static String getWifiInterface(Context context) {
		return getWifiNetworkInterfaceName(context);
	}

	public static String getWimaxInterface(Context context) {
		return getWimaxNetworkInterfaceName(context);
	}

	/** The known mobile interface present on this device, without dynamic detection. */
	public static String getMobileInterface() {
		return getMobileNetworkInterfaceNameViaPseudoFilesMethod(null);
	}

	public static String getWifiInterface() {
		return getWifiNetworkInterfaceNameViaPseudoFilesMethod(null);
	}

	/** The known WiMAX interface present on this device. */
	public static String getEthernetInterface() {
		return getWimaxNetworkInterfaceNameViaPseudoFilesMethod(null);
	}

	public static String getVpnInterface(Context context) {
		return getActiveVpnInterfaceName(context);
	}

	/** The interface shared by tethering (wifi, USB or Bluetooth), or null. */
	public static String getTetheringInterface(Context context) {
		String[] tetheredInterfaces = getTetheredIfaces(context);
		String interfaceName = getWifiTetheringInterfaceName(tetheredInterfaces);
		if (interfaceName == null) {
			interfaceName = getUsbTetheringInterfaceName(tetheredInterfaces);
		}
		if (interfaceName == null) {
			interfaceName = getBluetoothTetheringInterfaceName(tetheredInterfaces);
		}
		return interfaceName;
	}

	public static String[] getTetheredInterfaces(Context context) {
		return getTetheredIfaces(context);
	}

	public static String[] listTetheredInterfaces(Context context) {
		return getTetheredIfaces(context);
	}

	public static String findUsbInterface(String[] tetheredInterfaces) {
		return getUsbTetheringInterfaceName(tetheredInterfaces);
	}

	public static String findBluetoothInterface(String[] tetheredInterfaces) {
		return getBluetoothTetheringInterfaceName(tetheredInterfaces);
	}

	public static String findWifiInterface(String[] tetheredInterfaces) {
		return getWifiTetheringInterfaceName(tetheredInterfaces);
	}

	public static List<String> listCandidateInterfaces(boolean sort) {
		return getNetworkCandidateInterfaceNames(sort);
	}

	/** {rx, tx} bytes of the interface, or null if unreadable. */
	public static long[] readInterfaceCounters(String interfaceName) {
		return getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName);
	}

	/** Forgets the interface names, so they are detected again. */
	public static void reloadInterfaces() {
		MobileSource.getInstance().reset();
		WifiInterface.getInstance().reset();
		WimaxInterface.getInstance().reset();
	}

	/**
	 * The last value to count a new counter reading from: a reading below the last value (the
	 * counter was reset) or an unknown last value (-1) gives the reading itself, i.e. no traffic.
	 */
	public static long adjustCounter(long counter, long lastValue) {
		return adjustLastCtrValueIfNeeded(counter, lastValue);
	}

	public static boolean isMobileCountingEnabled(Context context) {
		return isConnectedToInternetViaMobile(context);
	}

	public static boolean isWimaxCountingEnabled(Context context) {
		return isConnectedToInternetViaWimax(context);
	}

	/** True while USB tethering runs, whose traffic the per-app usage counts under its own entry. */
	public static boolean isAppCountingEnabled(Context context) {
		return isTetheringViaUsb(context);
	}

	/** True when wifi usage is counted for one SSID only and another network is connected. */
	public static boolean shouldIgnoreWifiUsage(Context context, SettingsManager settings) {
		if (!settings.isWifiFilterOnSsid()) {
			return false;
		}
		String ssid = getWifiSsid(context);
		return ssid == null || !ssid.equals(settings.getWifiFilteredSsid());
	}

	public static boolean isMobileType(int networkType) {
		return isNetworkTypeMobile(networkType);
	}

	public static boolean hasEmulatedMobileConnection(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
	}

	public static boolean isWifiConnected(Context context) {
		return isConnectedToInternetViaWifi(context);
	}

	public static boolean hasMobileLink(Context context) {
		return isConnectedToInternetViaMobile(context);
	}

	public static boolean hasMobileConnection(Context context) {
		return isConnectedToInternetViaMobile(context);
	}

	public static boolean isCxActive(Context context) {
		return isConnectedToInternetViaMobile(context);
	}

	public static boolean isUsingRoam(Context context) {
		return isRoaming(context);
	}

	public static boolean isUsingWifi(Context context) {
		return isConnectedToInternetViaWifi(context);
	}

	public static NetworkInfo activeMobileInfo(Context context) {
		return getActiveNetworkInfo(context);
	}

	/** The mobile network subtype of a network info, or -1 without one. */
	public static int mobileCxOf(NetworkInfo networkInfo) {
		return networkInfo == null ? -1 : networkInfo.getSubtype();
	}

	public static String mobileCxLabel(int networkSubtype) {
		return getNetworkTypeName(networkSubtype);
	}

	public static String mobileOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	public static String wifiSsid(Context context) {
		return getWifiSsid(context);
	}

	public static List<String> getKnownSsids(Context context, String currentNetwork) {
		return getWifiAccessPoints(context, currentNetwork);
	}

	public static String getMobileStatsSource(Context context) {
		return getMobileNetworkInterfaceName(context);
	}

	public static String getWifiStatsSource(Context context) {
		return getWifiNetworkInterfaceName(context);
	}

	public static String getWimaxStatsSource(Context context) {
		return getWimaxNetworkInterfaceName(context);
	}
}

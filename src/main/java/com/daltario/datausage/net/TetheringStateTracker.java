/*
 * Keeps a bit mask of which tethering kinds (Wi-Fi, USB, Bluetooth) are active, plus the interface
 * name for each, and tells registered listeners when one starts or stops. One process-wide
 * instance is made by createOrGetInstance, which registers a receiver for the tether-state
 * broadcast; getInstance only works after that. Updates come either from that broadcast or from
 * refresh, which asks NetHelper directly. Both paths end in the array-based
 * processTetherStateChange, which compares each kind with the current mask and fires start or stop
 * callbacks only on a change.
 */
package com.daltario.datausage.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks android's tethering state through the system tether state broadcast.
 */
public class TetheringStateTracker {
	
	/////////////////////////////////////////////////////////////////////////
	/// CONSTANTS
	/////////////////////////////////////////////////////////////////////////
	
	// Tethering state bit flags.
	public static final int STATE_WIFI_TETHERED = 1 << 0;
	public static final int STATE_USB_TETHERED = 1 << 1;
	public static final int STATE_BLUETOOTH_TETHERED = 1 << 2;
	
	public static final String ACTION_TETHER_STATE_CHANGED =
			"android.net.conn.TETHER_STATE_CHANGED";
	// Additional Intent's data fields possible names.
	// Before API level 26
	public static final String EXTRA_AVAILABLE_TETHER = "availableArray";
	/**
	 * Before API 26 the active interfaces arrive as a serializable ArrayList under this key; from
	 * API 26 on, they arrive as a String array under EXTRA_ACTIVE_TETHER_OREO.
	 */
	public static final String EXTRA_ACTIVE_TETHER = "activeArray";
	public static final String EXTRA_ERRORED_TETHER = "erroredArray";
	// Since API level 26
	public static final String EXTRA_ACTIVE_TETHER_OREO = "tetherArray";
	
	/////////////////////////////////////////////////////////////////////////
	/// INTERFACE
	/////////////////////////////////////////////////////////////////////////
	
	public interface TetheringStateListener {
		public void onStartUsbTether(String via);
		public void onStopUsbTether(String via);
		public void onStartBluetoothTether(String via);
		public void onStopBluetoothTether(String via);
		public void onStartWifiTether(String via);
		public void onStopWifiTether(String via);
	}
	
	/////////////////////////////////////////////////////////////////////////
	/// PRIVATE
	/////////////////////////////////////////////////////////////////////////
	
    /** Application tag for easy log filtering */
    private static final String TAG = "3gw.TetherTracker";
    
    /**
     * Set only by createOrGetInstance and never cleared here, so the receiver registered by the
     * constructor is never unregistered by this class.
     */
    private static TetheringStateTracker singleton = null;
    
    private Context context;
    /**
     * null until the first update is processed, then an OR of the STATE_* flags; e.g. USB plus
     * Wi-Fi tethering gives 2 | 1 = 3.
     */
    private Integer state;
    private String usbTetheredInterfaceName;
    private String bluetoothTetheredInterfaceName;
    private String wifiTetheredInterfaceName;
    
    /**
     * Kept free of duplicates by registerListener; notified in registration order.
     */
    private List<TetheringStateListener> listeners;
    private BroadcastReceiver receiver;
    
    
    /////////////////////////////////////////////////////////////////////////
    /// SINGLETON
    /////////////////////////////////////////////////////////////////////////
    
    public static synchronized TetheringStateTracker createOrGetInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (singleton == null) {
            singleton = new TetheringStateTracker(context);
        }
        return singleton;
    }

    public static synchronized TetheringStateTracker getInstance() {
        if (singleton == null) {
            // Callers must have gone through createOrGetInstance first; otherwise this throws
            // instead of returning null.
            throw new G3WatchdogException(TAG,
            		"Can't get TetheringStateTracker singleton: not created yet.");
        }
        return singleton;
    }
    
    private TetheringStateTracker(Context context) {
        this.context = context;
        this.state = null;
        this.usbTetheredInterfaceName = null;
        this.bluetoothTetheredInterfaceName = null;
        this.wifiTetheredInterfaceName = null;
        this.listeners = new ArrayList<>();
        
        // Singleton pattern: we really want to register only 1 receiver.
        // Subsequent attempts should just return this very instance.
        receiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		processTetherStateChange(intent);
        	}
        };
		try {
			context.registerReceiver(receiver,
					new IntentFilter(ACTION_TETHER_STATE_CHANGED));
		} catch(Exception e) {
			// Construction then fails and singleton stays null, so a later createOrGetInstance
			// tries again.
			throw new G3WatchdogException(e,
					TAG, "Can't register receiver");
		}
    }

    /////////////////////////////////////////////////////////////////////////
    /// PUBLIC METHODS
    /////////////////////////////////////////////////////////////////////////
    
    public void registerListener(TetheringStateListener listener) {
    	// Adding a listener that is already present (by equals) does nothing, so it is never
    	// notified twice for one change.
    	if (listeners.indexOf(listener) == -1)
    		listeners.add(listener);
    }
    
    public boolean unregisterListener(TetheringStateListener listener) {
    	boolean removed = false;
    	int index = listeners.indexOf(listener);
    	if (index != -1) {
    		listeners.remove(index);
    		removed = true;
    	}
    	return removed;
    }
    
    public Integer refresh() {
    	// Reads the current tethered interfaces without waiting for a broadcast, so state is
    	// non-null after the call and listeners fire for any change found.
    	processTetherStateChange(NetHelper.getTetheredIfaces(context));
    	return state;
    }
    
    public Integer getState() {
    	return state;
    }
    
    public boolean isTethering() {
    	// A null state, meaning nothing has been processed yet, counts as not tethering, the same
    	// as 0.
    	return (state != null && state != 0);
    }
    
    public boolean isTetheringViaUsb() {
    	return (state != null && (state & STATE_USB_TETHERED) != 0);
    }
    
    public boolean isTetheringViaBluetooth() {
    	return (state != null && (state & STATE_BLUETOOTH_TETHERED) != 0);
    }
    
    public boolean isTetheringViaWifi() {
    	return (state != null && (state & STATE_WIFI_TETHERED) != 0);
    }
    
    public String getUsbTetheredInterfaceName() {
    	return usbTetheredInterfaceName;
    }
    
    public String getBluetoothTetheredInterfaceName() {
    	return bluetoothTetheredInterfaceName;
    }
    
    public String getWifiTetheredInterfaceName() {
    	return wifiTetheredInterfaceName;
    }
    
    @Override
    public String toString() {
    	return String.format("[TetherTracker state=%s, usbTetheredInterfaceName=%s, "
    			+ "bluetoothTetheredInterfaceName=%s, wifiTetheredInterfaceName=%s]",
    			state, usbTetheredInterfaceName,
    			bluetoothTetheredInterfaceName, wifiTetheredInterfaceName);
    }

	/////////////////////////////////////////////////////////////////////////
	/// PRIVATE
	/////////////////////////////////////////////////////////////////////////
	
	private void processTetherStateChange(Intent intent) {
		String [] activeTetherIfaces;
		// The broadcast's payload layout changed at API 26, so the extra's key and type are chosen
		// by the running SDK level.
		if (Build.VERSION.SDK_INT >= 26) {
			// Since API level 26
			activeTetherIfaces = intent.getStringArrayExtra(EXTRA_ACTIVE_TETHER_OREO);
		}
		else {
			// Before API level 26
			ArrayList<String> activeTetherIfacesList =
					(ArrayList<String>) intent.getSerializableExtra(EXTRA_ACTIVE_TETHER);
			// With no list in the intent, the broadcast is ignored and state, names and listeners
			// are left untouched.
			if (activeTetherIfacesList == null)
				return;
			activeTetherIfaces = activeTetherIfacesList.toArray(
					new String[activeTetherIfacesList.size()]);
		}
		processTetherStateChange(activeTetherIfaces);
	}

	/**
	 * @param activeTetherIfaces List of interfaces currently used for Tether
	 */
	private synchronized void processTetherStateChange(String [] activeTetherIfaces) {
		// Runs under the instance lock, so a broadcast and a refresh can't interleave their
		// updates; listener callbacks also run while the lock is held. The first update turns an
		// unknown state into an empty mask.
		if (state == null)
			state = 0;
		
		String tetherIface = null;
		
		// USB tethering
		tetherIface = NetHelper.getUsbTetheringInterfaceName(activeTetherIfaces);
		if (tetherIface != null) {
			// Only a transition fires a callback: an interface seen while the USB bit is already
			// set changes nothing, even if its name differs from the stored one.
			if (!isTetheringViaUsb()) {
				// Name and bit are set before listeners run, so a listener that queries the
				// tracker already sees USB tethering as active.
				usbTetheredInterfaceName = tetherIface;
				state |= STATE_USB_TETHERED;
				for (TetheringStateListener listener : listeners)
					listener.onStartUsbTether(tetherIface);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Start tethering on USB interface %s", tetherIface));
				}
			}
		} else if (isTetheringViaUsb()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("Stopped tethering on USB interface %s", usbTetheredInterfaceName));
			}
			// Listeners are told before the name is cleared, so they receive the interface that
			// just stopped; during the callback isTetheringViaUsb is still true.
			for (TetheringStateListener listener : listeners)
				listener.onStopUsbTether(usbTetheredInterfaceName);
			usbTetheredInterfaceName = null;
			state &= ~STATE_USB_TETHERED;
		}
		
		// Bluetooth tethering
		tetherIface = NetHelper.getBluetoothTetheringInterfaceName(activeTetherIfaces);
		// Same transition logic as USB, applied to the Bluetooth bit and name.
		if (tetherIface != null) {
			if (!isTetheringViaBluetooth()) {
				bluetoothTetheredInterfaceName = tetherIface;
				state |= STATE_BLUETOOTH_TETHERED;
				for (TetheringStateListener listener : listeners)
					listener.onStartBluetoothTether(tetherIface);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Start tethering on Bluetooth interface %s", tetherIface));
				}
			}
		} else if (isTetheringViaBluetooth()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("Stopped tethering on Bluetooth interface %s", bluetoothTetheredInterfaceName));
			}
			for (TetheringStateListener listener : listeners)
				listener.onStopBluetoothTether(bluetoothTetheredInterfaceName);
			bluetoothTetheredInterfaceName = null;
			state &= ~STATE_BLUETOOTH_TETHERED;
		}
		
		// Wi-Fi tethering
		tetherIface = NetHelper.getWifiTetheringInterfaceName(activeTetherIfaces);
		// Same for Wi-Fi; the three kinds are handled independently, so one call can start one
		// kind and stop another.
		if (tetherIface != null) {
			if (!isTetheringViaWifi()) {
				wifiTetheredInterfaceName = tetherIface;
				state |= STATE_WIFI_TETHERED;
				for (TetheringStateListener listener : listeners)
					listener.onStartWifiTether(tetherIface);
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Start tethering on WiFi interface %s", tetherIface));
				}
			}
		} else if (isTetheringViaWifi()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("Stopped tethering on WiFi interface %s", wifiTetheredInterfaceName));
			}
			for (TetheringStateListener listener : listeners)
				listener.onStopWifiTether(wifiTetheredInterfaceName);
			wifiTetheredInterfaceName = null;
			state &= ~STATE_WIFI_TETHERED;
		}
	 }
}

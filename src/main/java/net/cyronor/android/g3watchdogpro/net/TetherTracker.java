package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdogpro.error.LoggedException;

/**
 * Tracks network tetherings (activating another device network connection through this device).
 * A singleton class whose {@link #getInstance} static method initializes and returns the
 * singleton instance.
 * Currently supports USB tethering, Bluetooth tethering and portable WiFi hotspot.
 * <p>
 * Main API:
 * <ul>
 * <li><strong>Start/stop notifications</strong> are registered using {@link #listeners};
 * <li><strong>current tethering state</strong> is provided by {@link #getState}
 * </ul>
 */
public final class TetherTracker {
    /**
     * One tracker for the whole process, built with the first Context passed to getInstance().
     */
    private static TetherTracker INSTANCE = null;
    private BroadcastReceiver receiver = null;
    private Context context;
    /** Current tethering state. Bitwise-or combination of 1 (WiFi), 2 (USB) and 4 (Bluetooth). */
    Integer tetherState;
    /** If tethered, indicates the name of the tethered interface. */
    public String usbInterface;
    /**
     * Name of the interface used by the WiFi hotspot, or null when not tethering over WiFi.
     */
    public String wifiInterface;
    /** Bluetooth tethered interface name. */
    public String bluetoothInterface;
    /** Listeners notified of tethering starts and stops. */
    public List<TetherListener> listeners;

    /*****************************************************************************
     **** Tethering management and detection
     *****************************************************************************/
    /**
     * Singleton instance getter; registers the broadcast receiver at first invocation. 
     */
    public static synchronized TetherTracker getInstance(Context context) {
        if (INSTANCE == null) {
            // Later calls ignore their context argument and reuse the first instance.
            INSTANCE = new TetherTracker(context);
        }
        return INSTANCE;
    }

    private TetherTracker(Context context) {
        this.context = context;
        // Null means the state is not known yet. UsageLogger shows it as "?". The first
        // updateTethering() call turns it into 0 before checking interfaces.
        this.tetherState = null;
        this.usbInterface = null;
        this.wifiInterface = null;
        this.listeners = new ArrayList<TetherListener>();
        // The receiver is registered in the constructor, so the state follows broadcasts from the
        // moment the instance exists.
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The extra holding the tethered interface list has a different name depending on
                // the API level.
                String parameterName = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ?
                        "activeArray"
                        // Extra parameter is named "tetherArray" on Android 8+
                        : "tetherArray";
                List<String> interfaces =
                    (ArrayList<String>) intent.getSerializableExtra(parameterName);
                if (interfaces == null) {
                    return;
                }
                // The receiver and getState() both go through updateTethering(), so both apply the
                // same transition rules.
                updateTethering(interfaces.toArray(new String[interfaces.size()]));
            }
        };
        try {
            // If registration fails, the LoggedException leaves INSTANCE null, so the next
            // getInstance() call tries again.
            context.registerReceiver(receiver, new IntentFilter(
                    "android.net.conn.TETHER_STATE_CHANGED"));
        } catch (Exception e) {
            throw new LoggedException(e, "3gwp.TetherTracker", "Can't register receiver");
        }
    }

    /**
     * Returns current tethering state. This returns the cached
     * {@link #tetherState} value after updating it by
     * querying currently tethered interfaces, in case some start/stop
     * notification was not received for any reason.
     */
    public final Integer getState() {
        // Re-polls the interfaces before answering, so a missed broadcast is caught up here.
        updateTethering(NetInterfaces.listTetheredInterfaces(this.context));
        return this.tetherState;
    }

    /**
     * Bit 2 is USB, 4 is Bluetooth and 1 is WiFi. A null state counts as no tethering.
     */
    private boolean hasUsbTethering() {
        return this.tetherState != null
                && (this.tetherState & 2) != 0;
    }

    private boolean hasBluetoothTethering() {
        return this.tetherState != null
                && (this.tetherState & 4) != 0;
    }

    private boolean hasWifiTethering() {
        return this.tetherState != null
                && (this.tetherState & 1) != 0;
    }

    /**
     * Textual representation of current tethering state.
     */
    @Override
    public final String toString() {
        return String.format(
                "[TetherTracker state=%s, usbTetheredInterfaceName=%s, wifiTetheredInterfaceName=%s]",
                this.tetherState, this.usbInterface, this.wifiInterface);
    }

    /**
     * Checks the given interfaces for currently tethered ones (USB, Bluetooth, WiFi)
     * and updates {@link #tetherState}, notifying listeners of each start and stop.
     * A <code>null</code> {@link #tetherState} is first initialized to no tethering.
     */
    synchronized void updateTethering(String[] interfaces) {
        // Synchronized because both the broadcast receiver and getState() callers run this method.
        if (this.tetherState == null) {
            this.tetherState = 0;
        }
        // Each kind is handled on its own. Listeners hear a start only on an off-to-on transition,
        // so repeated updates with the same interfaces notify nothing. A different interface name
        // while the bit is already set is not recorded.
        String iface = NetInterfaces.findUsbInterface(interfaces);
        if (iface != null) {
            if (!this.hasUsbTethering()) {
                // Store tethered interface name first because needed by listeners
                this.usbInterface = iface;
                this.tetherState |= 2;
                for (TetherListener listener : this.listeners)
                    listener.onUsbStarted(iface);
                if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                    Log.d("3gwp.TetherTracker",
                            String.format("Start tethering on USB interface %s", iface));
                }
            }
        } else if (this.hasUsbTethering()) {
            if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                Log.d("3gwp.TetherTracker",
                        String.format("Stopped tethering on USB interface %s", this.usbInterface));
            }
            // Stop listeners run before the name and bit are cleared, so they can still read
            // usbInterface and see the USB bit.
            for (TetherListener listener : this.listeners) {
                listener.onUsbStopped();
            }
            this.usbInterface = null;
            this.tetherState &= ~2;
        }

        iface = NetInterfaces.findBluetoothInterface(interfaces);
        if (iface != null) {
            if (!this.hasBluetoothTethering()) {
                // Store tethered interface name first because needed by listeners
                this.bluetoothInterface = iface;
                this.tetherState |= 4;
                for (TetherListener listener : this.listeners)
                    listener.onBluetoothStarted(iface);
                if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                    Log.d("3gwp.TetherTracker",
                            String.format("Start tethering on Bluetooth interface %s", iface));
                }
            }
        } else if (this.hasBluetoothTethering()) {
            if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                Log.d("3gwp.TetherTracker",
                        String.format("Stopped tethering on Bluetooth interface %s", this.bluetoothInterface));
            }
            // Stop listeners run before bluetoothInterface and bit 4 are cleared.
            for (TetherListener listener : this.listeners) {
                listener.onBluetoothStopped();
            }
            this.bluetoothInterface = null;
            this.tetherState &= ~4;
        }

        iface = NetInterfaces.findWifiInterface(interfaces);
        if (iface != null) {
            if (!this.hasWifiTethering()) {
                // Store tethered Wifi interface name first because needed by listeners
                this.wifiInterface = iface;
                this.tetherState |= 1;
                for (TetherListener listener : this.listeners)
                    listener.onWifiStarted(iface);
                if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                    Log.d("3gwp.TetherTracker",
                            String.format("Start tethering on WiFi interface %s", iface));
                }
            }
        } else if (this.hasWifiTethering()) {
            if (Log.isLoggable("3gwp.TetherTracker", Log.DEBUG)) {
                Log.d("3gwp.TetherTracker",
                        String.format("Stopped tethering on WiFi interface %s", this.wifiInterface));
            }
            // Stop listeners run before wifiInterface and bit 1 are cleared.
            for (TetherListener listener : this.listeners) {
                listener.onWifiStopped();
            }
            this.wifiInterface = null;
            this.tetherState &= ~1;
        }
    }

    /*****************************************************************************
     **** Notifications
     *****************************************************************************/
    /**
     * Receives tethering start and stop notifications.
     */
    public static interface TetherListener {
        /**
         * USB tethering started.
         *
         * @param ifaceName tethered USB interface name
         */
        public void onUsbStarted(String ifaceName);

        /**
         * USB tethering stopped. The tracker's usbInterface still holds the old name during this
         * call.
         */
        public void onUsbStopped();

        /**
         * Bluetooth tethering started.
         *
         * @param ifaceName Bluetooth interface name
         */
        public void onBluetoothStarted(String ifaceName);

        /**
         * Bluetooth tethering stopped. The tracker's bluetoothInterface is still set during this
         * call.
         */
        public void onBluetoothStopped();

        /**
         * WiFi portable hotspot activated.
         *
         * @param ifaceName The device interface name used for that hotspot
         */
        public void onWifiStarted(String ifaceName);

        /**
         * WiFi hotspot stopped. The tracker's wifiInterface is still set during this call.
         */
        public void onWifiStopped();
    }

    /*****************************************************************************
     **** end of Notifications
     *****************************************************************************/
}

package com.daltario.datausage.net;

import app.pkgcheck.ReflectiveDispatcher;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;

import java.lang.reflect.Method;

/**
 * This class introduces the public Android TrafficStats API, which allows to get the cumulative number
 * of bytes sent and received by an application, one of the available sources of data usage
 * information.
 */
public class TrafficStatsApi implements UsageByAppStatsSource {

    private static final String TAG = "3gw.TrafficStatsApi";

    public static String ID = "TrafficStatsApi";

    // created at class load (unlike singleton), no need for sync
    private static Method methodGetUidRxBytes;
    private static Method methodGetUidTxBytes;
    private static int UNSUPPORTED;

    static {
        // Looked up reflectively once. If the class, either method or the UNSUPPORTED field is
        // missing, both methods are null and the source reports itself unavailable.
        try {
            Class<?> classTrafficStats = Class.forName("android.net.TrafficStats");
            methodGetUidRxBytes = classTrafficStats.getMethod("getUidRxBytes", int.class);
            methodGetUidTxBytes = classTrafficStats.getMethod("getUidTxBytes", int.class);
            UNSUPPORTED = classTrafficStats.getField("UNSUPPORTED").getInt(null);
        }
        catch (Exception e) {
            methodGetUidRxBytes = methodGetUidTxBytes = null;
            UNSUPPORTED = -1;

        }
    }

    private boolean areStatsAvailable;


    /**
     * Constructor
     */
    public TrafficStatsApi(Context context) {

        // Disabled before Froyo and on Nougat or newer, even if the methods resolved.
        areStatsAvailable = !Constants.ON_PRE_FROYO && !Constants.ON_NOUGAT_OR_NEWER
                            && (methodGetUidRxBytes != null && methodGetUidTxBytes != null);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("Android TrafficStats API methods %s",
                    areStatsAvailable ? "available" : "not available"));
        }
    }

    @Override
    public String getId() { return ID; }


    @Override
    public boolean isAvailable() { return areStatsAvailable; }


    /**
     * @return true if the source provides detailed stats; see e.g. {@link UsageByAppStatsSource#getDetailedTrafficNumbersForApp}
     */
    @Override
    public boolean hasDetailedStats() { return false; }


    /**
     * Refresh from current data; should be called prior accessing the stats.
     */
    @Override
    public boolean refresh() { return true; }


    /**
     * Get traffic numbers bytes received and transfered for an application; see TrafficStats#getUidRxBytes and
     * TrafficStats#getUidTxBytes(int).
     *
     * @param appUid
     * @return null iff the stats are not available
     */
    @Override
    public long[] getTrafficNumbersForApp(int appUid) {

        if (!areStatsAvailable) {
            return null;
        }

        long rx = getUidRxBytes(appUid);
        long tx = getUidTxBytes(appUid);

        long unavailableValue = -1L;

        // The platform's UNSUPPORTED marker is mapped to -1, so callers see -1 for a counter that
        // can't be read.
        if (rx == UNSUPPORTED) {
            rx = unavailableValue;
        }
        if (tx == UNSUPPORTED) {
            tx = unavailableValue;
        }

        return new long[] {
                rx, tx
        };
    }


    /**
     * Get traffic numbers by socket tag of an application
     *
     * @param appUid - app's uid
     * @return null iff no detailed numbers available; see {@link UsageByAppStatsSource#hasDetailedStats}
     */
    @Override
    public long[] getDetailedTrafficNumbersForApp(String ifaceName, int appUid) {

        // Always null, matching hasDetailedStats returning false.
        return null;
    }


    /**
     * Called only when areStatsAvailable, so the Method is set. Any invocation failure is rethrown
     * as G3WatchdogException rather than reported as unavailable.
     */
    private long getUidRxBytes(int appUid) {

        try { // invoked via reflection
            return (Long) ReflectiveDispatcher.invokeReflective(
                    methodGetUidRxBytes, null, new Object[]{appUid});
        }
        catch (Exception e) {
            throw new G3WatchdogException(e, TAG, "Can't invoke getUidRxBytes with arg appUid=%d", appUid);
        }
    }

    private long getUidTxBytes(int appUid) {

        try { // invoked via reflection
            return (Long) ReflectiveDispatcher.invokeReflective(
                    methodGetUidTxBytes, null, new Object[]{appUid});
        }
        catch (Exception e) {
            throw new G3WatchdogException(e, TAG, "Can't invoke getUidTxBytes with arg appUid=%d", appUid);
        }
    }
}

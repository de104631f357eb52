/*
 * Reads per-UID byte counters from Android's TrafficStats through reflection. A static block looks
 * up getUidRxBytes, getUidTxBytes and the UNSUPPORTED constant once per class load. The
 * constructor marks the source available only when both methods were found and no AppConfig flag
 * opts out. getCounters then calls both methods through ReflectiveDispatcher.
 */
package net.cyronor.android.g3watchdogpro.net;

import app.pkgcheck.ReflectiveDispatcher;

import android.util.Log;

import java.lang.reflect.Method;

import net.cyronor.android.g3watchdogpro.AppConfig;
import net.cyronor.android.g3watchdogpro.error.LoggedException;

/**
 * Implementation of UsageSource using Android TrafficStats API.
 */
public final class TrafficStatsSource implements UsageSource {
    public static String NAME = "TrafficStatsApi";
    private static Method getUidTxBytesMethod;
    private static Method getUidRxBytesMethod;
    /**
     * Holds TrafficStats.UNSUPPORTED, or -1 when the lookup fails.
     */
    private static int unsupportedValue;
    private boolean available;

    /**
     * Static initialization in order to avoid repeated reflection lookups in {@link #getCounters(int)}.
     */
    static {
        // Any exception here, such as a missing method or field, resets both methods to null, so
        // the constructor reports the source unavailable even if one lookup succeeded.
        try {
            Class<?> c = Class.forName("android.net.TrafficStats");
            getUidRxBytesMethod = c.getMethod("getUidRxBytes", new Class[] {int.class});
            getUidTxBytesMethod = c.getMethod("getUidTxBytes", new Class[] {int.class});
            unsupportedValue = c.getField("UNSUPPORTED").getInt(null);
        } catch (Exception e) {
            getUidTxBytesMethod = null;
            getUidRxBytesMethod = null;
            unsupportedValue = -1;
        }
    }

    public TrafficStatsSource() {
        // Both AppConfig opt-out flags must be false, and both reflective methods must have been
        // found.
        this.available = !(AppConfig.noTrafficStatsApi || AppConfig.noUidTrafficApi) &&
            (getUidRxBytesMethod != null) && (getUidTxBytesMethod != null);

        if (Log.isLoggable("3gwp.TrafficStatsApi", Log.DEBUG)) {
            Log.d("3gwp.TrafficStatsApi", String.format("Android TrafficStats API methods %s",
                                                               available ? "available" : "not available"));
        }
    }

    @Override
    public final String getName() {
        return NAME;
    }

    /******************************************************************/

    @Override
    public final boolean isAvailable() {
        return this.available;
    }
    
    /******************************************************************/

    @Override
    public final long[] getCounters(int appUid) {
        long values[] = null;
        // A reflection failure is not read as zero: invokeRxBytes and invokeTxBytes throw
        // LoggedException to the caller.
        if (available) {
            long rx = invokeRxBytes(appUid);
            long tx = invokeTxBytes(appUid);
            // A counter equal to the platform UNSUPPORTED value is reported as -1, whatever that
            // constant is.
            values = new long[] {
                rx == unsupportedValue ? -1 : rx,
                tx == unsupportedValue ? -1 : tx
            };
        }
        return values;
    }

    // Encapsulation methods around reflection code

    private static long invokeRxBytes(int appUid) {
        try {
            // The method is static, so the target is null; the int argument is boxed and the
            // returned Long is unboxed.
            return ((Long) ReflectiveDispatcher.invokeReflective(getUidRxBytesMethod, null, new Object[] {appUid})).longValue();
        } catch (Exception e) {
            throw new LoggedException(e, "3gwp.TrafficStatsApi",
                    "Can't invoke getUidRxBytes with arg appUid=%d", appUid);
        }
    }

    private static long invokeTxBytes(int appUid) {
        try {
            return ((Long) ReflectiveDispatcher.invokeReflective(getUidTxBytesMethod, null, new Object[] {appUid})).longValue();
        } catch (Exception e) {
            throw new LoggedException(e, "3gwp.TrafficStatsApi",
                    "Can't invoke getUidTxBytes with arg appUid=%d", appUid);
        }
    }
}

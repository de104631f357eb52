/*
 * Lazily created singleton that orders the per-app traffic sources. It builds a
 * TrafficStatsApiSource and a ProcUidStatsReader and picks a preferred one by SDK level and
 * availability. getSources then exposes the preferred source, followed by the other one when it is
 * also available.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//-------------------------------------------------------
// UsageStatsSourceManager
//-------------------------------------------------------

public final class UsageStatsSourceManager {
    private List sources;
    private Map sourcesByName;
    private UsageSource activeSource;

    final private static String TAG = "3gwp.UbaStatsSourceMgr";

    private static UsageStatsSourceManager instance = null;
    /**
     * Only the context of the first call is used; later calls get the same instance.
     */
    public static UsageStatsSourceManager getInstance( Context context ) {
        if ( instance == null ) {
            instance = new UsageStatsSourceManager( context );
        }
        return instance;
    }

    private UsageStatsSourceManager( Context context ) {
        sourcesByName = new HashMap();

        UsageSource apiSource = this.registerSource( new TrafficStatsApiSource() );
        UsageSource procSource = this.registerSource( new ProcUidStatsReader() );

        boolean apiAvailable = apiSource.isAvailable();
        boolean procAvailable = procSource.isAvailable();

        // Choose the "traffic by app" source: on Android 4.3 (and 4.4 with CyanogenMod)
        // the proc source is preferred, elsewhere the TrafficStats API.
        int sdkInt = Build.VERSION.SDK_INT;
        // Example: SDK 18 with both sources available gives [proc, api]; SDK 21 with only proc
        // available gives [proc]; SDK 19 without the CyanogenMod feature takes the API-first
        // branch.
        if ( sdkInt == 18
                || ( sdkInt == 19
                        && context.getPackageManager().hasSystemFeature( "com.cyanogenmod.android" ) ) ) {
            if ( procAvailable ) {
                activeSource = procSource;
            } else {
                activeSource = apiAvailable ?
                        apiSource : null;
            }

        } else {
            if ( apiAvailable ) {
                activeSource = apiSource;
            } else if ( procAvailable ) {
                activeSource = procSource;
            } else {
                activeSource = null;
            }
        }


        this.sources = new ArrayList();
        // With neither source available the list stays empty.
        if ( this.activeSource == null ) {
            if ( Log.isLoggable( TAG, Log.WARN ) ) {
                Log.w( TAG, "No source of usage by app stats available "
                        + "(should happen only on Android < 2.2)!" );
            }

        } else {
            this.sources.add( this.activeSource );
            UsageSource backupSource = (activeSource != apiSource) ?
                    apiSource : procSource;
            if ( backupSource.isAvailable() ) {
                sources.add( backupSource );
            }
        }
    }

    /**
     * Returns the internal list itself, so callers see and can change it directly.
     */
    public final List getSources() {
        return this.sources;
    }

    /**
     * Keyed by getName, so a second source with the same name would replace the first.
     */
    private UsageSource registerSource( UsageSource source ) {
        this.sourcesByName.put( source.getName(), source );
        return source;
    }


}

package net.cyronor.android.g3watchdogpro.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Implementation of {@link UsageSource} using data provided by /proc/uid_stat.
 */
public final class ProcUidStatsSource implements UsageSource
{
    private boolean available;
    private File UID_STAT_DIR;
    private static final long[] ZERO_COUNTERS = new long[]{0, 0};
    
    public ProcUidStatsSource()
    {
        UID_STAT_DIR = new File("/proc/uid_stat");
        // Availability is decided once, here. If /proc/uid_stat appears or becomes unreadable
        // later, isAvailable() does not change.
        this.available = UID_STAT_DIR.isDirectory() && UID_STAT_DIR.canRead();
    }
    
    @Override
    public final String getName()
    {
        return "ProcUidStats";
    }

    /******************************************************************/

    @Override
    public final boolean isAvailable()
    {
        return this.available;
    }
    
    /******************************************************************/

    @Override
    public final long[] getCounters(int appUid)
    {
        // Stays null only when the source is unavailable, as UsageSource.getCounters() specifies.
        long values[] = null;
        if (this.available)
        {
            File uidDir = new File(UID_STAT_DIR, Integer.toString(appUid));
            // A uid with no folder under /proc/uid_stat gets the shared ZERO_COUNTERS array rather
            // than null. Callers must not modify the returned array.
            if (uidDir.isDirectory())
            {
                // Each direction is the sum of its TCP and UDP files. A missing or unreadable file
                // counts as 0.
                long rcv = readCounter(uidDir, "tcp_rcv") + readCounter(uidDir, "udp_rcv");
                long snd = readCounter(uidDir, "tcp_snd") + readCounter(uidDir, "udp_snd");
                values = new long[] {rcv, snd};
            }
            else
                values = ZERO_COUNTERS;
        }
        return values;
    }

    /**
     * Reads a single counter file of an application's stats folder.
     *
     * @param uidPath Path to stats for specific application ID; example of content
     * of that folder: tcp_rcv, tcp_snd, udp_rcv, udp_snd.
     * @param pathElement tcp_rcv, tcp_snd, udp_rcv or udp_snd
     * @return the counter value, or 0 if the file can't be read
     */
    private static long readCounter(File uidPath, String pathElement)
    {
        long value = 0;
        File counterFile = new File(uidPath, pathElement);
        try
        {
            // An unreadable file leaves the value at 0 and writes no log entry. Only an
            // IOException while reading logs a warning.
            if (counterFile.canRead())
            {
                BufferedReader reader = new BufferedReader(new FileReader(counterFile));
                try
                {
                    // The counter is the decimal number on the file's first line.
                    value = Long.valueOf(reader.readLine()).longValue();
                }
                finally
                {
                    reader.close();
                }
            }
        }
        catch (IOException e)
        {
            Log.w("3gwp.ProcUidStats",
                  String.format("getStat: can't read file %s (%s) => assume 0",
                                counterFile.getPath(), e));
        }
        return value;
    }

}

package net.cyronor.android.g3watchdogpro.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

//--------------------------------------------------------------------------
// Class ProcUidStatsReader
//--------------------------------------------------------------------------
/**
 * Reads per-UID traffic counters from directory 
 * <code>/proc/uid_stat</code>.
 */
public final class ProcUidStatsReader
	implements UsageSource
{
	/**
	 * Shared instance returned for every UID without a directory. Callers must not modify it.
	 */
	final private static long[] zeroStats = new long[] { 0, 0 }; 
	private String name;
	private File statDir;
	private boolean available;
	
	public ProcUidStatsReader()
	{
		name = "ProcUidStats";
		statDir = new File("/proc/uid_stat");
		// Checked once at construction. A directory that appears later is not noticed.
		available = statDir.isDirectory()
		    && statDir.canRead();
	}

	
	@Override
	public final String getName()
	{
		return name;
	}

	
	@Override
	public final boolean isAvailable()
	{
		return available;
	}


	@Override
	public final long[] getCounters(int uid)
	{
		// Null means the source is unavailable, while zeros mean the UID has no directory.
		if (! available)
			return null;
		
		File uidDir = new File(statDir, Integer.toString(uid));
		if (! uidDir.isDirectory())
			return zeroStats;
		
		// format: [ Rx, Tx ]
		return new long[] {
		     readStat(uidDir, "tcp_rcv") + readStat(uidDir, "udp_rcv"),
		     readStat(uidDir, "tcp_snd") + readStat(uidDir, "udp_snd")
		};
	}

	
	/**
	 * Read the counter stored in a file of a UID directory.
	 * I/O errors are logged and give 0.
	 * 
	 * @param uidDir <code>/proc/uid_stat/1000</code> (example)
	 * @param statFilename filename child of <code>/proc/uid_stat/1000</code> (example)
	 * @return counter read from the file (bytes), or 0 if it can't be read
	 */
	private static long readStat(File uidDir, String statFilename)
	{
		long res = 0;
		File statsFile = new File(uidDir, statFilename);
        BufferedReader reader = null;
        try
        {
        	// An unreadable file gives 0 without logging.
        	if (! statsFile.canRead())
        		return res;
        	reader = new BufferedReader(new FileReader(statsFile));
            // Only the first line is read.
            res = Long.valueOf(reader.readLine());
        } catch (IOException e) {
            Log.w("3gwp.ProcUidStats", 
            	String.format("getStat: can't read file %s (%s) => assume 0",
            		statsFile.getPath(), e));
        } finally {
            if (reader != null) try
            {
                   reader.close();
            }     catch (IOException e) {
                  Log.w("3gwp.ProcUidStats",
                         String.format("getStat: can't read file %s (%s) => assume 0",
                         statsFile.getPath(), e));
            }
        }
        return res;
	} // readStat()

} // END CLASS

/*
 * Reports each app's cumulative traffic by reading per-UID counter files under BASE_DIR_PATH, with
 * one subdirectory per UID. Availability is decided once, when the object is constructed.
 * getTrafficNumbersForApp sums the TCP and UDP counters into a two-element array of received and
 * sent bytes. Detailed per-package numbers are not offered.
 */
package com.daltario.datausage.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Provides access to cumulative traffic data from the OS per installed App.
 */
public class ProcUidStats implements UsageByAppStatsSource {

	/////////////////////////////////////////////////////////////////////////
	/// CONSTANTS
	/////////////////////////////////////////////////////////////////////////
	
	public static final String BASE_DIR_PATH = "/proc/uid_stat";
	public static final String ID = "ProcUidStats";
	
	/////////////////////////////////////////////////////////////////////////
	/// PRIVATE
	/////////////////////////////////////////////////////////////////////////
	
	/** Application tag for easy log filtering */
	private static final String TAG = "3gw.ProcUidStats";
	
	/**
	 * Returned for a UID that has no directory under the base path: index 0 is received bytes,
	 * index 1 is sent bytes, and both are 0.
	 */
	private static final long[] ZERO_TRAFFIC = new long[] {0, 0};
	
	private File baseDir;
	
	private boolean areStatsAvailable;
	
	
	/////////////////////////////////////////////////////////////////////////
	/// CONSTRUCTORS
	/////////////////////////////////////////////////////////////////////////
	
	public ProcUidStats() {
		// Feature availability constraints.
		baseDir = new File(BASE_DIR_PATH);
		// Checked only here, so isAvailable keeps the value computed at construction even if the
		// directory's state changes later.
		areStatsAvailable = (baseDir.isDirectory() && baseDir.canRead());
	}
	
	
	/////////////////////////////////////////////////////////////////////////
	/// PUBLIC INTERFACES
	/////////////////////////////////////////////////////////////////////////
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public boolean isAvailable() {
		return areStatsAvailable;
	}
	
	@Override
	public boolean hasDetailedStats() {
		return false;
	}
	
	/**
	 * Nothing to do for this implementation, because traffic numbers are
	 * always up to date.
	 * @see com.daltario.datausage.net.UsageByAppStatsSource#refresh()
	 */
	@Override
	public boolean refresh() {
		return true;
	}

	@Override
	public long[] getTrafficNumbersForApp(int appUid) {
		// null means this source can't report at all, unlike ZERO_TRAFFIC, which means the UID has
		// no counter directory.
		if (this.areStatsAvailable == false)
			return null;
		File procApp = new File(this.baseDir, Integer.toString(appUid));
		if (procApp.isDirectory() == false)
			return ZERO_TRAFFIC;
		// Index 0 sums received bytes and index 1 sums sent bytes; e.g. tcp_rcv 1000 and udp_rcv
		// 24 give 1024 received.
		return new long[]{ getStat(procApp, "tcp_rcv") + getStat(procApp, "udp_rcv"),
						   getStat(procApp, "tcp_snd") + getStat(procApp, "udp_snd") };
	}

	@Override
	public long[] getDetailedTrafficNumbersForApp(String appPackageName,
			int appUid) {
		// This is not supported.
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////
	/// PRIVATE
	/////////////////////////////////////////////////////////////////////////
	
	private long getStat(File appDir, String statFilename) {
		long data = 0;
		File dataFile = new File(appDir, statFilename);
		// A missing or unreadable counter file counts as 0, so one absent protocol file doesn't
		// void the other's total.
		if (!dataFile.canRead())
			return data;

		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(dataFile));
			try {
				String dataAsLine = bufferedReader.readLine();
				// Only the first line is parsed, as a decimal long.
				data = Long.valueOf(dataAsLine).longValue();
			}
			finally {
				bufferedReader.close();
			}
		}
		catch(IOException e) {
			Log.w(TAG, String.format("getStat: can't read file %s (%s) => assume 0", dataFile.getPath(), e));
		}
		
		return data;
	}

}

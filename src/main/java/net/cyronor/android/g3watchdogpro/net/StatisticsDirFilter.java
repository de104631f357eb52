package net.cyronor.android.g3watchdogpro.net;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for /sys/class/net contents: accepts interface directories that have
 * a "statistics" subdirectory, skipping loopback, dummy and sit0 interfaces.
 */
final class StatisticsDirFilter implements FileFilter {
	@Override
	public boolean accept(File f) {
		// Plain files are rejected. Directories are accepted only if they contain "statistics".
		if (f.isDirectory()) {
			String name = f.getName();
			// The "dummy" prefix excludes dummy0, dummy1 and so on. "lo" and "sit0" must match
			// exactly.
			return !(name.equals("lo")		// Skip Loopback
					|| name.startsWith("dummy")	// Skip pseudo-devices
					|| name.equals("sit0"))
					&& new File(f, "statistics").exists();
		} else
			return false;
	}
}

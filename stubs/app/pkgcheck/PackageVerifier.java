package app.pkgcheck;

import java.io.File;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the outside library app.pkgcheck (not available from any registry): package
 * look-ups done with the platform's own calls.
 */
public final class PackageVerifier {

	private PackageVerifier() {
	}

	/** Same as {@link PackageManager#getPackageInfo(String, int)}. */
	public static PackageInfo getPackageInfoCompat(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}

	/** The file's last-modified time in ms (0 when it does not exist), as {@link File#lastModified()}. */
	public static long getLastModified(File file) {
		return file.lastModified();
	}
}

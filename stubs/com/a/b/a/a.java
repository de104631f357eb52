package com.a.b.a;

import java.io.File;
import java.util.Set;

/**
 * Stand-in for the obfuscated root shell library: a mount point and its options.
 */
public class a {

	private final File mountPoint;
	private final Set<String> flags;

	public a(File mountPoint, Set<String> flags) {
		this.mountPoint = mountPoint;
		this.flags = flags;
	}

	/** The mount point. */
	public File a() {
		return mountPoint;
	}

	/** The mount options. */
	public Set<String> b() {
		return flags;
	}
}

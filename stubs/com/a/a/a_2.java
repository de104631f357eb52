package com.a.a;

import java.io.File;

/**
 * Stand-in for the obfuscated root shell library: file checks run through the root shell.
 */
public class a_2 {

	private a_2() {
	}

	/** Whether the file or directory exists (with no root, only what the app can see). */
	public static boolean a(String path, boolean isDirectory) {
		File file = new File(path);
		return isDirectory ? file.isDirectory() : file.exists();
	}
}

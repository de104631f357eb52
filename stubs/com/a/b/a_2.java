package com.a.b;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated root shell library (the device's root tools). This stand-in finds no
 * root: root access is never given, and the root-only file operations fail.
 */
public class a_2 {

	private a_2() {
	}

	/** Whether root access is given. */
	public static boolean c() {
		return false;
	}

	/** The device's mount points (none readable without root). */
	public static List<com.a.b.a.a> a() {
		return new ArrayList<com.a.b.a.a>();
	}

	/** Copies a file with root. */
	public static boolean a(String source, String destination) {
		return false;
	}

	/** Whether the file exists. */
	public static boolean b(String path) {
		return new File(path).exists();
	}

	/** Deletes a file or directory with root. */
	public static boolean a(String path) {
		return false;
	}

	/** Whether the file or directory exists. */
	public static boolean a(String path, boolean isDirectory) {
		return com.a.a.a_2.a(path, isDirectory);
	}
}

package com.android.vending.licensing.a;

/**
 * Stand-in for the licensing library's (obfuscated) obfuscator of the cached licence answer: no
 * answer is ever cached here, so it only takes its salt, package name and device id.
 */
public class c {

	public c(byte[] salt, String packageName, String deviceId) {
	}
}

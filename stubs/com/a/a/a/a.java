package com.a.a.a;

/**
 * Stand-in for the obfuscated root shell library: the exception raised when root access is denied.
 */
public class a extends Exception {

	public a(String message) {
		super(message);
	}
}

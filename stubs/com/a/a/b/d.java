package com.a.a.b;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the obfuscated root shell library: the root shell. This device stand-in has no root,
 * so opening the root shell is always denied.
 */
public class d {

	private d() {
	}

	/** Opens the root shell. */
	public static d b() throws IOException, TimeoutException, com.a.a.a.a {
		throw new com.a.a.a.a("Root access denied");
	}

	/** Runs a command in the shell. */
	public a a(a command) throws IOException {
		throw new IOException("No root shell");
	}
}

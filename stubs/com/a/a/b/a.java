package com.a.a.b;

/**
 * Stand-in for the obfuscated root shell library: a shell command and its outcome.
 */
public class a {

	private boolean finished;
	private int exitCode = -1;

	public a(String command) {
	}

	/** Whether the command has finished. */
	public synchronized boolean c() {
		return finished;
	}

	/** Exit code of the command. */
	public synchronized int d() {
		return exitCode;
	}
}

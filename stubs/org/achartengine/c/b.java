package org.achartengine.c;

/**
 * Stand-in for the obfuscated chart library's series renderer: the colour a series is drawn in.
 */
public class b {

	/** Series colour. */
	public int a = 0xff0000ff;
}

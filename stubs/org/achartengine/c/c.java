package org.achartengine.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obfuscated chart library's x/y renderer: axis ranges, titles, text labels and
 * label counts on top of the base renderer.
 */
public class c extends org.achartengine.c.a_2 {

	/** Orientation. */
	public enum a_2 { HORIZONTAL, VERTICAL }

	/** Text labels by x value. */
	public final Map<Double, String> A = new HashMap<Double, String>();
	/** Show each point's value over it. */
	public boolean B;
	/** Chart title, x axis title, y axis title. */
	public String o = "", q = "", r = "";
	/** x min, x max, y min, y max. */
	public double t, u, v, w;
	/** Number of numeric x and y labels (-1 or 0: none). */
	public int x = 5, y = 5;
	/** Orientation. */
	public a_2 z = a_2.HORIZONTAL;
}

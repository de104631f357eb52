package org.achartengine.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated chart library's base renderer: series renderers, colours, text
 * sizes and legend settings.
 */
public class a_2 {

	/** Background colour. */
	public int f = 0xff000000;
	/** Labels colour. */
	public int h = 0xffd3d3d3;
	/** Labels text size. */
	public float i = 10;
	/** Show the legend. */
	public boolean j = true;
	/** Legend text size. */
	public float k = 12;
	/** Fill the background. */
	public boolean l;
	/** Series renderers. */
	public final List<b> m = new ArrayList<b>();

	/** Number of series renderers. */
	public int a() {
		return m.size();
	}

	/** The series renderer at index. */
	public b a(int index) {
		return m.get(index);
	}
}

package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated chart library's multiple-series dataset: the list of series.
 */
public class b {

	/** The series. */
	public final List<c> a = new ArrayList<c>();

	/** Number of series. */
	public int a() {
		return a.size();
	}
}

package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated chart library's category series: a title, its categories and one
 * value per category.
 */
public class a_2 {

	private final String title;

	/** Categories. */
	public final List<String> a = new ArrayList<String>();

	/** Values, one per category. */
	public final List<Double> b = new ArrayList<Double>();

	public a_2(String title) {
		this.title = title;
	}

	/** The series as x/y points: x is the category's position from 1, y its value. */
	public c a() {
		c series = new c(title);
		for (int i = 0; i < b.size(); i++) {
			series.add(i + 1, b.get(i));
		}
		return series;
	}
}

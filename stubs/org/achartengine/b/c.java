package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated chart library's x/y series: a title and its points.
 */
public class c {

	final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	c(String title) {
		this.title = title;
	}

	void add(double x, double y) {
		points.add(new double[] {x, y});
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	/** The y value of the point at index. */
	public double b(int index) {
		return points.get(index)[1];
	}
}

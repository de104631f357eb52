package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Stand-in for the obfuscated chart library's chart view (its GraphicalView): a plain View that
 * has the bar chart it is given draw itself over the whole view. Only what the app calls.
 */
public class a_2 extends View {

	private final org.achartengine.a.b chart;

	public a_2(Context context, org.achartengine.a.b chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int padding = (int) (4 * getResources().getDisplayMetrics().density);
		chart.a(canvas, getWidth(), getHeight(), padding, padding);
	}
}

package org.achartengine.a;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the obfuscated chart library's x/y chart: lays out the plot area, draws the
 * background, axes, labels, titles and legend, turns each series into screen points and has the
 * subclass draw them.
 */
public abstract class c extends a_2 {

	/** The dataset. */
	protected org.achartengine.b.b b_3;
	/** The renderer. */
	protected org.achartengine.c.c c_3;

	protected c(org.achartengine.b.b dataset, org.achartengine.c.c renderer) {
		this.b_3 = dataset;
		this.c_3 = renderer;
	}

	/** Draws a series from its screen points (x, y pairs). */
	public abstract void a(Canvas canvas, Paint paint, float[] points,
			org.achartengine.c.b seriesRenderer, float yAxisValue, int seriesIndex);

	/** Draws the values of a series over its points. */
	protected abstract void a(Canvas canvas, org.achartengine.b.c series, Paint paint,
			float[] points, int seriesIndex);

	@Override
	public void a(Canvas canvas, int width, int height, int margin, int bottomMargin) {
		org.achartengine.c.c r = c_3;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(r.i);
		if (r.l) {
			paint.setColor(r.f);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, width, height, paint);
		}
		int left = margin + (int) (r.i * 4);
		int top = margin + (int) r.i;
		int right = width - margin;
		int bottom = height - bottomMargin - (int) (r.i * 2 + 6) - (r.j ? (int) (r.k + 20) : 0);
		if (right <= left || bottom <= top || r.u <= r.t || r.w <= r.v) {
			return;
		}
		double xPixelsPerUnit = (right - left) / (r.u - r.t);
		double yPixelsPerUnit = (bottom - top) / (r.w - r.v);

		// Axes and labels
		paint.setColor(r.h);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int k = 0; r.y > 0 && k <= r.y; k++) {
			double value = r.v + (r.w - r.v) * k / r.y;
			float py = (float) (bottom - yPixelsPerUnit * (value - r.v));
			a(canvas, a(value), left - 4, py + r.i / 3, paint, 0);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int k = 0; r.x > 0 && k <= r.x; k++) {
			double value = r.t + (r.u - r.t) * k / r.x;
			float px = (float) (left + xPixelsPerUnit * (value - r.t));
			a(canvas, a(value), px, bottom + r.i + 2, paint, 0);
		}
		for (Map.Entry<Double, String> label : r.A.entrySet()) {
			double value = label.getKey();
			if (value < r.t || value > r.u) {
				continue;
			}
			float px = (float) (left + xPixelsPerUnit * (value - r.t));
			a(canvas, label.getValue(), px, bottom + r.i + 2, paint, 0);
		}
		a(canvas, r.o, (left + right) / 2f, top - 2, paint, 0);
		a(canvas, r.q, (left + right) / 2f, bottom + 2 * r.i + 4, paint, 0);
		a(canvas, r.r, margin + r.i, (top + bottom) / 2f, paint, -90);

		// Series, clipped to the plot area
		float yAxisValue = (float) Math.min(bottom, bottom + yPixelsPerUnit * r.v);
		String[] titles = new String[b_3.a()];
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < b_3.a(); s++) {
			org.achartengine.b.c series = b_3.a.get(s);
			titles[s] = series.getTitle();
			int count = series.getItemCount();
			if (count == 0 || s >= r.a()) {
				continue;
			}
			float[] points = new float[count * 2];
			for (int k = 0; k < count; k++) {
				points[2 * k] = (float) (left + xPixelsPerUnit * (series.getX(k) - r.t));
				points[2 * k + 1] = (float) (bottom - yPixelsPerUnit * (series.b(k) - r.v));
			}
			a(canvas, paint, points, r.a(s), yAxisValue, s);
			if (r.B) {
				paint.setColor(r.h);
				paint.setTextAlign(Paint.Align.CENTER);
				a(canvas, series, paint, points, s);
			}
		}
		canvas.restore();

		// Legend under the axis title
		paint.setStyle(Paint.Style.FILL);
		a(canvas, r, titles, left, right, (int) (bottom + 2 * r.i + 4), height, (int) (r.k + 8), 32, paint);
	}

	/** The label for a value: whole numbers without decimals, others with up to two. */
	protected String a(double value) {
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return String.format(Locale.US, "%.2f", value).replaceAll("0$", "");
	}

	/** Draws text at x, y, turned by angle degrees. */
	protected void a(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (angle != 0) {
			canvas.save();
			canvas.rotate(angle, x, y);
			canvas.drawText(text, x, y, paint);
			canvas.restore();
		} else {
			canvas.drawText(text, x, y, paint);
		}
	}
}

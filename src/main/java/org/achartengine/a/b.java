package org.achartengine.a;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The bar renderer class that draws a bar chart.
 */
public final class b extends c {
  /** The chart bar style. */
  protected int a = a_2.a;

  /**
   * Builds a new bar renderer instance.
   *
   * @param dataset     the collection of series
   * @param renderer    the multiple series renderer
   * @param barStyle the bar style
   */
  public b(org.achartengine.b.b dataset,
	                    org.achartengine.c.c renderer,
	                    int barStyle) {
    super(dataset, renderer);
    // Only a_2.b takes the stacked path below. Every other value draws the bars side by side.
    this.a = barStyle;
  }

  @Override
  public final void a(Canvas canvas, Paint paint, float[] points,
                      org.achartengine.c.b seriesRenderer, float yAxisValue, int seriesIndex) {
    int length = points.length;
    paint.setColor(seriesRenderer.a);
    paint.setStyle(Paint.Style.FILL);
    int seriesNr = b_3.a();
    float halfDiffX = a(points, length, seriesNr);
    // points holds x,y pairs, so i steps by two.
    for (int i = 0; i < length; i += 2) {
      float x = points[i];
      float y = points[i + 1];
      if (a == a_2.b) {
        canvas.drawRect(x - halfDiffX, y, x + halfDiffX, yAxisValue, paint);
      } else {
        // Series sit in adjacent slots centered on x. With seriesNr 3, halfDiffX 5 and x 100,
        // series 0, 1 and 2 span 85-95, 95-105 and 105-115.
        float startX = x - seriesNr * halfDiffX + 2 * seriesIndex * halfDiffX;
        canvas.drawRect(startX, y, startX + 2 * halfDiffX, yAxisValue, paint);
      }
    }
  }

  @Override
  protected final void a(Canvas canvas, org.achartengine.b.c series, Paint paint,
                      float[] points, int seriesIndex) {
    int length = points.length;
    int seriesNr = b_3.a();
    float halfDiffX = a(points, length, seriesNr);
    for (int i = 0; i < length; i += 2) {
      float x = points[i];
      if (a == a_2.a) {
        // With seriesNr 3, halfDiffX 5 and seriesIndex 1, the shift is 10 - 7.5 = 2.5, so a label
        // at x 100 moves to 102.5.
        x += seriesIndex * 2 * halfDiffX - (seriesNr - 1.5f) * halfDiffX;
      }
      String label = a(series.b(i / 2));
      // The value label is drawn 3.5 px above the point.
      a(canvas, label, x, points[i + 1] - 3.5f, paint, 0);
    }
  }

  @Override
  public final void a(Canvas canvas, float x, float y, Paint paint) {
    // A 12 x 12 square centered on y. This matches the 12 px legendSize in a_2.
    canvas.drawRect(x, y - 6, x + 12, y + 6, paint);
  }

  /**
   * Returns half the width of a bar.
   */
  private float a(float[] points, int length, int seriesNr) {
    // The x span is divided by length, which is twice the point count: x from 0 to 200 with 5
    // points gives 200 / 10 = 20. A single point spans 0 and falls back to 10. An empty array
    // throws.
    float barWidth = (points[length - 2] - points[0]) / length;
    if (barWidth == 0f) {
      barWidth = 10f;
    }
    // Clustered bars share the slot between the series, so the width is divided by their number.
    if (a != a_2.b) {
      barWidth /= seriesNr;
    }
    barWidth = barWidth / 1.0f;
    return barWidth;
  }

  /**
   * The bar styles.
   */
  public static final class a_2 {
		/**
		 * The clustered bar style.
		 */
		public static final int a = 1;

		/**
		 * The stacked bar style.
		 */
		public static final int b = 2;

		protected a_2() {
		}

		private static final int[] c = new int[] {a, b};
	}
}

/*
 * An abstract, serializable chart base whose subclasses draw the chart and a legend marker, plus a
 * shared routine that lays out legend entries. Each entry's marker and title go left to right,
 * wrapping or truncating at the limit chosen by the private helpers.
 */
package org.achartengine.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

public abstract class a_2 implements Serializable {

	public abstract void a(Canvas canvas, float left, float top, Paint paint);

	public abstract void a(Canvas canvas, int width, int height,
	                       int margin, int bottomMargin);

	/**
	 * Draws series labels.
	 *
	 * @param canvas
	 *          the canvas
	 * @param renderer
	 *          the renderer
	 * @param titles
	 *          the series titles
	 * @param left
	 *          the chart screen left limit
	 * @param right
	 *          the chart screen right limit
	 * @param y
	 * @param bottom
	 * @param previousSeriesLabelsHeight
	 * @param bottomMargin
	 * @param paint
	 *          the paint object
	 */
	protected final void a(Canvas canvas, org.achartengine.c.a_2 renderer, String[] titles, int left, int right, int y,
			int bottom, int previousSeriesLabelsHeight, int bottomMargin, Paint paint) {
		// Nothing is drawn unless renderer.j is true; at most min(titles.length, renderer.a())
		// entries are drawn.
		if (renderer.j) {
			int legendSize = 12;
			float currentX = left;
			float currentY = y + previousSeriesLabelsHeight -  bottomMargin + 32;
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(renderer.k);
			int count = Math.min(titles.length, renderer.a());
			for (int i = 0; i < count; i++) {
				String text = titles[i];
				if (titles.length == renderer.a()) {
					// part of multi-series
					paint.setColor(renderer.a(i).a);
				} else {
					// as-is
					paint.setColor(Color.LTGRAY);
				}
				
				float textWidth = 0;
				float[] widths = new float[text.length()];
				paint.getTextWidths(text, widths);
				for (float v : widths) {
					textWidth += v;
				}
				
				// Each entry takes its text width plus 22 pixels for the 12-pixel marker and gaps;
				// with left 0, right 200 and text 60 wide, entries start at 0 and 82, and the
				// third would end at 246, so it wraps to x 0, 15 pixels lower.
				float itemWidth = textWidth + (legendSize + 10);
				float nextXWithSpace = currentX + itemWidth;
				// The first entry never wraps, so it can only be truncated.
				if (i > 0 && a(nextXWithSpace, renderer, right, bottom)) {
					currentX = left;
					currentY += 15;
					
					nextXWithSpace = currentX + itemWidth;
				}
				if (a(nextXWithSpace, renderer, right, bottom)) {
					int benchmark = right;
					if (a(renderer)) {
						benchmark = bottom;
					}
					// The title is cut to the characters that fit between currentX and the limit,
					// less the marker space, and gets an ellipsis; currentX still advances by the
					// full itemWidth.
					int fitChars = paint.breakText(text, true,
							benchmark - currentX - legendSize - 10, widths);
					text = text.substring(0, fitChars) + "...";
				}
				renderer.a(i);
				a(canvas, currentX, currentY, paint);
				canvas.drawText(text, currentX + legendSize + 5, currentY + 5, paint);
				currentX += itemWidth;
			}
		}
	}

	private static boolean a(final float nextXWithSpace,
	                         final org.achartengine.c.a_2 renderer, final int right, final int bottom) {
		boolean res;
		boolean res1 = nextXWithSpace > right;
		if (a(renderer)) {
			boolean res2 = nextXWithSpace > bottom;
			res = res2;
		} else {
			res = res1;
		}
		return res;
	}

	private static boolean a(final org.achartengine.c.a_2 renderer) {
		boolean res;
		// True only for an org.achartengine.c.c renderer whose z field equals its VERTICAL
		// constant; then bottom replaces right as the limit.
		if ((renderer instanceof org.achartengine.c.c)
		&& ((org.achartengine.c.c) renderer).z == org.achartengine.c.c.a_2.VERTICAL) {
			res = true;
		} else {
			res = false;
		}
		return res;
	}
}

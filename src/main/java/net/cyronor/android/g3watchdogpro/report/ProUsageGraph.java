/*
 * Custom view that paints a plan-period or daily usage chart into an offscreen bitmap, then copies
 * that bitmap to the view's canvas. setData stores figures, colors, footer text and period bounds,
 * then invalidates. onMeasure sizes the plot rectangle within margins fixed by init and allocates
 * the bitmap. onDraw paints the layers in order: background, a gradient bar from period start to
 * now, grid, used/left text, prediction and 100% labels, an optional tick gauge, date labels and
 * footer. Every step shares one Paint, so each resets color, style, size and alignment before
 * drawing.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

public class ProUsageGraph extends View {
	private static final String T = "3gwp.UsageGraph";

	private float labelTextSize;
	private float valueTextSize;
	private float leftMargin;
	private float rightMargin;
	/**
	 * Line heights are descent minus ascent plus one pixel. Ascents are stored positive, so each
	 * one is the offset from a line's top edge to its baseline.
	 */
	private float labelTextHeight;
	private float labelTextAscent;
	private float valueTextHeight;
	private float valueTextAscent;
	private float topMargin;
	private float bottomMargin;
	/**
	 * Recomputed on every size change. It spans the view inset by leftMargin, topMargin,
	 * rightMargin and bottomMargin.
	 */
	private RectF plotRect;

	private Period period;
	private int usageColor;
	private int usageLineColor;
	private int gaugeColor;
	private int insideTextColor;
	private int textColor;
	private int gridColor;
	private int backgroundColor;
	private int fillColor;
	private long usedBytes;
	private long leftBytes;
	private long quotaBytes;
	/**
	 * Epoch milliseconds at which usage is predicted to reach the quota. It is read only when the
	 * over-limit test in onDraw passes.
	 */
	private long limitTime;
	private int dateLabelColor;
	private int dateTextColor;
	private int limitColor;
	private int accentColor;
	private int overLimitTextColor;
	private int usedLabelColor;
	private String footerLeft;
	private String footerRight;
	/**
	 * A negative value means no prediction: onDraw then shows "?" as the percentage and an empty
	 * byte label.
	 */
	private long predictedBytes;
	private boolean showLimitLine;
	private int predictedColor;
	private Calendar periodStart;
	private Calendar periodEnd;
	private long lastUpdateTime;

	private String nowLabel;
	private int width;
	private int height;

	private Context context;
	/**
	 * True only after onMeasure saw a positive width and height. It gates all painting and the
	 * bitmap allocation.
	 */
	private boolean sizeReady;
	/**
	 * X position at two thirds of the plot width. drawLabel left-aligns labels anchored before it
	 * and right-aligns labels anchored after it, so labels near the right edge extend leftwards.
	 */
	private double alignSplitX;

	private static final Typeface typeface = Typeface.DEFAULT;
	private Paint.Style textStyle = Paint.Style.FILL_AND_STROKE;

	private Paint paint;

	/**
	 * Maps a usage color int to the vertical gradient built for it, so repeated draws with the
	 * same color reuse one shader.
	 */
	private SparseArray gradientCache;
	/**
	 * ThreadLocal holders whose values onDraw casts to SimpleDateFormat. Each thread gets its own
	 * instance, and onDraw changes that instance's time zone on every draw.
	 */
	private static ThreadLocal dayDateFormats;
	private static ThreadLocal planDateFormats;
	/**
	 * Offscreen target that onDraw fills and then copies to the view's canvas with a single
	 * drawBitmap call.
	 */
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	/** True to show a x-axis gauge marking plan days or day hours. */
	boolean showGauge = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);

		// In landscape the measured height is the spec size plus 20 dip, so the view reports more
		// height than the spec gave.
		if (AppUtils.isLandscape(context)) {
			h += AppUtils.dipToPixels(context, 20);
		}

		// We must always call this method
		setMeasuredDimension(w, h);

		// Layout work runs only for the first usable size or a real size change, so repeated
		// measure passes keep the existing bitmap and gradients. A zero width or height leaves
		// sizeReady false, and no bitmap is created.
		if (!sizeReady || h != height || w != width) {
			sizeReady = w > 0 && h > 0;
			height = h;
			width = w;

			// info: RectF(left, top, right, bottom)
			plotRect = new RectF(leftMargin, topMargin, w - rightMargin, h - bottomMargin);
			// Example: plot left 5 and plot width 300 put the split at 5 + 199.8 = 204.8.
			alignSplitX = plotRect.left + 0.666 * plotRect.width();
			// Cached gradients hold plot coordinates, so they are rebuilt for the new size.
			gradientCache.clear();

			if (sizeReady) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
			}

			// Requests a redraw so that the new, blank bitmap gets painted.
			invalidate();
		}
	}

	public ProUsageGraph(Context context) {
		super(context);
		init(context, null);
	}

	public ProUsageGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		bitmapCanvas = null; // not available until first onMeasure
		// Landscape selects the larger text sizes and right margin. These values are fixed once
		// here; onMeasure does not recompute them.
		boolean pixelScreen = AppUtils.isLandscape(context);
		labelTextSize = AppUtils.dipToPixels(context, (pixelScreen ? 12 : 10));
		valueTextSize = AppUtils.dipToPixels(context, (pixelScreen ? 14 : 12));
		leftMargin = AppUtils.dipToPixels(context, 5);
		// The right margin is the strip where onDraw right-aligns the predicted percentage and
		// bytes at width - 4 and width - 2.
		rightMargin = AppUtils.dipToPixels(context, pixelScreen ? 60 : 51);
		nowLabel = context.getString(R.string.now);

		// topMargin holds one label line, one value line and a few pixels padding
		paint.setTextSize(labelTextSize);
		labelTextHeight = paint.descent() - paint.ascent() + 1;
		labelTextAscent = -paint.ascent();
		paint.setTextSize(valueTextSize);
		valueTextHeight = paint.descent() - paint.ascent() + 1;
		valueTextAscent = -paint.ascent();

		topMargin = labelTextHeight + valueTextHeight + AppUtils.dipToPixels(context, 3);
		sizeReady = false;

		gradientCache = new SparseArray();

		if (attrs != null) {
			// Indices follow the order of R.styleable.ProUsageGraph. Reordering that array
			// shifts every value read here.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProUsageGraph);
			showGauge = a.getBoolean(0, false);
			backgroundColor = a.getColor(1, Color.BLACK);
			fillColor = a.getColor(2, 0xFF454F45);
			textColor = a.getColor(3, Color.BLACK);
			gridColor = a.getColor(4, Color.DKGRAY);
			usageLineColor = a.getColor(5, Color.WHITE);
			gaugeColor = a.getColor(6, Color.WHITE);
			usedLabelColor = a.getColor(7, Color.WHITE);
			overLimitTextColor = a.getColor(8, Color.BLACK);
			dateTextColor = a.getColor(9, Color.WHITE);
			dateLabelColor = a.getColor(10, Color.BLACK);
			accentColor = a.getColor(11, Color.WHITE);
			predictedColor = a.getColor(12, Color.WHITE);
			a.recycle();
		} else {
			showGauge = false;
			backgroundColor = Color.BLACK;
			fillColor = 0xFF454F45;
			textColor = Color.BLACK;
			gridColor = Color.DKGRAY;
			usageLineColor = Color.WHITE;
			gaugeColor = Color.WHITE;
			usedLabelColor = Color.WHITE;
			overLimitTextColor = Color.BLACK;
			dateTextColor = Color.BLACK;
			dateLabelColor = Color.BLACK;
			accentColor = Color.WHITE;
			predictedColor = Color.WHITE;
		}
		// The bottom margin holds the date labels and the footer: two label lines, or three and a
		// half when the gauge adds its baseline and ticks. It reads showGauge, so it must come
		// after the attribute read above.
		bottomMargin = labelTextHeight * (float) (showGauge ? 3.5 : 2);
	}

	static {
		dayDateFormats = new HourMinuteFormat();
		planDateFormats = new DayMonthFormat();
	}

	@Override
	protected void onDraw(Canvas cnv) {
		try {
			// Nothing is painted until onMeasure has sized the bitmap. setData must also have run,
			// because period, periodStart and periodEnd are read below.
			if (sizeReady) {
				TimeZone timeZone = periodStart.getTimeZone();
				boolean smallDisplay = AppUtils.isQvgaScreen(context);
				float usedPercent;
				// A zero or negative quota shows 100%. Otherwise, for example, 750 MB used of 1000
				// MB gives 75.0.
				if (quotaBytes > 0) {
					usedPercent = (float) usedBytes / quotaBytes * 100f;
				} else {
					usedPercent = 100;
				}
				bitmapCanvas.drawColor(backgroundColor);

				// Draw plot background
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fillColor);
				bitmapCanvas.drawRect(plotRect, paint);

				float plotWidth = plotRect.width();

				long periodDuration = periodEnd.getTimeInMillis() - periodStart.getTimeInMillis();
				long now = System.currentTimeMillis();
				// Maps the current time linearly onto the plot. With a 30-day period, 15 days
				// elapsed and a 300 px plot, nowX is left + 150. Times outside the period map
				// outside the plot.
				float nowX = plotRect.left + ((now - periodStart.getTimeInMillis()) / (float) periodDuration * plotWidth);

				// Draw usage bar
				RectF r2 = new RectF(plotRect.left, plotRect.top, nowX, plotRect.bottom);
				paint.setStyle(Paint.Style.FILL);
				// using shader for background gradient
				LinearGradient g;
				// The end color multiplies each RGB channel by 0.6 and keeps alpha, so a red
				// channel of 200 becomes 120. The bar therefore fades from usageColor at the top
				// to a darker shade at the bottom.
				g = (LinearGradient) gradientCache.get(usageColor);
				if (g == null) {
					assert sizeReady;
					int newR = (int) Math.round(Color.red(usageColor) * 0.6);
					int newG = (int) Math.round(Color.green(usageColor) * 0.6);
					int newB = (int) Math.round(Color.blue(usageColor) * 0.6);
					// Check RGB values in [0,255]
					if (newR < 0) {
						newR = 0;
					} else if (newR > 255) {
						newR = 255;
					}
					if (newG < 0) {
						newG = 0;
					} else if (newG > 255) {
						newG = 255;
					}
					if (newB < 0) {
						newB = 0;
					} else if (newB > 255) {
						newB = 255;
					}
					int endColor = Color.argb(Color.alpha(usageColor), newR, newG, newB);
					int startColor = usageColor;
					g = new LinearGradient(plotRect.left, plotRect.top, plotRect.left,
							plotRect.bottom, startColor, endColor, Shader.TileMode.CLAMP);
					gradientCache.put(usageColor, g); // activate cache
				}
				paint.setShader(g);
				bitmapCanvas.drawRect(r2, paint);
				// The shader is cleared here because the same paint draws the grid and text next.
				paint.setShader(null);

				// Draw grid
				paint.setStyle(Paint.Style.STROKE);
				paint.setShader(null);
				paint.setColor(gridColor);
				bitmapCanvas.drawLine(plotRect.left, plotRect.top, plotRect.left, plotRect.top
						+ plotRect.height(), paint);
				bitmapCanvas.drawLine(plotRect.left, plotRect.top, plotRect.left + plotRect.width(),
						plotRect.top, paint);
				// Add border lines to "blacken" screen region not covered by usage gradient
				bitmapCanvas.drawLine(plotRect.left + 1, plotRect.top + 1, plotRect.left + 1, plotRect.top
						+ plotRect.height() - 1, paint);
				bitmapCanvas.drawLine(plotRect.left + 1, plotRect.top + 1, plotRect.left + plotRect.width() - 1,
						plotRect.top + 1, paint);
				// Right and bottom borders
				// Highlight 
				int newR = (int) Math.round(Color.red(gridColor) * 1.5);
				int newG = (int) Math.round(Color.green(gridColor) * 1.5);
				int newB = (int) Math.round(Color.blue(gridColor) * 1.5);
				// Check RGB values in [0,255]
				if (newR < 0) {
					newR = 0;
				} else if (newR > 255) {
					newR = 255;
				}
				if (newG < 0) {
					newG = 0;
				} else if (newG > 255) {
					newG = 255;
				}
				if (newB < 0) {
					newB = 0;
				} else if (newB > 255) {
					newB = 255;
				}
				int boldColor = Color.argb(Color.alpha(gridColor), newR, newG, newB);
				paint.setColor(boldColor);
				bitmapCanvas.drawLine(plotRect.left + plotRect.width(), plotRect.top,
						plotRect.left + plotRect.width(), plotRect.top + plotRect.height(), paint);
				bitmapCanvas.drawLine(plotRect.left, plotRect.top + plotRect.height(), plotRect.left
						+ plotRect.width(), plotRect.top + plotRect.height(), paint);

				// Draw used and left text on usage area
				float hbar = height - AppUtils.dipToPixels(context, showGauge ? 14 : 11); // absolute bottom line used to draw labels
				// text: centered vertically on the plot area
				String leftText = context.getString(R.string.proGraphUsedAndLeft,
						AppUtils.humanizeSize(usedBytes, 6), AppUtils.humanizeSize(leftBytes, 6));
				paint.setTypeface(typeface);
				paint.setTextSize(smallDisplay ? valueTextSize - 1 : valueTextSize);
				paint.setStyle(textStyle);
				float y = AppUtils.getCenteredTextBaseline(paint, plotRect);
				float x = plotRect.left + 10;
				paint.setTextAlign(Paint.Align.LEFT);
				// Text color
				paint.setColor(textColor);
				// The text is drawn twice: first in textColor across the whole width, then in
				// insideTextColor clipped to the usage bar. The color therefore switches at nowX.
				bitmapCanvas.drawText(leftText, x, y, paint);
				// Redraw text in insideTextColor, clipped to the usage bar
				paint.setColor(insideTextColor);
				Path clip = new Path();
				clip.addRect(r2, Path.Direction.CW);
				// save and restore bracket the clip, so drawing after restore is not clipped.
				bitmapCanvas.save(); 
				bitmapCanvas.clipPath(clip);
				bitmapCanvas.drawText(leftText, x, y, paint);
				bitmapCanvas.restore();

				// Draw labels for 100% and predicted usage lines
				float vanchor = labelTextAscent + valueTextAscent + 2;
				boolean hasPredictedValue = (predictedBytes >= 0);
				boolean drawLimit;
				String predictedPercentText;
				String predictedByteText;
				float overLimitX;
				if (hasPredictedValue) {
					float predictedPercent;
					if (quotaBytes > 0) {
						predictedPercent = (predictedBytes * 100f / quotaBytes);
					} else {
						predictedPercent = 100;
					}
					predictedByteText = AppUtils.humanizeSize(predictedBytes, 6);
					// A result longer than six characters, such as "12.3 MB", loses its first
					// space and becomes "12.3MB".
					if (predictedByteText.length() > 6) {
						// remove space between number and unit
						predictedByteText = predictedByteText.replaceFirst(" ", "");
					}
					// The 100% marker appears only when the prediction exceeds the quota, usage is
					// still under it, and the limit time falls before period end. Example: a limit
					// on day 20 of a 30-day period with a 300 px plot gives overLimitX = left +
					// 200.
					if (predictedPercent > 100f && usedPercent < 100f && limitTime < periodEnd.getTimeInMillis()) {
						// display over-limit prediction as a 100% limit line
						long timeSpan = limitTime - periodStart.getTimeInMillis();
						overLimitX = timeSpan * plotWidth / periodDuration + plotRect.left;
						// With showLimitLine set, the line uses the usage line color and its label
						// sits on accentColor. Otherwise the line is red and the label sits on
						// limitColor.
						paint.setColor(showLimitLine ? usageLineColor : Color.RED);
						bitmapCanvas.drawLine(overLimitX, 1 + labelTextAscent, overLimitX, hbar,
								paint);
						int textBgColor = showLimitLine ? accentColor : limitColor;
						drawLabel("100%", typeface, valueTextSize, overLimitX + 1, vanchor, overLimitTextColor,
								textBgColor, 1);
						drawLimit = true;
					} else {
						overLimitX = 0;
						drawLimit = false;
					}
					predictedPercentText = String.format("%.1f%%", predictedPercent);
				} else {
					predictedPercentText = "?";
					overLimitX = 0;
					drawLimit = false;
					predictedByteText = "";
				}
				// first call: add "predicted" label and value to top right
				// corner
				int btextColor;
				// The predicted labels use predictedColor when showLimitLine is set or nothing is
				// predicted, and limitColor otherwise.
				if (showLimitLine || !hasPredictedValue) btextColor = predictedColor;
				else btextColor = limitColor;
				drawAlignedLabel(context.getString(R.string.predicted).toLowerCase(), typeface,
						labelTextSize, width - 4, labelTextAscent, btextColor, backgroundColor, 1,
						Paint.Align.RIGHT);
				drawAlignedLabel(predictedPercentText, typeface, valueTextSize, width - 4, vanchor,
						btextColor, backgroundColor, 1, Paint.Align.RIGHT);
				// second call: add predicted bytes to bottom right corner
				float bvanchor = plotRect.bottom - ((AppUtils.isLandscape(context) ? 14 : 8));
				drawAlignedLabel(predictedByteText, typeface, valueTextSize, width - 2, bvanchor,
						btextColor, backgroundColor, 0, Paint.Align.RIGHT);

				// draw usage label and separator at current usage
				paint.setColor(usageLineColor);
				// vertical line at current time
				bitmapCanvas.drawLine(nowX, 4, nowX, hbar, paint);
				// The used label and percentage sit at nowX + 2. Past alignSplitX they switch to
				// right alignment, so late in the period they appear left of the line.
				drawLabel((context.getString(R.string.used)), typeface, labelTextSize, nowX + 2,
						labelTextAscent, usedLabelColor, backgroundColor, 1);
				drawLabel(String.format("%.1f%%", usedPercent), typeface, valueTextSize, nowX + 2,
						vanchor, usedLabelColor, backgroundColor, 1);

				// Draw gauge if requested
				int ngauge = 0;
				float gstep = 0;
				float gy = 0;
				float deltax1 = leftMargin;
				if (showGauge) {
					float glen = AppUtils.dipToPixels(context, 5);
					float dgy = AppUtils.dipToPixels(context, 10);
					// Puts the gauge baseline 15 dip below the plot bottom: 5 dip of tick length
					// plus a 10 dip gap. Ticks rise glen pixels from it.
					gy = height - bottomMargin + glen + dgy;
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(gaugeColor);
					// Horizontal baseline
					bitmapCanvas.drawLine(deltax1, gy, width - rightMargin, gy, paint);

					// Compute number of ticks (x interval determined by period
					// duration: 1 day for plan, 1 hour for 24 hours)
					if (period == Period.PLAN) {
						assert periodEnd != null && periodStart != null;
						long days = (periodEnd.getTimeInMillis() - periodStart.getTimeInMillis())
								/ 86400000L;
						ngauge = (int) (days);
					} else if (period == Period.DAY) {
						ngauge = 24;
					} else {
						throw new AppException(T,
								"drawGauge: Unsupported period type %s. Only PLAN and DAY are supported.",
								period);
					}
					// Draw ticks
					ngauge += 1; // # intervals => # ticks
					// Ticks span from leftMargin to width - rightMargin, so the first and last
					// land on the plot edges. For 30 days, 31 ticks are spaced one thirtieth of
					// that span apart.
					float deltagx = (width - leftMargin - rightMargin) / (ngauge - 1);
					for (int k = 0; k < ngauge; k++) {
						bitmapCanvas.drawLine(deltax1 + k * deltagx, gy, deltax1 + k * deltagx, gy
								- glen, paint);
					}
					gstep = deltagx;
				} else {
					// Without a gauge, the date labels start right at the plot bottom.
					gy = height - bottomMargin;
				}

				// Baseline one pixel plus one label ascent below gy. Every date label uses it.
				float gvanchor = gy + 1 + labelTextAscent;

				// Draw plan start/end dates, or hour labels under the gauge ticks
				paint.setColor(dateTextColor);
				paint.setTextSize(labelTextSize);
				paint.setTextAlign(Paint.Align.LEFT);

				SimpleDateFormat dayDateFormat = (SimpleDateFormat) ProUsageGraph.dayDateFormats.get();
				SimpleDateFormat planDateFormat = (SimpleDateFormat) ProUsageGraph.planDateFormats.get();
				// Each thread's formats are reused across draws, so they take the period's time
				// zone again before every use.
				dayDateFormat.setTimeZone(timeZone);
				planDateFormat.setTimeZone(timeZone);
				if (period == Period.PLAN) {
					bitmapCanvas.drawText(planDateFormat.format(periodStart.getTime()), deltax1, gvanchor, paint);
					paint.setTextAlign(Paint.Align.RIGHT);
					bitmapCanvas.drawText(planDateFormat.format(periodEnd.getTime()), width - 5, gvanchor, paint);
				} else if (period == Period.DAY) {
					if (showGauge) {
						// Labels go on every second tick (0, 2, …, 24), each shifted 1 px left of
						// its tick.
						for (int i = 0; i < ngauge; i += 2) {
							bitmapCanvas.drawText(Integer.toString(i % 25), i * gstep + deltax1 - 1, gvanchor,
									paint);
						}
					}
				}

				// Draw limit time if usage is predicted to go over limit
				if (drawLimit) {
					String dateText = null;
					Date d = new Date(limitTime);
					if (period == Period.PLAN) {
						dateText = planDateFormat.format(d);
					} else if (period == Period.DAY) {
						dateText = dayDateFormat.format(d);
					}
					btextColor = showLimitLine ? accentColor : limitColor;
					drawLabel(dateText, typeface, labelTextSize, overLimitX + 1, gvanchor, dateLabelColor, btextColor, 3);
				}
				// Draw usage date ("current" date) with custom format
				String dateText = nowLabel;
				Date d = new Date(now);
				if (period == Period.PLAN) {
					dateText = planDateFormat.format(d);
				} else if (period == Period.DAY) {
					dateText = dayDateFormat.format(d);
				}
				drawLabel(dateText, typeface, labelTextSize, nowX + 1, gvanchor,
						dateLabelColor, accentColor, 3);

				// Draw footer
				float fvanchor = gvanchor + labelTextHeight + 2;
				paint.setStyle(textStyle);
				paint.setColor(dateTextColor);
				paint.setTextAlign(Paint.Align.LEFT);
				bitmapCanvas.drawText(footerLeft, leftMargin, fvanchor, paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				bitmapCanvas.drawText(footerRight, width - 5, fvanchor, paint);
			}
			// The whole bitmap is copied to the view's canvas at the origin.
			if (cnv != null) {
				cnv.drawBitmap(bitmap, 0, 0, paint);
			} else {
				if (Log.isLoggable(T, Log.DEBUG)) {
					Log.d(T, String.format(
							"onDraw: arg canvas null (this.canvas %s) => skip draw.",
							this.bitmapCanvas == null ? "null" : "not null"));
				}
			}
		} catch (Exception e) {
			if (Log.isLoggable(T, Log.DEBUG)) {
				Log.d(T, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
			}
		}
	}

	/** Draw a label with left or right text alignment depending on drawX value. */
	private void drawLabel(String text, Typeface typeface, float textSize, float drawX, float drawY,
			int textColor, int lbgcolor, float padding) {
		// Example: with the split at 204.8, a label anchored at 150 extends right from 150, while
		// a label anchored at 250 ends 5 px left of 250.
		drawAlignedLabel(text, typeface, textSize, drawX, drawY, textColor, lbgcolor, padding,
				(drawX < alignSplitX) ? Paint.Align.LEFT : Paint.Align.RIGHT);
	}

	/**
	 * getTextBounds gives a box relative to the baseline origin, with a negative top. The method
	 * shifts that box to drawX/drawY, widens it by the padding, fills it with the backgroundColor
	 * parameter, and draws the text at baseline drawY + padding. The parameter shadows the field
	 * of the same name.
	 */
	private void drawAlignedLabel(String text, Typeface typeface, float textSize, float drawX,
			float drawY, int textColor, int backgroundColor, float padding, Paint.Align alignment) {
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		float tx;
		if (alignment == Paint.Align.LEFT) {
			// These int compound additions truncate the float offsets.
			r.left += drawX;
			r.right += drawX + 2 * padding;
			tx = drawX + padding;
		} else {
			// Right alignment ignores the padding horizontally. The box runs from width + 5 px
			// left of drawX to 2 px left of it, and the text ends 5 px left of drawX.
			r.left = (int) (drawX - (r.width() + 5));
			r.right = (int) (drawX - 2);
			tx = drawX - 5;
		}
		r.top += drawY;
		// The bottom grows by twice the padding while the baseline moves down by one padding,
		// which keeps the text inside the box.
		r.bottom += drawY + 2 * padding;
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		bitmapCanvas.drawRect(r, paint);
		paint.setColor(textColor);
		paint.setStyle(textStyle);
		paint.setTextAlign(alignment);
		bitmapCanvas.drawText(text, tx, drawY + padding, paint);
	}

	/** Set graph data. */
	public final void setData(Period period, long usedBytes, long leftBytes, long predictedBytes,
			long limitTime, long quotaBytes, int usageColor, int insideTextColor,
			int limitColor, String footerLeft, String footerRight,
			Calendar periodStart, Calendar periodEnd, long lastUpdateTime, boolean showLimitLine) {
		this.period = period;
		this.usageColor = usageColor;
		this.insideTextColor = insideTextColor;
		this.limitColor = limitColor;
		this.usedBytes = usedBytes;
		this.leftBytes = leftBytes;
		this.predictedBytes = predictedBytes;
		this.limitTime = limitTime;
		this.quotaBytes = quotaBytes;
		this.footerLeft = footerLeft;
		this.footerRight = footerRight;
		// The Calendar references are stored as given. onDraw reads their millis and periodStart's
		// time zone on every draw.
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
		this.lastUpdateTime = lastUpdateTime;
		this.showLimitLine = showLimitLine;
		// Only schedules a redraw. plotRect is untouched, and the gradient cache keeps its entries
		// for earlier usage colors.
		invalidate();
	}
}

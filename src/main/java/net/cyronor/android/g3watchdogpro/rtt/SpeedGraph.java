/*
 * Renders received, transmitted and total byte rates from a SpeedSamples window into an offscreen
 * bitmap, then copies that bitmap onto the view's canvas. onMeasure creates the bitmap and the
 * plot rectangle, and onDraw does no drawing until a measure with non-zero size has happened. Each
 * onDraw pass draws the title, axes, overlay text, the session name taken from the shared
 * SpeedSampleManager queue, three paths scaled by computeScale, max and average lines, and a panel
 * with the newest values. Overlay text is set through setOverlayText or showOverlay, and a
 * Handler-posted task clears it after a delay. Colours come from styled attributes or fixed
 * fallbacks, and the white-text setting replaces the line and label colours at draw time.
 */
package net.cyronor.android.g3watchdogpro.rtt;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.Util2;

public class SpeedGraph extends View {

	private static final Typeface typeface = Typeface.DEFAULT;

	private Context context;
	private SpeedSamples samples;
	private Paint paint;
	/**
	 * Used for every text draw (with stroke width 0), while lines and paths switch the shared
	 * paint to STROKE.
	 */
	private Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;
	private Handler handler;
	/**
	 * Last measured size; plotArea is rebuilt from these values.
	 */
	private int width, height;
	/**
	 * All drawing goes into this bitmap through bufferCanvas; it is recreated on every resize and
	 * copied to the screen at the end of onDraw.
	 */
	private Bitmap buffer;
	private Canvas bufferCanvas;
	/**
	 * graphBounds covers the whole view; plotArea starts after the label column, stops before the
	 * right area and leaves padding above the bottom edge.
	 */
	private RectF graphBounds, plotArea;

	private float smallTextSize, largeTextSize;
	private float padding;
	private float lineHeight;
	private float labelWidth;
	private float receivedTextWidth;
	private float rightAreaWidth;

	/**
	 * True only after a measure with positive width and height, which is also when the bitmap
	 * exists.
	 */
	private boolean sized;
	private boolean showRightArea;
	private String overlayText;
	private String title;
	private SpeedSampleManager sampleManager;

	private SettingsManager settings;

	/**
	 * Used to skip draws that come less than 10 ms after the previous one.
	 */
	private long lastDrawTime;

	private int backgroundColor;
	private int labelColor;
	private int gridColor;
	private int receivedColor;
	private int transmittedColor;
	private int totalColor;
	private int monochromeColor;
	private int titleColor;

	private AutoRefresher monitor;

	public SpeedGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the attribute with no namespace; -1 marks it as absent and the title falls back to
		// "Traffic".
		int titleId = attrs.getAttributeResourceValue(null, "title", -1);
		String title = (titleId != -1) ? context.getResources().getString(
				titleId) : "Traffic";
		init(context, attrs, title);
	}

	public SpeedGraph(Context context, String title) {
		super(context);
		init(context, null, title);
	}

	/**
	 * onDraw takes a fresh copy of this source's samples on every pass, so replacing it only needs
	 * a redraw.
	 */
	public final void setSamples(SpeedSamples samples) {
		this.samples = samples;
		invalidate(); // => will call onDraw(...)
	}

	public void setShowRightArea(boolean showRightArea) {
		this.showRightArea = showRightArea;
		// Set rightAreaWidth and recompute plotArea consequently
		rightAreaWidth = showRightArea ? receivedTextWidth : Util2.dpToPx(
				context, 30);
		plotArea = new RectF(labelWidth, 0, width - rightAreaWidth, height
				- padding);
	}

	public void setOverlayText(String text) {
		// Cancels the hide timer of an earlier showOverlay so that it cannot clear this newer
		// text.
		handler.removeCallbacks(hideOverlayTask);
		overlayText = text;
		invalidate();
	}

	/**
	 * A delay of zero or less keeps the text until it is replaced or cleared.
	 */
	public final void showOverlay(String text, long delay) {
		setOverlayText(text);
		if (delay > 0)
			handler.postDelayed(hideOverlayTask, delay);
	}

	/**
	 * Posted on the Handler created in init, so it runs on the thread that built the view.
	 */
	private Runnable hideOverlayTask = new Runnable() {
		public final void run() {
			setOverlayText(null);
		}
	};

	private void init(Context context, AttributeSet attrs, String title) {
		this.context = context;
		settings = SettingsManager.getInstance(context);
		this.title = title;
		samples = null;
		monitor = AutoRefresher.getInstance(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		bufferCanvas = null;
		handler = new Handler();
		overlayText = null;
		sampleManager = SpeedSampleManager.getInstance();
		lastDrawTime = 0;
		// Text geometrics
		boolean landscape = Util2.isLandscape(context);
		smallTextSize = Util2.dpToPx(context, 12);
		largeTextSize = Util2.dpToPx(context, 20);
		paint.setTextSize(smallTextSize);
		// Height of one line at the small text size plus 1 px; it spaces the right panel's lines
		// and decides where the max-speed label goes.
		lineHeight = paint.descent() - paint.ascent() + 1;
		padding = 5;
		// Sized for the widest expected rate label, and it becomes plotArea.left.
		labelWidth = paint.measureText("1023.5 MB/s") + padding;
		receivedTextWidth = paint.measureText("Received: 1023.5 KB/s") + 20;
		sized = false;
		showRightArea = true;
		// Colors
		if (attrs != null) {
			// Attributes are read by index 0..7, so their order in R.styleable.SpeedGraph must
			// match these assignments.
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.SpeedGraph);
			backgroundColor = a.getColor(0, Color.BLACK);
			labelColor = a.getColor(1, Color.WHITE);
			gridColor = a.getColor(2, Color.WHITE);
			receivedColor = a.getColor(3, Color.YELLOW);
			transmittedColor = a.getColor(4, Color.BLUE);
			totalColor = a.getColor(5, Color.BLACK);
			monochromeColor = a.getColor(6, Color.WHITE);
			titleColor = a.getColor(7, Color.GRAY);
			a.recycle();
		} else {
			backgroundColor = Color.BLACK;
			labelColor = Color.WHITE;
			gridColor = Color.WHITE;
			receivedColor = Color.YELLOW;
			transmittedColor = Color.BLUE;
			totalColor = Color.BLACK;
			monochromeColor = Color.WHITE;
			titleColor = Color.GRAY;
		}
	}

	/**
	 * Takes the largest of received, transmitted and their sum over all samples, adds 25%, rounds
	 * up to a multiple of 10240 and never returns less than 5120. Example: max 20000 gives
	 * 25000/10240 = 2.44, ceil 3, scale 30720; max 3000 gives 5120. A null list returns -1.
	 */
	private synchronized long computeScale(List<SpeedSamples.Sample> samples) {
		// This method computes the scale on-the-fly
		if (samples == null)
			return -1;
		long max = 0;
		for (SpeedSamples.Sample s : samples) {
			if (s.received > max)
				max = s.received;
			if (s.transmitted > max)
				max = s.transmitted;
			long total = s.received + s.transmitted;
			if (total > max)
				max = total;
		}
		// Take margin above max (25%) and round to next highest 10KBs
		long scale = 10240L * (long) Math.ceil(max * 1.25 / 10240);
		// Lowest scale is 5 KB
		if (max < 5L * 1024L)
			scale = 5L * 1024L;

		return Math.max(5L * 1024L, scale);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Takes the spec sizes whatever their mode, so the view fills the space it is offered.
		int h = MeasureSpec.getSize(heightSpec);
		int w = MeasureSpec.getSize(widthSpec);
		setMeasuredDimension(w, h);
		// Rebuilds state only on the first measure or a size change, so repeated measures at the
		// same size keep the bitmap.
		if (!sized || h != height || w != width) {
			// View was resized
			height = h;
			width = w;
			// A zero dimension leaves sized false and no new bitmap is made, since a bitmap needs
			// positive dimensions.
			sized = w > 0 && h > 0;
			graphBounds = new RectF(0, 0, w, h);
			setShowRightArea(showRightArea);
			// Recreate the graphics buffer
			if (sized) {
				buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bufferCanvas = new Canvas(buffer);
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			// Every break out of this labelled block skips to the final copy, so a skipped pass
			// shows whatever the bitmap already holds.
			draw: {
				if (!sized) {
					break draw;
				}
				long now = System.currentTimeMillis();
				if (now - lastDrawTime < 10) {
					// Too soon => skip this one
					break draw;
				}
				lastDrawTime = now;

				boolean qvga = Util2.isQvgaScreen(context);
				boolean landscape = Util2.isLandscape(context);
				boolean allwhite = settings.isUseWhiteText();
				// Colors
				int receivedColor = this.receivedColor;
				int transmittedColor = this.transmittedColor;
				int totalColor = this.totalColor;
				int labelColor = this.labelColor;
				// The chained assignment gives all four colours the single monochrome value.
				if (allwhite) {
					labelColor = receivedColor = transmittedColor = totalColor = monochromeColor;
				}
				// Samples
				List<SpeedSamples.Sample> samples = (this.samples != null) ? this.samples
						.getSamples() : null;
				boolean haveSamples = (samples != null && !samples.isEmpty());

				// Clear bg
				bufferCanvas.drawColor(backgroundColor);

				// Draw title
				if (title != null) {
					paint.setTypeface(typeface);
					paint.setTextSize(largeTextSize);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					paint.setColor(titleColor);
					paint.setTextAlign(Align.CENTER);
					// The path runs from bottom to top along the left edge, one ascent in from it,
					// so the title reads rotated and is centred along the view's height.
					Path path = new Path();
					float p = -paint.ascent();
					path.moveTo(p, graphBounds.bottom);
					path.lineTo(p, graphBounds.top);
					bufferCanvas.drawTextOnPath(title, path, 0, 0, paint);
				}

				// Draw axes v1

				paint.setColor(gridColor);
				paint.setStyle(Paint.Style.STROKE);
				float gridWidth = qvga ? 2.5f : 5f;
				paint.setStrokeWidth(gridWidth);
				// The horizontal axis starts half a stroke further left so its end covers the
				// corner with the vertical axis.
				bufferCanvas.drawLine(plotArea.left - gridWidth / 2, plotArea.bottom,
						plotArea.right, plotArea.bottom, paint);
				bufferCanvas.drawLine(plotArea.left, plotArea.bottom, plotArea.left, 
						plotArea.top, paint);

				// Period covered by the samples window (in ms)
				long period = (this.samples != null) ? this.samples.windowSeconds * 1000 : 0;
				// Draw horizontal axis legend = period in seconds formatted
				// in a human-readable way, eg: "2.1 m", "31 s", ...
				String s = Util2.humanizeDurationShort(context, period);
				paint.setTypeface(typeface);
				paint.setTextSize(landscape ? smallTextSize : smallTextSize * 0.75f);
				paint.setStyle(paintStyle);
				paint.setStrokeWidth(0);
				paint.setColor(labelColor);
				paint.setTextAlign(Align.LEFT);
				// The period label sits just right of the plot, inside the right area, on the
				// baseline of the horizontal axis.
				bufferCanvas.drawText(s, plotArea.right + 3, plotArea.bottom, paint);

				// Overlay text
				if (overlayText != null) {
					paint.setStyle(paintStyle);
					paint.setTypeface(typeface);
					// Overlay size is in raw pixels, not dp.
					paint.setTextSize(qvga ? 20 : 40);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					paint.setColor(titleColor);
					paint.setTextAlign(Align.CENTER);
					float th = paint.descent() - paint.ascent();
					// Baseline at (text height + view height) / 2 centres the text vertically; x
					// is the horizontal middle.
					bufferCanvas.drawText(overlayText, graphBounds.right / 2, (th + graphBounds.height()) / 2, paint);
				}

				// Current session node; once expired, the head is moved to the
				// back of the queue (or its display time is renewed if alone)
				SpeedSampleManager.SampleNode node;
				// When the display time has expired, a head with successors is unlinked (its
				// successor becomes head with a fresh expiry) and appended again at the tail; a
				// lone head is set again to renew its own expiry.
				if (sampleManager.head == null) {
					node = null;
				} else {
					if (System.currentTimeMillis() >= sampleManager.expiry) {
						SpeedSampleManager.SampleNode current = sampleManager.head;
						if (current.next != null) {
							sampleManager.updateNode(current, false);
							sampleManager.updateNode(current, true);
						} else {
							sampleManager.setHead(current);
						}
					}
					node = sampleManager.head;
				}

				// Sample title (roughly centered on canvas) w/ current session
				if (node != null) {
					String sampleTitle = node.name;
					int color = allwhite ? labelColor : titleColor;
					paint.setTypeface(typeface);
					paint.setTextSize(smallTextSize);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					// Baseline one ascent below plotArea.top puts the top of the text on the
					// plot's top edge.
					float y = plotArea.top - paint.ascent();
					float x = (graphBounds.left + graphBounds.right) / 2;
					paint.setTextAlign(Align.CENTER);
					paint.setColor(color);
					bufferCanvas.drawText(String.format("(%s)", sampleTitle), x, y,
							paint);
					paint.setTextSkewX(0);
				}

				// Plot samples, if any
				if (haveSamples) {
					// Compute a suitable scale, ie:
					// - highest speed fits in canvas w/ margin above
					// - scale is a multiple of 10KBs.
					long maxSpeed = computeScale(samples);

					// Drawing area: we leave a 5px margin on the left & bottom
					float ll = plotArea.left + 5, rl = plotArea.bottom - 5, dx = plotArea.right - ll, dy = rl
							- plotArea.top;

					Path receivedPath = new Path();
					Path transmittedPath = new Path();
					Path totalPath = new Path();
					float horScale = dx;
					// Pixels per byte/s, so a value equal to the scale reaches plotArea.top.
					float verScale = dy / maxSpeed;
					// maxY ends up as the smallest y, which is the highest point on screen, of the
					// total curve; prevMaxY carries it from one sample to the next.
					float maxY = Float.MAX_VALUE;
					float prevMaxY = Float.MAX_VALUE;
					int sampleCount = 0;
					long maxValue = -1;
					long prevMaxValue = -1;
					long total = 0;
					long prevTotal = 0;
					boolean first = true;
					long t0 = 0;
					long prevTime = 0;
					float left = ll;
					// Samples older than one period before now are skipped.
					long cutoff = now - period;
					boolean broken = true;
					// A gap longer than two refresh intervals between samples counts as a break in
					// the curve.
					long dtBreak = 2 * monitor.getIntervalMs();

					// Construct 3 paths for the graph lines
					try {
						for (SpeedSamples.Sample sample : samples) {
							long time = sample.time;
							if (time >= cutoff) {

								// Bottom-anchored y
								float yr = rl - (sample.received * verScale);
								float yt = rl - (sample.transmitted * verScale);
								long sampleTotal = sample.received + sample.transmitted;
								float yc = rl - (sampleTotal * verScale);

								// Absolute x
								if (first) {
									receivedPath.moveTo(ll, yr);
									transmittedPath.moveTo(ll, yt);
									totalPath.moveTo(ll, yc);
									prevTotal = total;
									first = false;
									t0 = time;
									prevMaxY = maxY;
								} else {
									// A sample at t0 lands on the left edge and one a full period
									// later on the right. Example: period 60000, dx 300, sample
									// 15000 ms after t0 gives x = ll + 75.
									float x = left + horScale * (time - t0) / period;
									if (time - prevTime > dtBreak) {
										// Hm, we seem to have a "break in the curve" situation
										if (broken) {
											// Restart the curve at the left edge
											receivedPath.moveTo(ll, yr);
											transmittedPath.moveTo(ll, yt);
											totalPath.moveTo(ll, yc);
											// Reset t0
											t0 = time;
											// Ignore the previous sample's statistics
											maxValue = prevMaxValue;
											--sampleCount;
										} else {
											receivedPath.moveTo(x, yr);
											transmittedPath.moveTo(x, yt);
											totalPath.moveTo(x, yc);
											prevTotal = total;
											prevMaxY = maxY;
										}
									} else {
										receivedPath.lineTo(x, yr);
										transmittedPath.lineTo(x, yt);
										totalPath.lineTo(x, yc);
										prevTotal = total;
										broken = false;
										prevMaxY = maxY;
									}
								}
								// maxValue is the largest total rate seen; prevMaxValue keeps the
								// value before it so a restart can undo one sample.
								long newMaxValue = sampleTotal > maxValue ? sampleTotal : maxValue;
								// Running sum of per-sample totals; because the restart branch
								// does not advance prevTotal, the previous sample's total is
								// dropped from it.
								total = sampleTotal + prevTotal;
								// Clamping yc means maxY can only move up the screen as samples go
								// by.
								if (!(yc < prevMaxY))
									yc = prevMaxY;
								++sampleCount;
								prevTime = time;
								prevMaxValue = maxValue;
								maxValue = newMaxValue;
								maxY = yc;
							}
						}
					} catch (Throwable th) {
						Log.e("3gwp.SpeedGraph",
								String.format("ARRRGHH: %s", th));
						break draw;
					}

					// Paint paths
					paint.setPathEffect(new CornerPathEffect(10));
					paint.setStyle(Paint.Style.STROKE);

					// Transmitted
					paint.setStrokeWidth(2);
					paint.setColor(transmittedColor);
					bufferCanvas.drawPath(transmittedPath, paint);

					// Received
					paint.setColor(receivedColor);
					bufferCanvas.drawPath(receivedPath, paint);

					// Total
					paint.setStrokeWidth(3);
					paint.setColor(totalColor);
					bufferCanvas.drawPath(totalPath, paint);

					// Draw max speed
					String maxSpeedText = String.format("%s/s", Util2
							.formatFileSizeCompact(maxValue));
					paint.setTypeface(typeface);
					paint.setTextSize(smallTextSize);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					float maxSpeedTextWidth = paint.measureText(maxSpeedText);
					// Max speed line
					int dash = qvga ? 3 : 5;
					paint.setPathEffect(new DashPathEffect(new float[] { dash,
							dash }, 0));
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2);
					paint.setColor(gridColor);
					// The dashed line reaches left into the label column by the text width plus 2,
					// so it underlines the label.
					bufferCanvas.drawLine(plotArea.left - maxSpeedTextWidth - 2, maxY,
							plotArea.right, maxY,
							paint);
					// Max speed text
					paint.setPathEffect(null);
					paint.setColor(labelColor);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					paint.setTextAlign(Align.RIGHT);
					float maxSpeedLineY = maxY;
					float maxSpeedTextY = maxY - 4;
					// If the label would not fit above the line without crossing the plot's top,
					// it goes one line lower instead. Example: top 0, lineHeight 17, maxY 10 gives
					// 10 - 17 - 4 <= 0, so maxSpeedLineY = 27 and the text baseline is at 23.
					if (maxY - lineHeight - 4 <= plotArea.top) {
						maxSpeedLineY = maxY + lineHeight;
						maxSpeedTextY = maxSpeedLineY - 4;
					} else {
						maxSpeedLineY = maxY;
						maxSpeedTextY = maxY - 4;
					}
					bufferCanvas.drawText(maxSpeedText, plotArea.left - 4, maxSpeedTextY, paint);

					// Plot average speed *if* there is at least two samples *and*
					// the avg speed is not too close to max speed (for readability)
					if (sampleCount >= 2) {
						// Average of the counted totals; its line is drawn only if it lies at
						// least 3 px below the max line.
						long avgSpeed = total / sampleCount;
						float avgSpeedY = rl - (avgSpeed * verScale);
						if (avgSpeedY - maxY >= 3) {
							// Average speed, dashed line
							paint.setTypeface(typeface);
							float zoom = landscape ? 0.75f : 0.666f;
							paint.setTextSize(smallTextSize * zoom);
							paint.setStyle(paintStyle);
							paint.setStrokeWidth(0);
							String avgSpeedText = String.format("%s/s avg", Util2
									.formatFileSizeCompact(avgSpeed));
							float avgSpeedTextWidth = paint.measureText(avgSpeedText);
							float avgHeight = paint.descent() - paint.ascent();
							float avgSpeedTextY = -1;
							// The label goes above the average line if it clears the max label,
							// otherwise below it if it stays above rl; if neither fits, -1 leaves
							// it undrawn.
							if (avgSpeedY - maxSpeedLineY >= 3) {
								if (avgSpeedY - avgHeight - 2 > maxSpeedLineY)
									avgSpeedTextY = avgSpeedY - paint.descent() - 2;
								else if (avgSpeedY + avgHeight + 2 < rl) {
									avgSpeedTextY = avgSpeedY - paint.ascent() + 2;
								}
							}
							if (avgSpeedTextY != -1) {
								paint.setColor(labelColor);
								paint.setStyle(paintStyle);
								paint.setStrokeWidth(0);
								paint.setTextAlign(Align.RIGHT);
								bufferCanvas.drawText(avgSpeedText, plotArea.left - 4, avgSpeedTextY,
										paint);
							}
							// Avg speed line
							paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(0);
							paint.setColor(gridColor);
							bufferCanvas.drawLine(plotArea.left - avgSpeedTextWidth - 2, avgSpeedY, plotArea.right,
									avgSpeedY, paint);
							paint.setPathEffect(null);
						}
					}
				}

				if (showRightArea) {
					// Draw area showing bandwidth for the latest sample
					// (justified right)
					paint.setTextAlign(Align.RIGHT);
					float x = graphBounds.right - 2;
					float y = plotArea.top;
					float margin = Util2.dpToPx(context, 1);
					// Three lines and two margins, centred vertically in plotArea by offset t.
					float h = 3 * lineHeight + 2 * margin;
					float t = (plotArea.height() - h) / 2;
					paint.setTextSize(smallTextSize);
					paint.setStyle(paintStyle);
					paint.setStrokeWidth(0);
					String received, transmitted, total;
					if (haveSamples) {
						// addSample appends, so the last element is the newest sample.
						SpeedSamples.Sample last = samples.get(samples.size() - 1);
						received = Util2.formatFileSizeCompact(last.received);
						transmitted = Util2.formatFileSizeCompact(last.transmitted);
						total = Util2.formatFileSizeCompact(last.received + last.transmitted);
					} else {
						// "?" is shown in each row when there are no samples.
						received = transmitted = total = "?";
					}
					Resources res = context.getResources();
					y += t + lineHeight;
					paint.setColor(receivedColor);
					s = String.format("%s: %s/s", res.getString(R.string.received),
							received);
					bufferCanvas.drawText(s, x, y, paint);
					// Draw transmitted data speed numeric value
					y += margin + lineHeight;
					paint.setColor(transmittedColor);
					s = String.format("%s: %s/s",
							res.getString(R.string.transmitted), transmitted);
					bufferCanvas.drawText(s, x, y, paint);
					// Draw total data speed numeric value
					y += margin + lineHeight;
					paint.setColor(totalColor);
					s = String.format("%s: %s/s", res.getString(R.string.total),
							total);
					bufferCanvas.drawText(s, x, y, paint);
				}
			}

			// Finally, blit buffer on canvas
			if (canvas != null) {
				canvas.drawBitmap(buffer, 0, 0, paint);
			} else if (Log.isLoggable("3gwp.SpeedGraph", Log.DEBUG)) {
				Log.d("3gwp.SpeedGraph", String.format(
						"onDraw: arg canvas null (this.canvas %s) => skip draw.",
						(bufferCanvas == null) ? "null" : "not null"));
			}

		} catch (Exception e) {
			if (Log.isLoggable("3gwp.SpeedGraph", Log.DEBUG)) {
				Log.d("3gwp.SpeedGraph", String.format(
						"onDraw: error while calling drawGraph: %s => skip draw", e));
			}
		}
	}

}

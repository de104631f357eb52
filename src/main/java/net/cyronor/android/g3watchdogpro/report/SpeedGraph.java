/*
 * Draws a network traffic chart as a custom Android view. Received, transmitted and combined rates
 * from a TrafficHistory are plotted as three curves over its time span, with a dashed peak line, a
 * dashed average line, a rotated title, an optional centred message, the current connection name
 * and the latest rates on the right. onMeasure sizes an offscreen ARGB bitmap and derives the plot
 * rectangle from the view size. onDraw renders into that bitmap through one shared Paint, rescales
 * the Y axis with computeScaleMax, then copies the bitmap to the view's canvas. Callers supply
 * data with setDataSource and overlay text with setMessage or showMessage, both of which end in
 * invalidate.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.Styleables;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.util.DisplayUtils;
import net.cyronor.android.g3watchdogpro.util.Preferences;

/**
 * Custom widget to display network speed graph over time.
 * 
 */
public class SpeedGraph extends View {

	private static final String TAG = "3gwp.SpeedGraph";
	private static final Typeface defaultTypeface = Typeface.DEFAULT;
	/**
	 * A single Paint is reused for every element, so each drawing step in onDraw sets all the
	 * style, colour, size and path effect it relies on before drawing.
	 */
	private Paint paint;
	/**
	 * Wraps the offscreen bitmap; onMeasure rebuilds both only when the view has a positive width
	 * and height.
	 */
	private Canvas canvas;
	private Bitmap bitmap;
	private RectF graphBounds; // total bounds of the control
	private RectF plotBounds; // graph plot area (without labels)
	private int backgroundColor;
	private int textColor;
	private int gridColor;
	private int receivedColor;
	private int transmittedColor;
	private int totalColor;
	private int monochromeColor;
	private int labelColor;
	private float rateLabelWidth;
	private float receivedLabelWidth;
	private float padding; // padding under graph, in pixels
	private float textSize;
	private float lineHeight;
	/**
	 * Set by onMeasure only when both measured sizes are positive; onDraw skips rendering until it
	 * is true.
	 */
	private boolean sizeKnown;
	private int lastWidth;
	private int lastHeight;
	private SettingsDao settings;
	private Handler handler;
	private String title; // graph title
	private String message;
	/**
	 * It is created per view and posted on that view's handler, so removeCallbacks in setMessage
	 * cancels only this view's pending run.
	 */
	private Runnable clearMessageTask = new MessageClearer(this);
	/**
	 * Wall-clock time of the last render into the bitmap, used by onDraw to skip re-rendering when
	 * calls arrive within 10 ms of each other.
	 */
	private long lastUpdateTime;
	private Context context;
	private TrafficMonitor trafficMonitor;

	private Preferences preferences;

	private TrafficHistory dataSource;

	// for use when created dynamically from code
	public SpeedGraph(Context context, String title) {
		super(context);
		initialize(context, null, title);
	}

	// for use when inflated from XML
	public SpeedGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get title from attributes.
		int titleResId = attrs.getAttributeResourceValue(null, "title", -1);
		String title = "Traffic";
		if (titleResId != -1) {
			title = context.getResources().getString(titleResId);
		}

		initialize(context, attrs, title);
	}

	public final void setDataSource(TrafficHistory dataSource) {
		// Only the reference is stored, so getSamples and getTimeSpanSeconds are read again on
		// every render.
		this.dataSource = dataSource;
		invalidate();
	}

	public final void setMessage(String msg) {
		// Cancelling first means a newer message is never cleared early by the timer of an older
		// one.
		handler.removeCallbacks(clearMessageTask);
		message = msg;
		invalidate();
	}

	public final void showMessage(String msg, long duration) {
		setMessage(msg);
		// A null message or a non-positive duration leaves the message shown until the next
		// setMessage call; otherwise clearMessageTask runs after duration milliseconds.
		if (msg != null && duration > 0) {
			handler.postDelayed(clearMessageTask, duration);
		}
	}

	// Initialize the control. This code is in a separate method so that it can
	// be
	// called from both constructors.
	private void initialize(Context context, AttributeSet attrs, String title) {

		this.context = context;
		// Read on each render for monochrome mode, so a setting change takes effect on the next
		// onDraw.
		this.settings = SettingsDao.getInstance(context);
		this.title = title;

		dataSource = null;

		preferences = Preferences.getInstance(context);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		canvas = null;

		// create handler for main thread, needed for posting delayed task to
		// clear
		// message.
		handler = new Handler();
		message = null;

		trafficMonitor = TrafficMonitor.getInstance();

		lastUpdateTime = 0;

		// dimension-related stuff
		DisplayUtils.isHighResolution(context);
		textSize = DisplayUtils.dipToPixels(context, 12f);
		paint.setTextSize(textSize);
		lineHeight = paint.descent() - paint.ascent() + 1; // add 1 to not
															// have the
															// lines touching
															// when
															// displaying 3
															// lines in a row
		padding = 5;
		// Left margin of the plot, sized to fit the widest expected rate label plus padding;
		// onMeasure uses it as plotBounds.left.
		rateLabelWidth = paint.measureText("1023.5 MB/s") + padding;
		// Right margin of the plot, sized for the received/transmitted/total text column drawn at
		// the right edge.
		receivedLabelWidth = paint.measureText("Received: 1023.5 KB/s") + 20;
		sizeKnown = false;

		// Set color values according to optional XML attributes. If attributes
		// are
		// not specified, then use default colors.
		if (attrs != null) {
			// The getColor indices 0 to 7 follow the order of the entries in
			// Styleables.SPEED_GRAPH, each falling back to the same default as the branch without
			// attributes; recycle returns the TypedArray to the framework.
			TypedArray array = context.obtainStyledAttributes(attrs,
					Styleables.SPEED_GRAPH);
			backgroundColor = array.getColor(0, Color.BLACK);
			textColor = array.getColor(1, Color.WHITE);
			gridColor = array.getColor(2, Color.WHITE);
			receivedColor = array.getColor(3, Color.YELLOW);
			transmittedColor = array.getColor(4, Color.BLUE);
			totalColor = array.getColor(5, Color.BLACK);
			monochromeColor = array.getColor(6, Color.WHITE);
			labelColor = array.getColor(7, Color.GRAY);
			array.recycle();
		} else {
			backgroundColor = Color.BLACK;
			textColor = Color.WHITE;
			gridColor = Color.WHITE;
			receivedColor = Color.YELLOW;
			transmittedColor = Color.BLUE;
			totalColor = Color.BLACK;
			monochromeColor = Color.WHITE;
			labelColor = Color.GRAY;
		}
	}

	// compute max speed scale, in B/s
	private synchronized long computeScaleMax(List<TrafficSample> samples) {
		long scaleMax;
		// A null list yields -1, while an empty list yields the 5120 minimum, because max stays 0.
		if (samples == null) {
			scaleMax = -1;
		} else {
			long max = 0;
			for (TrafficSample sample : samples) {
				if (sample.rxRate > max) {
					max = sample.rxRate;
				}
				if (sample.txRate > max) {
					max = sample.txRate;
				}
				// The combined rate is included because the total curve is drawn on the same scale
				// and must stay inside the plot.
				long sum = sample.rxRate + sample.txRate;
				if (sum > max) {
					max = sum;
				}
			}
			// 25% headroom, rounded up to a multiple of 10 KB/s; always at
			// least 5 KB/s
			long scaled = (long) Math.ceil(max * 1.25 / 10240.0) * 10240;
			// Example: a peak of 20000 B/s gives 25000 / 10240 = 2.44, rounded up to 3, so the
			// scale is 30720; a peak under 5120 gives exactly 5120.
			scaleMax = max < 5120 ? 5120 : Math.max(5120, scaled);
		}
		return scaleMax;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Sizes are taken straight from the specs whatever their mode, so the view always fills
		// the space it is offered.
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, h);

		// rebuild bitmap as size changed
		if (!sizeKnown || h != lastHeight || w != lastWidth) {

			lastHeight = h;
			lastWidth = w;
			sizeKnown = w > 0 && h > 0;
			graphBounds = new RectF(0, 0, w, h);
			// The plot rectangle starts after the left label margin, stops before the right label
			// column, and leaves padding pixels at the bottom.
			plotBounds = new RectF(rateLabelWidth, 0, w - receivedLabelWidth, h
					- padding);
			if (sizeKnown) {
				// A new bitmap is allocated on each size change so that drawing coordinates match
				// the view one-to-one.
				bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}

			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		try {
			if (sizeKnown) {
				// throttle redraws: redraw the graph at most once every 10 ms
				long now = System.currentTimeMillis();
				// Within 10 ms of the last render the bitmap keeps its previous content and is
				// simply copied to the screen again below.
				if (now - lastUpdateTime >= 10) {
					lastUpdateTime = now;

					boolean isTinyScreen = DisplayUtils.isSmallScreen(context);
					boolean isHiResDevice = DisplayUtils.isHighResolution(context);

					boolean monochromeMode = settings.isMonochromeMode();
					int rxColor;
					int txColor;
					int totalDataColor;
					int theTextColor;
					// Monochrome mode draws curves, totals and text all in the single monochrome
					// colour.
					if (monochromeMode) {
						totalDataColor = monochromeColor;
						txColor = totalDataColor;
						rxColor = totalDataColor;
						theTextColor = totalDataColor;
					} else {
						theTextColor = textColor;
						rxColor = receivedColor;
						txColor = transmittedColor;
						totalDataColor = totalColor;
					}
					List<TrafficSample> dataCols = dataSource != null ? dataSource
							.getSamples() : null;
					boolean hasDataCols = (dataCols != null && dataCols.size() > 0);

					// paint background
					canvas.drawColor(backgroundColor);

					// draw graph title on left
					if (title != null) {
						paint.setStyle(Style.FILL_AND_STROKE);
						paint.setTypeface(defaultTypeface);
						paint.setTextSize(isTinyScreen ? 15 : 30);
						paint.setStrokeWidth(0);
						paint.setColor(labelColor);
						paint.setTextAlign(Align.CENTER);

						Path textPath = new Path();
						// The path runs from bottom to top, so the title reads upward along the
						// left edge; offsetting by the ascent keeps the glyphs inside the view.
						float dy = -paint.ascent();
						textPath.moveTo(dy, graphBounds.bottom);
						textPath.lineTo(dy, graphBounds.top);
						canvas.drawTextOnPath(title, textPath, 0, 0, paint);
					}

					// draw plot area border
					paint.setStyle(Style.STROKE);
					paint.setColor(gridColor);
					paint.setStrokeWidth(isTinyScreen ? 2.5f : 5f);
					canvas.drawLine(plotBounds.left, plotBounds.bottom, plotBounds.right, plotBounds.bottom, paint); // horizontal
					canvas.drawLine(plotBounds.left, plotBounds.bottom, plotBounds.left, plotBounds.top, paint); // vertical

					// draw time span label on right
					long timeSpan = dataSource != null ? dataSource.getTimeSpanSeconds() * 1000 : 0; // millis
					String timeSpanLabel = DisplayUtils.formatDuration(context, timeSpan);
					paint.setTypeface(defaultTypeface);
					paint.setTextSize(isHiResDevice ? textSize : textSize * 0.75f);
					paint.setStrokeWidth(0);
					paint.setColor(theTextColor);
					paint.setTextAlign(Align.LEFT);
					canvas.drawText(timeSpanLabel, plotBounds.right + 3,
							plotBounds.bottom,
							paint);

					// draw custom message, if any
					if (message != null) {
						paint.setStyle(Style.FILL_AND_STROKE);
						paint.setTypeface(defaultTypeface);
						paint.setTextSize(isTinyScreen ? 20 : 40);

						paint.setStrokeWidth(0);
						paint.setColor(labelColor);
						paint.setTextAlign(Align.CENTER);
						float deltaYFromCenter = paint.descent() - paint.ascent();
						// The message is centred horizontally; the baseline at (text height + view
						// height) / 2 places it about mid-height.
						canvas.drawText(message, graphBounds.right / 2, (deltaYFromCenter
								+ graphBounds.height()) / 2, paint);
					}

					// draw current network info, if connected
					TrafficSnapshot trafficSnapshot = trafficMonitor.getCurrentSnapshot();
					if (trafficSnapshot != null) {
						String connectionInfo = trafficSnapshot.connectionName; // connection info
						int connectionInfoColor = (monochromeMode ? theTextColor
								: labelColor);

						paint.setTypeface(defaultTypeface);
						paint.setTextSize(textSize);
						paint.setStrokeWidth(0);
						// Subtracting the ascent, which is negative, puts the top of the text on
						// the plot's top edge.
						float deltaYFromTop = plotBounds.top - paint.ascent();
						float dx = (graphBounds.left + graphBounds.right) / 2;
						paint.setTextAlign(Align.CENTER);
						paint.setColor(connectionInfoColor);
						canvas.drawText(String.format("(%s)", connectionInfo), dx,
								deltaYFromTop, paint);
						paint.setTextSkewX(0);
					}

					// plot data
					if (hasDataCols) {
						long dataScaleMax = computeScaleMax(dataCols); // autoscale Y
						// scale.
						float dx = plotBounds.left + 5;
						float dy = plotBounds.bottom - 5; // 5 pixels from
															// plot
															// area borders
						float dw = (plotBounds.right - dx);
						float dh = (dy - plotBounds.top);

						// build the curve
						Path pathRx = new Path();
						Path pathTx = new Path();
						Path pathTotal = new Path();
						// Pixels per B/s. Example: with dh 200 and a scale of 30720, a 15360 B/s
						// sample sits 100 px above dy.
						float scale = dh / dataScaleMax;
						float maxTransferRateYValue = Float.MAX_VALUE; // for the
																		// dotted max line
						float lastDataColMaxTransferRateYValue = Float.MAX_VALUE; // value
																				// before
																				// the
																				// last
																				// plotted
																				// point
						long maxTransferRate = -1; // in B/s
						long lastDataColMaxTransferRate = -1;
						long totalTransfer = 0; // bytes
						long previousTotalTransfer = 0;
						// Samples older than the displayed span are skipped, so the first plotted
						// point is the oldest sample inside the window.
						long oldestDataColTS = now - timeSpan;
						// Two consecutive samples further apart than twice the refresh interval
						// are treated as a gap in the data.
						long gapThreshold = preferences.getRefreshInterval() * 2L;
						long firstDataColTS = 0;
						int numDataCols = 0;
						boolean firstDataCol = true;
						boolean needFirstMoveTo = true; // true until a line segment
														// has been drawn
						long previousDataColTS = 0;
						for (TrafficSample dataCol : dataCols) {
							long timestamp = dataCol.timestamp;
							if (timestamp < oldestDataColTS) {
								continue;
							}
							float yRx = dy - (dataCol.rxRate * scale);
							float yTx = dy - (dataCol.txRate * scale);
							long dataColTotal = dataCol.rxRate + dataCol.txRate;
							float yTotal = dy - (dataColTotal * scale);
							if (firstDataCol) { // first data point
								pathRx.moveTo(dx, yRx);
								pathTx.moveTo(dx, yTx);
								pathTotal.moveTo(dx, yTotal);
								previousTotalTransfer = totalTransfer;
								firstDataCol = false;
								firstDataColTS = timestamp;
								lastDataColMaxTransferRateYValue = maxTransferRateYValue;
							} else {
								// X is proportional to time since the first plotted point.
								// Example: with a 60000 ms span and dw 300, a sample 30 s later
								// lands at dx + 150.
								float x = (((float) (timestamp - firstDataColTS) / timeSpan) * dw)
										+ dx;
								if (timestamp - previousDataColTS > gapThreshold) {
									if (needFirstMoveTo) {
										// gap right after a lone point: restart
										// the curves from this point, dropping
										// the previous one
										pathRx.moveTo(dx, yRx);
										pathTx.moveTo(dx, yTx);
										pathTotal.moveTo(dx, yTotal);
										firstDataColTS = timestamp;
										maxTransferRate = lastDataColMaxTransferRate;
										numDataCols--;
									} else {
										// gap: leave a hole in the curves
										pathRx.moveTo(x, yRx);
										pathTx.moveTo(x, yTx);
										pathTotal.moveTo(x, yTotal);
										previousTotalTransfer = totalTransfer;
										lastDataColMaxTransferRateYValue = maxTransferRateYValue;
									}
								} else {
									pathRx.lineTo(x, yRx);
									pathTx.lineTo(x, yTx);
									pathTotal.lineTo(x, yTotal);
									previousTotalTransfer = totalTransfer;
									needFirstMoveTo = false;
									lastDataColMaxTransferRateYValue = maxTransferRateYValue;
								}
							}
							// update max transfer rate
							long newMaxTransferRate = dataColTotal > maxTransferRate ? dataColTotal
									: maxTransferRate;

							// total transfer
							totalTransfer = dataColTotal + previousTotalTransfer;

							// find max transfer rate Y value
							if (!(yTotal < lastDataColMaxTransferRateYValue)) {
								yTotal = lastDataColMaxTransferRateYValue;
							}

							numDataCols++;
							previousDataColTS = timestamp;
							// The previous peak is kept so that the gap-after-lone-point branch
							// can roll the peak back by one sample.
							lastDataColMaxTransferRate = maxTransferRate;
							maxTransferRate = newMaxTransferRate;
							maxTransferRateYValue = yTotal;
						}
						long avgTransferRate = numDataCols > 0 ? totalTransfer / numDataCols : 0; // in B/s

						// draw them
						paint.setStyle(Style.STROKE);
						// Transmit is drawn first and total last with a thicker stroke, so the
						// total curve sits on top.
						paint.setPathEffect(new CornerPathEffect(10)); // rounded curves
						paint.setStrokeWidth(2);
						paint.setColor(txColor);
						canvas.drawPath(pathTx, paint);
						paint.setColor(rxColor);
						canvas.drawPath(pathRx, paint);
						paint.setStrokeWidth(3);
						paint.setColor(totalDataColor);
						canvas.drawPath(pathTotal, paint);

						// display max speed
						String s = String.format("%s/s", DisplayUtils.formatBytes(
							maxTransferRate));
						paint.setTypeface(defaultTypeface);
						paint.setTextSize(textSize);
						paint.setStrokeWidth(0);
						float maxTrSpeedStrWidth = paint.measureText(s);

						int dash = isTinyScreen ? 3 : 5;
						paint.setPathEffect(new DashPathEffect(new float[] { dash,
							dash }, 0));
						paint.setStrokeWidth(2);
						paint.setColor(gridColor);
						// The dashed peak line starts left of the plot by the label width plus 2
						// px, so it runs under the peak label.
						canvas.drawLine(plotBounds.left - maxTrSpeedStrWidth - 2,
							maxTransferRateYValue, plotBounds.right,
							maxTransferRateYValue, paint);

						// labels
						paint.setPathEffect(null);
						paint.setColor(theTextColor);
						paint.setStrokeWidth(0);
						paint.setTextAlign(Align.RIGHT);
						float yMax; // baseline of the max label
						float yMaxBound; // lowest y used by the max label or line
						// Example: with the peak line at y 30, lineHeight 17 and top 0, 30 - 17 -
						// 4 = 9 > 0, so the label sits above the line; otherwise it goes below,
						// and yMaxBound marks its lower edge.
						if (maxTransferRateYValue - lineHeight - 4 > plotBounds.top) { // try
																						// to
																						// draw
																						// above
																						// line
							yMax = maxTransferRateYValue - 4;
							yMaxBound = maxTransferRateYValue;
						} else { // else draw below line
							yMaxBound = maxTransferRateYValue + lineHeight;
							yMax = yMaxBound - 4;
						}
						canvas.drawText(s, plotBounds.left - 4,
								yMax, paint);

						if (numDataCols >= 2) { // need at least 2 points, avoid
												// single horizontal
												// line
							float yAvg = dy - (avgTransferRate * scale);
							// The average line is shown only if it is at least 3 px below the peak
							// line, so the two labels do not coincide.
							if (yAvg - maxTransferRateYValue >= 3) { // don't display if
														// avg equal
														// max or just
														// about
								paint.setTypeface(defaultTypeface);
								paint.setTextSize(textSize
										* (isHiResDevice ? 0.75f : 0.666f));
								paint.setStrokeWidth(0);
								s = String.format("%s/s avg", DisplayUtils
										.formatBytes(avgTransferRate));
								float avgTrSpeedStrWidth = paint.measureText(s);

								// try to display above average line...
								float yAvgText = -1;
								// The average label goes above its line only if it clears the peak
								// label by 2 px, otherwise below if it stays above the bottom
								// baseline; if neither fits, yAvgText stays -1 and nothing is
								// drawn.
								if (yAvg - (lineHeight*(isHiResDevice ? 0.75f : 0.666f)) - 4 > yMaxBound + 2) {
									yAvgText = yAvg - 4;
								} else if (yAvg + (lineHeight*(isHiResDevice ? 0.75f : 0.666f)) < dy) {
									// else try to display below avg line...
									yAvgText = yAvg - 4 + (lineHeight*(isHiResDevice ? 0.75f : 0.666f));
								}
								if (yAvgText != -1) {
									// Only draw line and label if there is room to
									// display
									// them
									paint.setPathEffect(new DashPathEffect(
											new float[] { 2, 2 }, 0));
									paint.setStrokeWidth(0);
									paint.setColor(gridColor);
									canvas.drawLine(plotBounds.left
											- avgTrSpeedStrWidth - 2, yAvg,
											plotBounds.right, yAvg, paint);

									paint.setPathEffect(null);

									paint.setColor(theTextColor);
									paint.setStrokeWidth(0);
									paint.setTextAlign(Align.RIGHT);
									canvas.drawText(s, plotBounds.left - 4,
											yAvgText, paint);
								}
							}
						}
					}

					// draw rx, tx and total 'bandwidth' rates on the right
					paint.setTextAlign(Align.RIGHT);
					// The three rate lines are right-aligned at the view edge and vertically
					// centred in the plot. Example: plot height 200, lineHeight 17 and spacing 2
					// give dh 55, so the block starts 72.5 px below the top.
					float dx = graphBounds.right - 2;
					float dy = plotBounds.top;
					float lineSpacing = DisplayUtils.dipToPixels(context, 1); // in dip
					float dh = 3 * lineHeight + 2 * lineSpacing;
					dy += (plotBounds.height() - dh) / 2;
					paint.setTextSize(textSize);
					paint.setStrokeWidth(0);
					long rxRate /* B/s */, txRate, totalRate;
					String rxRateStr, txRateStr, totalRateStr;
					if (hasDataCols) {
						// Current rates come from the last sample in the list even when it was
						// outside the time window; with no samples each rate shows "?".
						TrafficSample lastDataCol = dataCols.get(dataCols.size() - 1);
						rxRate = lastDataCol.rxRate;
						rxRateStr = DisplayUtils.formatBytes(rxRate);
						txRate = lastDataCol.txRate;
						txRateStr = DisplayUtils.formatBytes(txRate);
						totalRate = rxRate + txRate;
						totalRateStr = DisplayUtils.formatBytes(totalRate);
					} else {
						rxRateStr = txRateStr = totalRateStr = "?";
					}

					paint.setColor(rxColor);
					Resources res = context.getResources();
					canvas.drawText(String.format("%s: %s/s",
						res.getString(R.string.received), rxRateStr), dx, dy
										+ lineHeight, paint);
					paint.setColor(txColor);
					canvas.drawText(String.format("%s: %s/s",
						res.getString(R.string.transmitted), txRateStr), dx, dy
							+ lineHeight + lineSpacing + lineHeight, paint);
					paint.setStyle(Style.FILL_AND_STROKE);
					paint.setColor(totalDataColor);
					canvas.drawText(String.format("%s: %s/s",
						res.getString(R.string.total), totalRateStr), dx, dy
						+ lineHeight
						+ lineSpacing
						+ lineHeight
						+ lineSpacing + lineHeight, paint);
				}
			}

			// put our graph on canvas
			if (pCanvas != null) {
				// The offscreen bitmap is copied in one call, so the view always shows a complete
				// frame.
				pCanvas.drawBitmap(bitmap, 0, 0, paint);
			} else {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format(
						"onDraw: arg canvas null (this.canvas %s) => skip draw.",
						canvas == null ? "null" : "not null"));
				}
			}
		} catch (Exception err) { // prevent app crash
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log
						.d(TAG, String.format(
								"onDraw: error while calling drawGraph: %s => skip draw",
							err));
			}
		}
	}
}

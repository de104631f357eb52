/*
 * Renders a live traffic-speed chart as an Android View, drawing each frame into an offscreen
 * bitmap that onDraw then copies to the screen. onMeasure records the size and has
 * preAllocateObjects build the view rectangle, the plotting rectangle, the bitmap and its canvas.
 * refresh supplies the SpeedMeter whose samples and time window drawGraph reads on the next
 * invalidation. drawGraph lays down the background, the vertical title, the axes, the time-span
 * label, an optional overlay and tip, then the received, sent and total curves with dashed max and
 * average lines. One shared Paint is reconfigured by every drawing step, so each step sets the
 * attributes it relies on.
 */
package com.daltario.datausage.rtt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.util.AutoRefresher;
import com.daltario.datausage.util.Util;

import java.util.List;

/**
 * View which displays the speed graph.
 *
 */
public class SpeedGraph extends View
{
	/**
	 * Log tag checked with Log.isLoggable before onDraw writes debug messages.
	 */
	private static final String TAG = "3gw.SpeedGraph";

	/**
	 * Fewest plotted samples needed before the dashed average line and its label are drawn.
	 */
	private static final int AVERAGE_SPEED_MIN_SAMPLE_CNT = 2;

	private static final boolean DRAW_AVERAGE_SPEED_LINE = true;
	private static final float CURVE_TOTAL_STROKE_WIDTH = 3;
	private static final float CURVE_RECEIVED_SENT_STROKE_WIDTH = 2;
	private static final float TITLE_TEXT_SIZE_DIPS = 20.0f;
	/**
	 * Title length above which setTitle shrinks the title text in proportion to its length.
	 */
	private static final int TITLE_TEXT_REF_SIZE = 6;
	private static final float LABEL_TEXT_SIZE_PORTRAIT_DIPS = 12.0f;
	private static final float LABEL_TEXT_SIZE_LANDSCAPE_DIPS = 12.0f;
	private static final boolean SMOOTH_CURVES = true;
	private static final boolean RIGHT_ALIGN_SPEED_TEXT = true;
	/**
	 * Pixel gap the average line must keep below the max line, and below the max label, to be
	 * drawn or labelled.
	 */
	private static final int AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE = 3;
	private static final boolean DEFAULT_SHOW_RIGHT_AREA = true;

	private static final int DEFAULT_COLOR_BG = Color.BLACK;
	private static final int DEFAULT_COLOR_AXIS = Color.WHITE;
	private static final int DEFAULT_COLOR_LABELS = Color.WHITE;
	private static final int DEFAULT_COLOR_WATERMARK = Color.GRAY;
	private static final int DEFAULT_COLOR_TOTAL = Color.BLACK;
	private static final int DEFAULT_COLOR_RECEIVED = Color.YELLOW;
	private static final int DEFAULT_COLOR_SENT = Color.BLUE;
	private static final int DEFAULT_COLOR_COLOR_BLIND_TEXT = Color.WHITE;
	private static final String DEFAULT_TITLE = "Traffic";

	private Context context;
	private Handler handler;
	private String title;
	private String overlayText;

	private int colorBg;
	private int colorAxis;
	private int colorLabels;
	private int colorWatermark;
	private int colorTotal;
	private int colorReceived;
	private int colorSent;
	private int colorColorBlindText;

	/**
	 * Size from the last onMeasure; a change triggers reallocation of the bitmap and rectangles.
	 */
	private int height;
	private int width;

	/**
	 * Whole-view bounds; the bitmap and canvas are the offscreen target drawGraph paints into, and
	 * canvas stays null until a positive size is measured.
	 */
	private RectF bgRect;
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * Single paint shared by every drawing step; text size, style, color, alignment and path
	 * effect carry over between steps unless reset.
	 */
	private Paint paint;
	private Paint.Style paintTextStyle = Paint.Style.FILL_AND_STROKE;

	/**
	 * True only after onMeasure saw a positive width and height; drawGraph draws nothing while
	 * false.
	 */
	private boolean dimensionsKnown;
	private boolean showRightArea;

	private SpeedMeter ctlr;
	private AutoRefresher autoRefresher;
	private SettingsMgr settingsMgr;
	private TipManager tipManager;
	/**
	 * Time of the last completed drawGraph pass, used to cap redraws at one per
	 * MIN_TIME_SINCE_LAST_DRAW_MS.
	 */
	private long lastDrawTimeMs;

	private static final Typeface TYPEFACE = Typeface.DEFAULT;

	private float labelHeight;
	private float bottomAreaHeight; 
	private float labelTextSize;
	private float titleTextSize;

	/**
	 * Width reserved right of the plot: rightAreaWidthWhenVisible when shown, 30 dips otherwise;
	 * graphRect is the plot between the left label column, this area and the bottom margin.
	 */
	private float rightAreaWidth;
	private float rightAreaWidthWhenVisible;
	private float leftAreaWidth;
	private RectF graphRect;

	private static final long MIN_TIME_SINCE_LAST_DRAW_MS = 10; // 10ms => max refresh: 100 Hz
	private static final long Y_MAX_ROUND_FACTOR = 10 * 1024; // increase yMax value to be a multiple of this factor
	private static final long Y_MAX_MIN_VALUE = 5 * 1024; // minimum yMax value
	/**
	 * Returned by getYAxisMaxSpeed for a null sample list.
	 */
	private static final long Y_AXIS_MAX_SPEED_INVALID = -1;
	
	/**
	 * Creates the view.
	 *
	 * @param context Application context.
	 * @param attrs Attributes from XML.
	 */
	public SpeedGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		String titleStr = DEFAULT_TITLE;
		// Reads an un-namespaced "title" resource attribute; the -1 default means it is absent and
		// DEFAULT_TITLE is kept, and attrs must be non-null here.
		int titleResId = attrs.getAttributeResourceValue(null, "title", -1);
		
		if (titleResId != -1)
		{
			titleStr = context.getResources().getString(titleResId);
		} 

		commonInits(context, attrs, titleStr);
	}

	/**
	 * Creates the view.
	 *
	 * @param context Application context.
	 * @param title Title of the view.
	 */
	public SpeedGraph(Context context, String title)
	{
		super(context);
		// commonInits does not read attrs, so passing null is accepted on this path.
		commonInits(context, null, title);
	}

	/**
	 * Refreshes the graph from the controller data
	 *
	 * @param ctlr data collector controller object
	 * @param title title to display
	 */
	public void refresh(SpeedMeter ctlr, String title)
	{
		// The controller is only stored here; drawGraph pulls its samples during the draw that
		// invalidate schedules.
		this.ctlr = ctlr;
		setTitle(title);
		invalidate();
	}

	/**
	 * Toggles right area visibility
	 *
	 * @return true if right area has been shown, false if hidden.
	 */
	public boolean toggleRightAreaVisibility()
	{
		// setShowRightArea recomputes graphRect, so the plot widens or narrows on the next draw.
		setShowRightArea(!this.showRightArea);
		invalidate();

		return showRightArea;
	}

	/**
	 * @param visibility   Whether to show the right area.
	 */
	public void setShowRightArea(boolean visibility)
	{
		showRightArea = visibility;
		// Even when hidden, 30 dips stay reserved because the time-span label is drawn just right
		// of the plot.
		rightAreaWidth = visibility ? rightAreaWidthWhenVisible : Util.dipsToPixels(context, 30.0f);
		// graphRect is built from the current width and height, so it must be rebuilt after any
		// size change, which preAllocateObjects does.
		graphRect = new RectF(leftAreaWidth, 0, width - rightAreaWidth, height - bottomAreaHeight);
	}

	/**
	 * Sets an overlay text (null to clear)
	 *
	 * @param text the text to set
	 */
	public void setOverlayText(String text)
	{
		// Cancels any pending timed clear so an earlier timeout cannot erase this newer text.
		handler.removeCallbacks(runnableClearOverlay);
		overlayText = text;
		invalidate();
	}

	/**
	 * Sets an overlay text (null to clear)
	 *
	 * @param text the text to set
	 * @param displayTimeMs the time overlay text must stay on screen (in ms)
	 */
	public void setOverlayText(String text, long displayTimeMs)
	{
		setOverlayText(text);

		// With null text or a non-positive time no clear is scheduled, and the overlay stays until
		// replaced.
		if (text != null && displayTimeMs > 0)
		{
			handler.postDelayed(runnableClearOverlay, displayTimeMs);
		}
	}

	/**
	 * Posted by the timed setOverlayText; goes through setOverlayText(null) so the view is also
	 * invalidated.
	 */
	private Runnable runnableClearOverlay = new Runnable()
	{
		@Override
		public void run()
		{
			setOverlayText(null);
		}
	};

	/**
	 * Shared constructor setup; leftAreaWidth and rightAreaWidthWhenVisible must be set here
	 * before onMeasure, because setShowRightArea uses them to size graphRect.
	 */
	private void commonInits(Context context, AttributeSet attrs, String title)
	{
		this.context = context;

		settingsMgr = SettingsMgr.getInstance(context);
		setTitle(title);
		ctlr = null;
		autoRefresher = AutoRefresher.createOrGetInstance(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		canvas = null;
		// Handler bound to the constructing thread's looper; timed overlay clears run there.
		handler = new Handler();
		overlayText = null;

		tipManager = TipManager.createOrGetInstance();

		colorBg = DEFAULT_COLOR_BG;
		colorAxis = DEFAULT_COLOR_AXIS;
		colorLabels = DEFAULT_COLOR_LABELS;
		colorWatermark = DEFAULT_COLOR_WATERMARK;
		colorTotal = DEFAULT_COLOR_TOTAL;
		colorReceived = DEFAULT_COLOR_RECEIVED;
		colorSent = DEFAULT_COLOR_SENT;
		colorColorBlindText = DEFAULT_COLOR_COLOR_BLIND_TEXT;

		lastDrawTimeMs = 0;

		boolean inLandscapeMode = Util.isScreenInLandscapeMode(context);

		labelTextSize = Util.dipsToPixels(context, inLandscapeMode ? LABEL_TEXT_SIZE_LANDSCAPE_DIPS : LABEL_TEXT_SIZE_PORTRAIT_DIPS);
		paint.setTextSize(labelTextSize);
		// Full label line height plus one pixel, used to decide whether the max label fits above
		// the max line.
		labelHeight = paint.descent() - paint.ascent() + 1;

		bottomAreaHeight = 5;

		// Left column sized to a wide speed label at label size plus a 5 px margin, so the
		// right-aligned max and average labels fit left of the axis.
		leftAreaWidth = paint.measureText("1023.5 MB/s") + 5; 

		// width of the longest label
		rightAreaWidthWhenVisible = paint.measureText("Received: 1023.5 KB/s") + 20;

		dimensionsKnown = false;
		// Only the flag is set here; rightAreaWidth and graphRect are computed once
		// preAllocateObjects calls setShowRightArea.
		showRightArea = DEFAULT_SHOW_RIGHT_AREA;
	}

	private void setTitle(String title)
	{
		// A null title keeps the previous title and text size.
		if (title != null)
		{
			this.title = title;
			// Example: "Traffic" has 7 characters, so 6/7 ≈ 0.857 and the size becomes about 17.1
			// dips; titles of 6 or fewer characters get the full 20 dips.
			float titleTextScaleFactor = (float) TITLE_TEXT_REF_SIZE / (float) title.length();
			float titleTextSizeDips = 0;

			if (titleTextScaleFactor < 1.0f)
			{
				titleTextSizeDips = titleTextScaleFactor * TITLE_TEXT_SIZE_DIPS;
			} 
			else
			{
				titleTextSizeDips = TITLE_TEXT_SIZE_DIPS;
			}

			titleTextSize = Util.dipsToPixels(context, titleTextSizeDips);
		}
	}

	/**
	 * Compute the maximum speed to graph
	 *
	 * @param samples list of samples
	 * @return maximum speed to graph
	 */
	private synchronized long getYAxisMaxSpeed(List<SpeedMeter.Sample> samples)
	{
		// Synchronized on the view; the result sets the vertical scale of every curve in
		// drawGraph.
		long maxYAxisSpeed = 0;
		long valueToConsider = 0;

		if (samples == null)
		{
			maxYAxisSpeed = Y_AXIS_MAX_SPEED_INVALID;
		}
		else
		{
			valueToConsider = 0;

			// Scans every sample, including those outside the time window, for the largest of rx,
			// tx and their sum.
			for (SpeedMeter.Sample sample : samples)
			{
				// account for highest rx, tx speed 
				// and showing a little above the highest total speed:
				// the maximum y axis speed is the result of rounding
				// total speed + 25% to the round factor, or the min value if data is small
				if (sample.rxSpeed > valueToConsider)
				{
					valueToConsider = sample.rxSpeed;
				}

				if (sample.txSpeed > valueToConsider)
				{
					valueToConsider = sample.txSpeed;
				}

				long totalSpeed = sample.rxSpeed + sample.txSpeed;

				if (totalSpeed > valueToConsider)
				{
					valueToConsider = totalSpeed;
				}
			}

			// Example: a peak of 30000 B/s gives 30000 × 1.25 / 10240 ≈ 3.66, rounded up to 4, so
			// yMax is 40960; a peak below 5120 gives yMax 5120.
			long roundedMax = (long) Math.ceil(valueToConsider * 1.25 / (double) Y_MAX_ROUND_FACTOR);
			long newYMax = valueToConsider < Y_MAX_MIN_VALUE ? Y_MAX_MIN_VALUE :
			Math.max(Y_MAX_MIN_VALUE, roundedMax * Y_MAX_ROUND_FACTOR);
			maxYAxisSpeed = newYMax;
		}

		return maxYAxisSpeed;
	}

	/**
	 * Draws the graph onto the previously allocated canvas.
	 */
	protected void drawGraph()
	{
		if (dimensionsKnown)
		{
			long currentTimeMs = System.currentTimeMillis();

			// A throttled call returns early, so onDraw copies the previous frame still held in
			// the bitmap.
			if (currentTimeMs - lastDrawTimeMs < MIN_TIME_SINCE_LAST_DRAW_MS)
			{
				return;
			} 

			lastDrawTimeMs = currentTimeMs;

			boolean isScreenInQvga = Util.isScreenInQvga(context);
			boolean isInLandscapeMode = Util.isScreenInLandscapeMode(context);
			boolean useWhiteText = settingsMgr.getUseWhiteText();

			int labelsColor = colorLabels;
			int totalColor = colorTotal;
			int receivedColor = colorReceived;
			int sentColor = colorSent;

			if (useWhiteText) // use a whitetext for color-blind mode
			{
				// Chained assignment gives labels and all three curves the same color-blind text
				// color.
				labelsColor = totalColor = receivedColor = sentColor = colorColorBlindText;
			}

			List<SpeedMeter.Sample> samples = null;

			if (ctlr != null)
			{
				samples = ctlr.getSamples();
			}

			// Curves, max and average lines, and current-speed strings are only produced when
			// there is at least one sample.
			boolean drawPath = ((samples != null) && !samples.isEmpty());

			// paint background area
			canvas.drawColor(colorBg);

			// display title area
			if (title != null)
			{
				paint.setTypeface(TYPEFACE);
				paint.setTextSize(titleTextSize);
				paint.setStyle(paintTextStyle);
				paint.setStrokeWidth(0);
				paint.setColor(colorWatermark);
				paint.setTextAlign(Paint.Align.CENTER);
				// The title runs bottom to top along the left edge; the path sits one ascent to
				// the right so the glyphs stay inside the view, and CENTER alignment centers it
				// along the path.
				Path path = new Path();
				float yCorr = -paint.ascent();
				path.moveTo(yCorr, bgRect.bottom);
				path.lineTo(yCorr, bgRect.top);
				canvas.drawTextOnPath(title, path, 0, 0, paint);
			}

			// paint data area with X and Y axis
			paint.setColor(colorAxis);
			paint.setStyle(Paint.Style.STROKE);

			// Axes are drawn thinner on QVGA screens.
			float axisStrokeWidth = isScreenInQvga ? 2.5f : 5.0f;
			paint.setStrokeWidth(axisStrokeWidth);
			// The x axis starts half a stroke left of the y axis so the two thick lines meet
			// without a notch at the corner.
			canvas.drawLine(graphRect.left - axisStrokeWidth / 2, graphRect.bottom, graphRect.right, graphRect.bottom, paint);
			canvas.drawLine(graphRect.left, graphRect.bottom, graphRect.left, graphRect.top, paint);

			long maxSeconds = (ctlr != null) ? ctlr.getMaxSecondsKept() : 0;
			// Window length in milliseconds; it is both the age cutoff for samples and the time
			// that the full plot width represents.
			long maxSecondsAgo = 1000 * maxSeconds;

			// display max time span in bottom right corner
			String humanizedTimeSpan = Util.humanizeDurationMsShort(context, maxSecondsAgo);

			paint.setTypeface(TYPEFACE);
			paint.setTextSize(isInLandscapeMode ? labelTextSize : 0.75f * labelTextSize);
			paint.setStyle(paintTextStyle);
			paint.setStrokeWidth(0);
			paint.setColor(labelsColor);
			paint.setTextAlign(Paint.Align.LEFT);
			// Placed just right of the plot on its bottom line, inside the right area.
			canvas.drawText(humanizedTimeSpan, graphRect.right + 3, graphRect.bottom, paint);

			// display overlay text (if any)
			if (overlayText != null)
			{
				paint.setStyle(paintTextStyle);
				paint.setTypeface(TYPEFACE);

				float textSizePx = isScreenInQvga ? 20 : 40;

				paint.setTextSize(textSizePx);
				paint.setStyle(paintTextStyle);
				paint.setStrokeWidth(0);
				paint.setColor(colorWatermark);
				paint.setTextAlign(Paint.Align.CENTER);

				// Despite its name this holds the full text height; the baseline at (view height +
				// text height) / 2 roughly centers the text vertically.
				float descent = paint.descent() - paint.ascent();
				canvas.drawText(overlayText, bgRect.right / 2, (bgRect.height() + descent) / 2, paint);
			}

			// Drawn before the curves, so curves paint over the tip.
			TipManager.Tip tipToDisplay = tipManager.getTipToDisplay();

			if (tipToDisplay != null)
			{
				drawTip(tipToDisplay.text, useWhiteText ? labelsColor : colorWatermark);
			} 

			if (drawPath)
			{
				long yMax = getYAxisMaxSpeed(samples);
				float startX = graphRect.left + 5;
				float endX = graphRect.right;
				float startY = graphRect.bottom - 5;
				float endY = graphRect.top;
				float rangeX = endX - startX;
				float rangeY = startY - endY;
				Path rxCurve = new Path();
				Path txCurve = new Path();
				Path traffic = new Path();
				boolean pathStarted = false;
				// Pixels per byte/s: y = startY − speed × coeff; e.g. with yMax 40960 and rangeY
				// 200, 20480 B/s plots 100 px above startY.
				float coeff = rangeY / yMax;
				long timeMinUtc = currentTimeMs - maxSecondsAgo;
				// A step between samples longer than two refresh intervals is treated as a hole in
				// the data.
				long maxTimeBetweenSamples = autoRefresher.getRefreshIntervalMs() * 2; // twice the autorefresh period
				boolean lineDrawn = false;
				long maxTrafficSpeed = -1;
				// The Prev copies keep the running max, sum and min-y from before the latest
				// sample so the gap branch can undo that sample.
				long prevMaxTrafficSpeed = -1;
				long sumTrafficSpeeds = 0;
				int sumTrafficSpeedsCnt = 0;
				long sumTrafficSpeedsPrev = 0;
				long xOrigin = 0;
				long lastTimestampChecked = 0;
				float minTrafficY = Float.MAX_VALUE;
				float minTrafficYPrev = Float.MAX_VALUE;

				for (SpeedMeter.Sample sample : samples)
				{
					long timestampUtc = sample.timestampMs;

					// Samples older than the window are skipped.
					if (timestampUtc >= timeMinUtc)
					{
						float yRecv = startY - sample.rxSpeed * coeff; 
						float yTx = startY - sample.txSpeed * coeff;

						long totalSpeed = sample.rxSpeed + sample.txSpeed;
						float yTraffic = startY - totalSpeed * coeff;

						if (!pathStarted) // at first sample
						{
							rxCurve.moveTo(startX, yRecv);
							txCurve.moveTo(startX, yTx);
							traffic.moveTo(startX, yTraffic);
							prevMaxTrafficSpeed = maxTrafficSpeed;
							pathStarted = true;
							// X positions are measured from the first plotted sample, so the curve
							// begins at the left edge rather than at the window start.
							xOrigin = timestampUtc;
						}
						else
						{
							// Example: window 60000 ms, rangeX 300 px, a sample 30000 ms after
							// xOrigin lands at startX + 150.
							float x1 = (float) (timestampUtc - xOrigin) / maxSecondsAgo * rangeX + startX;

							if (timestampUtc - lastTimestampChecked > maxTimeBetweenSamples)
							{
								if (!lineDrawn) // no line yet: drop the previous sample and restart at the left edge
								{
									rxCurve.moveTo(startX, yRecv);
									txCurve.moveTo(startX, yTx);
									traffic.moveTo(startX, yTraffic);
									sumTrafficSpeedsCnt--;
									minTrafficY = minTrafficYPrev;
									sumTrafficSpeeds = sumTrafficSpeedsPrev;
									xOrigin = timestampUtc;
								}
								else // hole in the data: start a new segment
								{
									rxCurve.moveTo(x1, yRecv);
									txCurve.moveTo(x1, yTx);
									traffic.moveTo(x1, yTraffic);
									// moveTo starts a new subpath, so no line is drawn across the
									// hole.
									prevMaxTrafficSpeed = maxTrafficSpeed;
								}
							}
							else // next single point
							{
								rxCurve.lineTo(x1, yRecv);
								txCurve.lineTo(x1, yTx);
								traffic.lineTo(x1, yTraffic);
								lineDrawn = true;
								prevMaxTrafficSpeed = maxTrafficSpeed;
							}
						}

						// Computed from prevMaxTrafficSpeed rather than maxTrafficSpeed so the gap
						// branch can discard the previous sample's contribution.
						maxTrafficSpeed = (totalSpeed > prevMaxTrafficSpeed) ? totalSpeed : prevMaxTrafficSpeed;
						sumTrafficSpeedsCnt++;
						sumTrafficSpeedsPrev = sumTrafficSpeeds;
						minTrafficYPrev = minTrafficY;
						// Smallest y means highest total on screen; this is where the dashed max
						// line goes.
						minTrafficY = (yTraffic < minTrafficY) ? yTraffic : minTrafficY;
						sumTrafficSpeeds += totalSpeed;
						lastTimestampChecked = timestampUtc;
					}
				} // end for (s...)

				// Integer division; the average label text uses this value.
				long avgTrafficSpeed = (sumTrafficSpeedsCnt > 0) ? sumTrafficSpeeds / sumTrafficSpeedsCnt : 0;

				// draw paths
				paint.setPathEffect(new CornerPathEffect(10));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(CURVE_RECEIVED_SENT_STROKE_WIDTH);
				paint.setColor(sentColor);
				// Sent, then received, then the thicker total curve, so the total is drawn on top.
				canvas.drawPath(txCurve, paint);
				paint.setColor(receivedColor);
				canvas.drawPath(rxCurve, paint);
				paint.setStrokeWidth(CURVE_TOTAL_STROKE_WIDTH);
				paint.setColor(totalColor);
				canvas.drawPath(traffic, paint);

				// The label shows the highest plotted total speed, not the rounded axis maximum
				// yMax.
				String yMaxStr = String.format("%s/s", Util.humanizeBytesShort(maxTrafficSpeed));
				paint.setTypeface(TYPEFACE);
				paint.setTextSize(labelTextSize);
				paint.setStyle(paintTextStyle);
				paint.setStrokeWidth(0);

				float maxTrafficLabelWidth = paint.measureText(yMaxStr);

				// draw horizontal dotted line at y-max
				float dashSize = isScreenInQvga ? 3 : 5;
				paint.setPathEffect(new DashPathEffect(new float[] { dashSize, dashSize }, 0));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(colorAxis);
				// The dashed line starts left of the axis under the label's width so it leads into
				// the label.
				canvas.drawLine(graphRect.left - maxTrafficLabelWidth - 2, minTrafficY, graphRect.right, minTrafficY, paint);
				// Cleared because the shared paint would otherwise dash the text drawn next.
				paint.setPathEffect(null);

				// draw max traffic label
				paint.setColor(labelsColor);
				paint.setStyle(paintTextStyle);
				paint.setStrokeWidth(0);
				paint.setTextAlign(Paint.Align.RIGHT);

				// label above the max line if there is room, else below it
				float maxTrafficTextY;
				float bottomTrafficTextY;

				// The label goes above the max line when a full label height plus 4 px still lies
				// below the plot top, otherwise just below the line.
				if (minTrafficY - labelHeight - 4 > graphRect.top)
				{
					maxTrafficTextY = minTrafficY - 4;
					bottomTrafficTextY = minTrafficY;
				}
				else
				{
					bottomTrafficTextY = minTrafficY + labelHeight;
					maxTrafficTextY = bottomTrafficTextY - 4;
				}

				canvas.drawText(yMaxStr, graphRect.left - 4, maxTrafficTextY, paint);

				// compute y-avg (must have at least 2 samples for a meaningful value)
				if (DRAW_AVERAGE_SPEED_LINE && (sumTrafficSpeedsCnt >= AVERAGE_SPEED_MIN_SAMPLE_CNT))
				{
					// Screen y grows downward, so yAvg − minTrafficY is how far the average line
					// sits below the max line.
					float yAvg = (startY - ((sumTrafficSpeeds / sumTrafficSpeedsCnt) * coeff));

					// skip when too close to the max speed line
					if (yAvg - minTrafficY >= AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE)
					{
						paint.setTypeface(TYPEFACE);

						float scale = isInLandscapeMode ? 0.75f : 0.666f;

						paint.setTextSize(scale * labelTextSize);
						paint.setStyle(paintTextStyle);
						paint.setStrokeWidth(0);

						String yAvgStr = String.format("%s/s avg", Util.humanizeBytesShort(avgTrafficSpeed));
						float avgTrafficLabelWidth = paint.measureText(yAvgStr);
						float verticalBaseline = paint.descent() - paint.ascent(); 

						// check if max traffic label overlaps avg traffic line
						boolean maxTrafficLabelOverlapsAvgTrafficLine = (yAvg - bottomTrafficTextY) < AVERAGE_LINE_MIN_DISTANCE_FROM_MAX_SPEED_LINE;

						// draw y-avg label only if it does not overlap the max traffic label
						if (!maxTrafficLabelOverlapsAvgTrafficLine) 
						{
							// draw y-avg (text)
							float yAvgTextY = -1;

							// If the label fits neither above nor below the average line,
							// yAvgTextY stays −1 and only the line is drawn.
							if (yAvg - verticalBaseline - 2 > bottomTrafficTextY) // large space: set avg label right above avg line 
							{
								yAvgTextY = yAvg - paint.descent() - 2;
							}
							else if (yAvg + verticalBaseline + 2 < startY) // otherwise below the avg line if it fits
							{
								yAvgTextY = yAvg - paint.ascent() + 2;
							}

							if (yAvgTextY != -1)
							{
								paint.setColor(labelsColor);
								paint.setStyle(paintTextStyle);
								paint.setStrokeWidth(0);

								if (RIGHT_ALIGN_SPEED_TEXT)
								{
									paint.setTextAlign(Paint.Align.RIGHT);
									canvas.drawText(yAvgStr, graphRect.left - 4, yAvgTextY, paint);
								}
							}
						}

						// draw y-avg (line)
						paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(0);
						paint.setColor(colorAxis);
						// The dashed line extends left by the average label's width, measured at
						// the smaller average text size.
						canvas.drawLine(graphRect.left - avgTrafficLabelWidth - 2, yAvg, graphRect.right, yAvg, paint);
						paint.setPathEffect(null);
					}
				}
			} // if(drawPath)

			// right area
			if (showRightArea)
			{
				// Resets alignment, size, style and stroke on the shared paint and takes the
				// newest sample's rx, tx and total speeds as text.
				paint.setTextAlign(Paint.Align.RIGHT);

				float xCorr = bgRect.right;
				float yCorr = graphRect.top;
				Util.dipsToPixels(context, 1);
				float labelHeight = graphRect.height();

				// prepare labels paint
				float textSize = labelTextSize;
				paint.setTextSize(textSize);
				paint.setStyle(paintTextStyle);
				paint.setStrokeWidth(0); // to reset settings from previous display

				// current speeds
				if (drawPath)
				{
					// The last list element is taken as the current sample; drawPath guarantees
					// the list is not empty.
					SpeedMeter.Sample currentSample = samples.get(samples.size() - 1);

					String rxBytes = Util.humanizeBytesShort(currentSample.rxSpeed);
					String txBytes = Util.humanizeBytesShort(currentSample.txSpeed);
					long totalRate = currentSample.rxSpeed + currentSample.txSpeed;
					String totalBytes = Util.humanizeBytesShort(totalRate);
				}
			}
		}
	}

	/**
	 * Centers the tip in parentheses across the whole view width, with the text top at the plot
	 * top.
	 */
	private void drawTip(String text, int color)
	{
		// Display the tip at the top center of the graph
		paint.setTypeface(TYPEFACE);
		paint.setTextSize(labelTextSize);
		paint.setStyle(paintTextStyle);
		paint.setStrokeWidth(0);

		float y = graphRect.top - paint.ascent();
		float x = (bgRect.left + bgRect.right) / 2;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(color);

		canvas.drawText(String.format("(%s)", text), x, y, paint);

		paint.setTextSkewX(0.0f); // reset
	}

	// override onMeasure to handle correct view size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the spec sizes whatever the measure mode; a zero size leaves dimensionsKnown false
		// and nothing is drawn.
		int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
		int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(suggestedWidth, suggestedHeight);

		// check if dimension has changed to reallocate bitmap objects
		if (!dimensionsKnown || (suggestedHeight != height) || (suggestedWidth != width))
		{
			height = suggestedHeight;
			width = suggestedWidth;
			dimensionsKnown = suggestedWidth > 0 && suggestedHeight > 0;
			preAllocateObjects(suggestedHeight, suggestedWidth);

			invalidate();
		}
	}

	/**
	 * A size change replaces the bitmap and canvas with new ones of the new size.
	 */
	private void preAllocateObjects(int hg, int wd)
	{
		// allocate bitmap objects
		bgRect = new RectF(0, 0, wd, hg);
		// Rebuilds graphRect for the new size, keeping the current right-area visibility.
		setShowRightArea(showRightArea);
		if (dimensionsKnown)
		{
			bitmap = Bitmap.createBitmap(wd, hg, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			drawGraph();

			// This parameter is the screen canvas and hides the offscreen canvas field that
			// drawGraph paints into.
			if (canvas != null)
			{
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
			else
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.", (this.canvas == null) ? "null" : "not null"));
				}
			}
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
			}
		}
	}
}

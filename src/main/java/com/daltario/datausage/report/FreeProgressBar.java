/*
 * Custom view that draws a rounded horizontal usage bar into its own offscreen bitmap and copies
 * that bitmap to the screen. onMeasure records the size and, through preAllocateObjects, builds
 * the background rectangle, background gradient, bitmap and private canvas. Until that happens
 * drawGraph does nothing. The setProgress overloads store a used part, an optional predicted part
 * and text options, then invalidate. onDraw runs drawGraph on the private canvas and copies the
 * result. Bar colors come from a usage status or, when the status is UNDETERMINED, from an
 * explicit color, and each color's gradient is cached until the size changes.
 */
package com.daltario.datausage.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorService.UsageStatus;
import com.daltario.datausage.util.Util;

public class FreeProgressBar extends View {
	private static final String TAG = "3gw.UsageGraph";

	/**
	 * Alpha byte, 100 out of 255, shifted into the top byte of the predicted bar's gray.
	 */
	private static final int PREDICTED_ALPHA = 100;

	// Colors are ARGB values encoded as ints (AARRGGBB).

	private static final int GRADIENT_END_COLOR = 0xff2c332c;

	private static final int COLOR_ERASE = 0xff << 24;							// = black ARGB
	private static final int COLOR_NONE = 0;									// = totally transparent ARGB
	private static final int BACKGROUND_START_COLOR = 0xffbec4be;

	private static final int PROGRESS_TEXT_COLOR = 0xffffffff;					// = white ARGB
	private static final int PROGRESS_TEXT_SIZE = 11;							// in dips
	private static final int PROGRESS_TEXT_LEFT_MARGIN = 4;						// in dips
	private static final int PROGRESS_TEXT_RIGHT_MARGIN = 6;					// in dips

	private Paint paint;
	private Paint.Style paintGraphStyle;
	private Paint.Style paintTextStyle = Paint.Style.FILL_AND_STROKE;
	private Bitmap bitmap;
	private Canvas canvas;

	private Context context;

	private int width;
	private int height;

	/**
	 * Stays false until onMeasure sees a width of at least 50 pixels; bgRect, bitmap and canvas
	 * are null until then.
	 */
	private boolean dimensionsKnown;

	private RectF bgRect;
	private LinearGradient bgShader;
	/**
	 * Gradients keyed by their start ARGB color; each spans bgRect's current height, so
	 * preAllocateObjects clears the cache whenever the size changes.
	 */
	private SparseArray<LinearGradient> usedShaderMap;

	// ========== Progress bar parameters =============================================================

	private long used;							// in bytes
	private long left;							// in bytes
	/**
	 * May exceed 100, since drawing clamps it; a predicted value of -1, or anything not above 0,
	 * means no predicted bar.
	 */
	private double percentUsed;					// in % of the progress bar
	private UsageStatus usedStatus;				// to determine the color of the used bar
	private int usedColor;						// alternative to usedStatus: user explicit color instead
	private double percentPredicted;			// in % of the progress bar
	private UsageStatus predictedStatus;		// to determine the color of the predicted bar
	private int predictedColor;					// alternative to predictedStatus: user explicit color instead

	// Some customization parameters
	private boolean showProgressText;
	private boolean showLeftUsage;
	private int progressTextSize;
	private int progressTextLeftMargin;
	private int progressTextRightMargin;
	private int statusColorOk;
	private int statusColorWarning;
	private int statusColorCritical;

	// ====== Methods ============================================================================================

	public FreeProgressBar(Context ctx) {
		super(ctx);
		commonInits(ctx);
	}

	public FreeProgressBar(Context ctx, AttributeSet attrSet) {
		super(ctx, attrSet);
		commonInits(ctx);
	}

	private void commonInits(Context ctx_) {
		context = ctx_;
		ctx_.getResources();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		dimensionsKnown = false;

		canvas = null;

		usedShaderMap = new SparseArray<LinearGradient>();

		paintGraphStyle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
			? Paint.Style.FILL_AND_STROKE
			: Paint.Style.FILL;

		// Text size and margins scaled to the display density
		progressTextSize = (int)(PROGRESS_TEXT_SIZE * Util.getDisplayDensity(context));
		// At density 1.5 the text size becomes 16 px after truncating 16.5, the left margin 6 px
		// and the right margin 9 px.
		progressTextLeftMargin = (int)(PROGRESS_TEXT_LEFT_MARGIN * Util.getDisplayDensity(context));
		progressTextRightMargin = (int)(PROGRESS_TEXT_RIGHT_MARGIN * Util.getDisplayDensity(context));
	}

	/**
	 * Status-only form: clears both byte counts and both explicit colors, hides the predicted bar
	 * and the text, so the color comes solely from status.
	 */
	public void setProgress(double percent, NetMonitorService.UsageStatus status) {
		// Reset usage values
		left = 0;
		used = 0;

		percentUsed = percent;
		usedStatus = status;
		percentPredicted = -1;
		predictedStatus = NetMonitorService.UsageStatus.UNDETERMINED;
		predictedColor = COLOR_NONE;
		usedColor = COLOR_NONE;
		showLeftUsage = false;
		showProgressText = false;
		invalidate();
	}

	/**
	 * Explicit colors are cleared here, so both bars take their color from the given statuses.
	 */
	public void setProgress(long used_, long left_, double percentUsed_, UsageStatus usedStatus_,
			double percentPredicted_, UsageStatus predictedStatus_, boolean showProgressText_,
			boolean showLeftUsage_) {
		used = used_;
		left = left_;
		percentUsed = percentUsed_;
		usedStatus = usedStatus_;
		percentPredicted = percentPredicted_;
		predictedStatus = predictedStatus_;
		predictedColor = COLOR_NONE;
		usedColor = COLOR_NONE;
		showProgressText = showProgressText_;
		showLeftUsage = showLeftUsage_;

		invalidate();
	}

	/**
	 * Both statuses become UNDETERMINED, so getColorForStatus falls back to usedColor_. Text flags
	 * and byte counts keep whatever an earlier call set.
	 */
	public void setProgress(double usedPercent, int usedColor_) {
		percentUsed = usedPercent;
		usedColor = usedColor_;
		usedStatus = predictedStatus = UsageStatus.UNDETERMINED;
		percentPredicted = -1;
		predictedColor = COLOR_NONE;
		invalidate();
	}

	/**
	 * With predictedStatus UNDETERMINED, drawGraph paints the predicted part in predictedColor_.
	 */
	public void setProgress(double usedPercent, int usedColor_, double predictedPercent, int predictedColor_) {
		percentUsed = usedPercent;
		usedColor = usedColor_;
		percentPredicted = predictedPercent;
		predictedColor = predictedColor_;
		usedStatus = predictedStatus = UsageStatus.UNDETERMINED;
		invalidate();
	}

	protected void drawGraph() {
		if (!dimensionsKnown)
			return;

		// Wipes the bitmap to opaque black; the area outside the rounded clip stays black.
		canvas.drawColor(FreeProgressBar.COLOR_ERASE);

		// Draw the background rectangle
		float cornerXRadiusDip, cornerYRadiusDip;
		if (Util.getDisplayDensity(context) < 1.0) {
			// Small corner radius for low-density screens.
			cornerXRadiusDip = 2;
			cornerYRadiusDip = 1.34f;
		} else {
			// Corner radius depending on the bg's height.
			cornerXRadiusDip = 6.67f;
			cornerYRadiusDip = bgRect.height();
		}
		Path roundRect = new Path();
		roundRect.addRoundRect(bgRect, Util.dipsToPixels(context, cornerXRadiusDip),
			Util.dipsToPixels(context, cornerYRadiusDip), Path.Direction.CW);
		// The clip limits all following fills and the text to the rounded shape.
		canvas.clipPath(roundRect);

		paint.setStyle(paintGraphStyle);
		paint.setShader(bgShader);
		canvas.drawRect(bgRect, paint);

		// Draw the used usage. This will be a rectangle whose width is proportional to the used usage.
		float barWidth = bgRect.width();
		float usedWidth, predictedWidth;
		// Example: bar width 200 px with 45% gives 90 px; 130% is clamped to 100 and fills all 200
		// px.
		usedWidth = (float)(barWidth * (Math.min(percentUsed, 100) / 100));
		float usedRectRightCoord = bgRect.left + usedWidth;
		RectF usedRect = new RectF(bgRect.left, bgRect.top, usedRectRightCoord, bgRect.bottom);

		int usedColorResolved = getColorForStatus(usedStatus, usedColor);
		LinearGradient usedShader = getShaderForColor(usedColorResolved);
		paint.setShader(usedShader);
		canvas.drawRect(usedRect, paint);

		// Draw the predicted usage (if it's > 0)
		if (percentPredicted > 0) {
			// The predicted part is drawn only when it runs ahead of the used part, and it starts
			// at the used part's right edge. Example: width 200, used 40%, predicted 70% gives a
			// rectangle from x=80 to x=140.
			if (percentPredicted > percentUsed) {
				predictedWidth = (float)(barWidth * (Math.min(percentPredicted, 100) / 100));
				float predictedRectRightCoord = bgRect.left + predictedWidth;
				RectF predictedRect = new RectF(usedRectRightCoord, bgRect.top, predictedRectRightCoord, bgRect.bottom);

				int predictedColorValue;
				// Any determined predicted status gives the same translucent gray; the explicit
				// color is used only when the status is UNDETERMINED.
				if (predictedStatus != UsageStatus.UNDETERMINED)
					// A fixed gray color with alpha.
					predictedColorValue = (PREDICTED_ALPHA << 24) | 0x444444;
				else {
					// Otherwise choose the color the user explicitly selected (in this case predictedColor should
					// not be COLOR_NONE).
					assert predictedColor != COLOR_NONE;
					predictedColorValue = predictedColor;
				}
				LinearGradient predictedShader = getShaderForColor(predictedColorValue);
				paint.setShader(predictedShader);

				canvas.drawRect(predictedRect, paint);
			}
		}
		// Removes the shader so the text is painted in its solid color and not in the last
		// gradient.
		paint.setShader(null);

		// Display the value on top of the graph
		if (showProgressText) {
			String progressText;
			// The remaining amount is shown only when requested and not negative; otherwise the
			// used amount is shown.
			if (!showLeftUsage || left < 0)
				progressText = Util.humanizeBytesShort(used);
			else
				progressText = Util.humanizeBytesShort(left);

			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(progressTextSize);
			Rect textBounds = new Rect();
			paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
			float x = progressTextLeftMargin;
			// Centers the text vertically. Example: bar height 30 and text height 12 give a
			// baseline at 30 - 9 = 21, and the next line moves it up by 2 dips.
			float y = bgRect.bottom - (bgRect.height() - textBounds.height()) / 2f;
			y += Util.dipsToPixels(context, -2);
			paint.setColor(PROGRESS_TEXT_COLOR);
			paint.setStyle(paintTextStyle);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(progressText, x, y, paint);
		}
	}

	/**
	 * Return the color corresponding to a given status.
	 * @param status
	 * @param defautColor Optional color to use on undetermined status.
	 * @return The corresponding color, or, if status is undetermined, defautColor.
	 */
	public int getColorForStatus(UsageStatus status, int defautColor) {
		// Starts from the fallback, so UNDETERMINED or any unlisted status returns defautColor
		// unchanged.
		int colorResolved = defautColor;

		switch (status) {
		case OK:
			colorResolved = statusColorOk;
			break;
		case WARNING:
			colorResolved = statusColorWarning;
			break;
		case CRITICAL:
			colorResolved = statusColorCritical;
			break;
		default:
			break;
		}
		return colorResolved;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightGiven = MeasureSpec.getSize(heightMeasureSpec);
		int widthGiven = MeasureSpec.getSize(widthMeasureSpec);
		// Always reports exactly the sizes offered by the specs, whatever their mode.
		setMeasuredDimension(widthGiven, heightGiven);

		// Skips reallocation for widths under 50 px and for an unchanged size, so repeated measure
		// passes do not recreate the bitmap and gradients.
		if (widthGiven < 50 || (dimensionsKnown && heightGiven == height && widthGiven == width))
			return;

		height = heightGiven;
		width = widthGiven;
		dimensionsKnown = true;

		preAllocateObjects(height, width);
		invalidate();
	}

	private void preAllocateObjects(int height, int width) {
		bgRect = new RectF(0, 0, width, height);

		bgShader = new LinearGradient(bgRect.left, bgRect.top, bgRect.left, bgRect.bottom,
			BACKGROUND_START_COLOR, GRADIENT_END_COLOR, Shader.TileMode.CLAMP);

		usedShaderMap.clear();

		// A new full-size bitmap and canvas are created on every accepted size change.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any error while drawing is logged and the draw is skipped.
		try {
			// drawGraph paints on the private canvas field; the parameter named canvas shadows
			// that field and is the view's target.
			drawGraph();

			if (canvas != null)
				canvas.drawBitmap(bitmap, 0, 0, paint);
			else
				Log.w(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.",
					this.canvas == null ? "null" : "not null"));
		} catch (Exception e) {
			// Errors are logged only when debug logging is enabled for the tag; otherwise the
			// frame is dropped silently.
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
		}
	}

	private LinearGradient getShaderForColor(int color) {
		// A cache miss creates the gradient from bgRect's current bounds and stores it under the
		// color.
		LinearGradient shader = usedShaderMap.get(color);

		if (shader == null) {
			assert(dimensionsKnown);
			shader = new LinearGradient(bgRect.left, bgRect.top, bgRect.left, bgRect.bottom,
				color, GRADIENT_END_COLOR, Shader.TileMode.CLAMP);
			usedShaderMap.put(color, shader);
		}

		return  shader;
	}
}

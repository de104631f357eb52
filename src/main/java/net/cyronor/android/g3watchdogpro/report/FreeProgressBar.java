package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.res.Resources;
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
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/** Draw bar with <b>variable percentage</b> and <b>custom label</b> (instead
 * of standard class, where % and label dependent on progress).
 *
 */
public class FreeProgressBar extends View {

    private static final String TAG = "3gwp.UsageGraph";

    private Context context;
    private int height;
    private int width;

    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private RectF rect;

    private LinearGradient gradient;
    private Paint.Style fillStyle;
    private Paint.Style textStyle = Paint.Style.FILL_AND_STROKE;
    /**
     * Keyed by start color, so each level color builds its gradient once.
     */
    private SparseArray gradientCache;

    /**
     * Set by onMeasure; onDraw paints the buffer only once this is true.
     */
    private boolean sized;

    private int textSize;
    private int textMargin;
    private int textPadding;

    private double usagePercent;        // current usage
    private AlertLevel level;           // level for usage color
    private double limitPercent;        // limit to be reached
    private AlertLevel secondaryLevel;  // level for remaining usage color

    private boolean showLabel;
    private long elapsed;           // to display
    private int defaultColorLevel;  // color to use when level = UNDETERMINED

    private int borderColor;
    private int okColor;
    private int warningColor;
    private int criticalColor;
    private int pendingColor;

    public FreeProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public FreeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        final Resources res = context.getResources();
        // level palettes
        okColor = res.getColor(R.color.statusColorOk);
        warningColor = res.getColor(R.color.statusColorWarning);
        criticalColor = res.getColor(R.color.statusColorCritical);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        sized = false;
        canvas = null;
        gradientCache = new SparseArray();
        fillStyle = PlatformCompat.getSdkVersion() >= Build.VERSION_CODES.FROYO
        		? Paint.Style.FILL_AND_STROKE
        		: Paint.Style.FILL;
        // Sizes scale with density and are truncated, e.g. density 1.5 gives text 16 px, margin 6
        // px, padding 9 px.
        final float fd = AppUtils.getDensity(context);
        textSize = (int)(11.0f * fd);
        textMargin = (int)(4 * fd);
        textPadding = (int)(6 * fd);

        if (attrs != null) {
            TypedArray aa = context.obtainStyledAttributes(attrs,
                    R.styleable.FreeProgressBar);
            // Index 0 is the first attribute of R.styleable.FreeProgressBar; black when unset.
            // The TypedArray must be recycled once read.
            borderColor  = aa.getColor(0, Color.BLACK);
            aa.recycle();
        } else {
            borderColor = Color.BLACK;
        }
    }

    // ==========================================================================
    // API
    // ==========================================================================

    /** Designates usage <code>elapsed</code> => actual usage displayed in label.
     * Can have usage > 100%, clipped for draw.
     * 
     * @param elapsed total or roaming usage elapsed
     * @param usagePercent % of limit matching <code>elapsed</code> (clipped to 100% for display)
     * @param usageLevel service level for current usage (may be roaming, or total, etc.)
     * @param limitLevel service level for limit reached by user-defined settings
     */
    public final void setUsage(final long elapsed, final double usagePercent,
    		final AlertLevel usageLevel, final AlertLevel limitLevel)
    {
    	this.elapsed = elapsed;
    	this.usagePercent = usagePercent; 
    	this.level = usageLevel;
    	// denote no limit
    	this.limitPercent = -1;
    	this.secondaryLevel = limitLevel;
    	this.pendingColor = 1;
    	this.defaultColorLevel = 1;
    	this.showLabel = true;
		invalidate();
    }

	/** No usage value to display, and usePercent can be > 100%. 
	 * The given value is used as color since no level is set. */
    public final void setPercent(final double usagePercent, final int alertLevelValue)
    {
    	// showLabel and elapsed are left as an earlier setUsage call set them; only the percent
    	// and colors change.
    	this.usagePercent = usagePercent;
    	this.defaultColorLevel = alertLevelValue;
    	// With both levels UNDETERMINED, getColorForLevel returns alertLevelValue as a raw color.
    	level = this.secondaryLevel = AlertLevel.UNDETERMINED;
       	this.limitPercent = -1;
    	this.pendingColor = 1;
    	invalidate();
    }

    /** Translate alert level value to corresponding color. 
     * 
     * @param level which alert level
     * @param defaultColorLevel if don't know what to translate to (UNDETERMINED), 
     *  use this provided color. See #setPercent method.
     */
    public final int getColorForLevel(final AlertLevel level, final int defaultColorLevel)
    {
    	int result;
    	switch (level) {
		case OK:
			result = okColor;
			break;
		case WARNING:
			result = warningColor;
			break;
		case CRITICAL:
			result = criticalColor;
			break;
		// UNDETERMINED returns the caller's color int unchanged, not a palette color.
		default: // UNDETERMINED
			result = defaultColorLevel;
			break;
    	}
		return result;
    }

        
    // ==========================================================================
    // Base View methods
    // ==========================================================================

    @Override
    protected void onMeasure(int _w, int _h) {
        // The spec sizes are taken as they are, whatever the measure mode.
        int h = MeasureSpec.getSize(_h);
        int w = MeasureSpec.getSize(_w);
        setMeasuredDimension(w, h);
        // The buffers are rebuilt only when the width is at least 50 px, the height is above 0 and
        // the size has changed, so repeated measures at the same size keep the existing bitmap.
        boolean doRedraw = (w >= 50) && (h > 0) &&
                (!sized || (h != height) || (w != width));
        if (doRedraw) {
            this.height = h;
            this.width = w;
            sized = true;
            gradientCache.clear();
            // Create new buffer/canvas
            rect = new RectF(0, 0, w, h);
            // Vertical gradient, light at the top and dark at the bottom
            gradient = new LinearGradient(rect.left, rect.top,
                    rect.left, rect.bottom, 0xffbec4be, 0xff2c332c,
                    Shader.TileMode.CLAMP);
            // ARGB_8888 uses 4 bytes per pixel, e.g. 300 x 40 gives 48,000 bytes.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            invalidate();
        }
    }
        
    @Override
    protected void onDraw(final Canvas canvas) {
        try { 
            if (sized) {
                // Draw on bitmap, then copy bitmap to canvas
                // Background
                this.canvas.drawColor(borderColor);
            	float rx, ry;
        		// On screens of density 1 or less the corner radii are small and fixed; above that
        		// the vertical radius comes from the bar height.
        		if (AppUtils.getDensity(context) <= 1.0) {
        			rx = 2.0f;
        			ry = 1.34f;
        		} else {
        			rx = 6.67f;
        			ry = rect.height();
        		}
        		Path clipPath = new Path();
        		clipPath.addRoundRect(rect, AppUtils.dipToPixels(context, rx), AppUtils.dipToPixels(context, ry), Path.Direction.CW);
        		// Everything drawn after this stays inside the rounded shape, so the border color
        		// shows only in the corners.
        		this.canvas.clipPath(clipPath);
                paint.setStyle(fillStyle);
                paint.setShader(gradient);
                this.canvas.drawRect(rect, paint);
                final float rectWidth = rect.width();
                // Usage above 100% is drawn as a full bar, e.g. width 200 with 150% gives 200 px,
                // and 37.5% gives 75 px.
                float percentPix =
                        (float)(rectWidth * (Math.min(usagePercent, 100.0) / 100.0));
                float progPix = rect.left + percentPix;
                // just coordinates
                RectF rProg = new RectF(rect.left, rect.top, progPix, rect.bottom);
                int levelColor = getColorForLevel(level, defaultColorLevel);
                paint.setShader(getGradient(levelColor));
                this.canvas.drawRect(rProg, paint);
                // The remaining segment runs from the end of usage to the limit and is drawn only
                // when a positive limit lies beyond current usage.
                if (limitPercent > 0 && limitPercent > usagePercent) {
                	int remainingColor;
                	float remainingPix =
                			(float)(rectWidth * (Math.min(limitPercent, 100.0) / 100.0));
                	float limitPix = rect.left + remainingPix;
                    // just coordinates
                    rProg = new RectF(progPix, rect.top, limitPix, rect.bottom);
                	if (secondaryLevel != AlertLevel.UNDETERMINED) {
                		// grey
                		remainingColor = 0x444444;
                	} else  {
                		remainingColor = pendingColor;
                		assert remainingColor != 1;
                	}
                    paint.setShader(getGradient(remainingColor));
                	this.canvas.drawRect(rProg, paint);
                }
                // gradient done, otherwise gradient color takes precedence 
                paint.setShader(null);
                if (showLabel) {
                    final String text = AppUtils.humanizeSizeShort(elapsed);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(textSize);
                    final Rect bounds = new Rect();
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    // Example: progPix 180, margin 6, text 30, padding 9, right 200: 186 + 30 + 9
                    // >= 200, so the label starts at 180 - 39 = 141.
                    float leftPx = progPix + textMargin;
                    // overflow => put label to the left
                    if (leftPx + bounds.width() + textPadding >= rect.right)
                        leftPx = progPix - (bounds.width() + textPadding);
                    // center vertically on single line
                    final float baseLine = rect.bottom
                			- (rect.height() - bounds.height())/2f;
                    paint.setColor(Color.WHITE);
                    paint.setStyle(textStyle);
                    paint.setTextAlign(Paint.Align.LEFT);
                    this.canvas.drawText(text, leftPx, baseLine, paint);
                }
            }
            // The canvas argument belongs to the view; this.canvas draws into the private bitmap
            // that is copied here.
            if (canvas != null) {
                canvas.drawBitmap(bitmap, 0, 0, paint);
            } else {
                // Skip drawing.
                Log.w(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.",
                		this.canvas == null ? "null" : "not null"));
            }
        } catch (Exception e) {
			// Drawing errors are swallowed so that one bad frame leaves the view unchanged instead
			// of crashing, and they are logged only when debug logging is on for TAG.
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
                Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", e));
			}
        }
    }

    /**
     * Each gradient spans rect from top to bottom as it was when created, and is reused for that
     * color until the size changes.
     */
    private LinearGradient getGradient(final int startColor) {
    	LinearGradient result = (LinearGradient)gradientCache.get(startColor);
    	if (result == null) {
    		assert sized;
        	// Vertical gradient from the given color at the top to dark at the bottom
    		result = new LinearGradient(rect.left, rect.top,
                    rect.left, rect.bottom, startColor, 0xff2c332c,
                    Shader.TileMode.CLAMP);
    		gradientCache.put(startColor, result);
    	}
    	return result;
    }
}

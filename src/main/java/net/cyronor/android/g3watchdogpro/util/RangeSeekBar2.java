/*
 * Keeps the selection as two fractions of the bar, normMin <= normMax within 0..1, and converts
 * them to screen x for drawing and back from touch x. A touch picks the nearer thumb and drags it
 * without letting it cross the other. The listener gets both ends turned back into T and rounded
 * to whole steps. The setters clamp the same way but do not notify.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar with two thumbs choosing a range between an absolute minimum and maximum (whole steps of
 * the number type T). The listener gets the selected values when a thumb is released, and while
 * it is dragged if notifyWhileDragging is set.
 */
public class RangeSeekBar2<T extends Number> extends View {

	/** Receives the selected range. */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar2<?> bar, T minValue, T maxValue);
	}

	private final T absoluteMin;
	private final T absoluteMax;
	private final double absMin;
	private final double absMax;
	/** Selected values, normalized to 0..1. */
	private double normMin = 0d;
	private double normMax = 1d;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	/** 0 none, 1 min thumb, 2 max thumb. */
	private int pressedThumb = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;

	public RangeSeekBar2(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absoluteMin = absoluteMinValue;
		absoluteMax = absoluteMaxValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		// Thumb radius is 12 density-independent pixels in real pixels, e.g. 24 px at density 2;
		// it also sets the bar height and the inset at each end.
		thumbRadius = 12f * context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setSelectedMinValue(T value) {
		// Clamping to 0..normMax keeps the order: a min above the current max is pinned to the
		// max, so set the max first when moving the range upward.
		normMin = Math.max(0d, Math.min(normMax, toNormalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normMax = Math.min(1d, Math.max(normMin, toNormalized(value)));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double toNormalized(T value) {
		// Equal bounds would divide by zero, so they give 0. For bounds 10..20, value 15 gives
		// 0.5.
		return absMax == absMin ? 0d : (value.doubleValue() - absMin) / (absMax - absMin);
	}

	/** Rounds a normalized position to a value of the same type as the bounds. */
	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// For bounds 0..100, 0.456 gives 45.6, rounded to 46; Float and Double bounds are rounded
		// to whole numbers too.
		double v = Math.round(absMin + normalized * (absMax - absMin));
		if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) v);
		if (absoluteMin instanceof Long) return (T) Long.valueOf((long) v);
		if (absoluteMin instanceof Short) return (T) Short.valueOf((short) v);
		if (absoluteMin instanceof Byte) return (T) Byte.valueOf((byte) v);
		if (absoluteMin instanceof Float) return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	private float toScreenX(double normalized) {
		// Thumb centres are inset by one radius so the circles stay inside the view; width 200 and
		// radius 24 put 0.5 at 24 + 0.5 × 152 = 100.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalizedX(float x) {
		float width = getWidth() - 2 * thumbRadius;
		// Touches past either end clamp to 0 or 1; with no usable width, before layout for
		// example, every touch maps to 0.
		return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a size limit the bar takes 200 px; the height fits one thumb plus padding.
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ?
				MeasureSpec.getSize(widthMeasureSpec) : 200;
		setMeasuredDimension(width, (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		canvas.drawLine(toScreenX(normMin), y, toScreenX(normMax), y, paint);
		canvas.drawCircle(toScreenX(normMin), y, thumbRadius, paint);
		canvas.drawCircle(toScreenX(normMax), y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double x = toNormalizedX(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when both sit at the same place, the one that can move
			// towards the touch.
			double dMin = Math.abs(x - normMin);
			double dMax = Math.abs(x - normMax);
			// With both thumbs at 0.5, a touch at 0.3 takes the min thumb and one at 0.7 the max
			// thumb, so a collapsed range can still open either way.
			pressedThumb = dMin < dMax || (dMin == dMax && x < normMin) ? 1 : 2;
			setPressed(true);
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != 0) {
				moveThumb(x);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release or cancel applies the last position and notifies once more, even if
			// notifyWhileDragging already reported it.
			if (pressedThumb != 0) {
				moveThumb(x);
				pressedThumb = 0;
				setPressed(false);
				notifyListener();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void moveThumb(double x) {
		if (pressedThumb == 1) {
			// A thumb dragged past the other stops where the other one is.
			normMin = Math.min(x, normMax);
		} else {
			normMax = Math.max(x, normMin);
		}
		invalidate();
		if (notifyWhileDragging) {
			notifyListener();
		}
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toValue(normMin), toValue(normMax));
		}
	}
}

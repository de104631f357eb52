/*
 * Turns raw touch events into left or right swipe callbacks by feeding each event it receives into
 * one GestureDetector built around a SwipeGestureListener. Events can arrive in two ways: as the
 * touch listener of a view, or as a gesture listener registered on a GestureOverlayView. All four
 * overlay callbacks forward their event the same way, so start, move, end and cancel all reach the
 * detector in order.
 */
package net.cyronor.android.g3watchdogpro.gesture;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Swipe gesture detector with borrowed GestureOverlayView for easy setup. */
public class SwipeGestureDetector
		implements GestureOverlayView.OnGestureListener, View.OnTouchListener {

	private GestureDetector gestureDetector;

	public SwipeGestureDetector(Context context, SwipeHandler swipeHandler,
			int minVelocityPixelsPerSec, int thresholdAngleDegrees,
			int minDistancePixels) {

		this.gestureDetector = new GestureDetector(context, new SwipeGestureListener(
				thresholdAngleDegrees, minVelocityPixelsPerSec,
				minDistancePixels, swipeHandler));
	}

	public SwipeGestureDetector(Context context, SwipeHandler swipeHandler) {
		// The defaults are minimum velocity 80, threshold angle 100 and minimum distance 100; the
		// listener receives them in the order angle, velocity, distance.
		this(context, swipeHandler, 80, 100, 100);
	}

	/**
	 * The view must be a GestureOverlayView, or the cast throws ClassCastException.
	 */
	public void addGestureOverlayView(View view) {
		((GestureOverlayView) view).addOnGestureListener(this);
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent e) {
		this.gestureDetector.onTouchEvent(e);
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent e) {
		this.gestureDetector.onTouchEvent(e);
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent e) {
		this.gestureDetector.onTouchEvent(e);
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// Returns whether the detector consumed the event, which decides whether the view keeps
		// receiving this touch sequence.
		return this.gestureDetector.onTouchEvent(e);
	}
}

/*
 * Callbacks that a swipe detector invokes for right or left swipes.
 */
package net.cyronor.android.g3watchdogpro.gesture;

public interface SwipeHandler {
	void onSwipeRight();

	void onSwipeLeft();
}

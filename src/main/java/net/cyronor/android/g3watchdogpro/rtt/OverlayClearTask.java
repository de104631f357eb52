/*
 * Runnable that clears a speed graph's overlay text by passing null when run.
 */
package net.cyronor.android.g3watchdogpro.rtt;

final class OverlayClearTask implements Runnable {
	final SpeedGraph speedGraphView;
	
	OverlayClearTask(SpeedGraph sgv) {
		speedGraphView = sgv;
	}

	@Override
	public final void run() {
		speedGraphView.setOverlayText(null);
	}
}

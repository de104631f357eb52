/*
 * Modes in which a history view can be shown, including a maximized chart.
 */
package net.cyronor.android.g3watchdogpro.history;

public enum DisplayMode {
	
	NOT_DISPLAYED,
	
	NUMERIC,
	
	CHART,
	
	CHART_MAXIMIZED;
	
}

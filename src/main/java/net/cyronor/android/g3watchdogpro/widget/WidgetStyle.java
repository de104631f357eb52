package net.cyronor.android.g3watchdogpro.widget;

/** Widget color styles. */
public enum WidgetStyle {

	/** White on black (for translucent background). */
	WHITE_ON_BLACK_TRANSP,
	/** Black on white (for translucent background). */
	BLACK_ON_WHITE_TRANSP,
	/** White on black */
	WHITE_ON_BLACK_SOLID,
	/** White on transparent background */
	WHITE_ON_TRANSP,

	/**
	 * Ordinals are stored in the widget table, so add new values at the end and never reorder.
	 */
	BLACK_ON_TRANSP,
}

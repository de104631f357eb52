package net.cyronor.android.g3watchdogpro.widget;

/** Scaling factor applied for text widgets **/
public enum FontScale {

	/**
	 * Ordinals are stored in the widget table, so add new values at the end and never reorder.
	 */
	NORMAL, SMALL, XSMALL, LARGE, XLARGE,
}

package net.cyronor.android.g3watchdogpro;

/**
 * Attribute lists of the themes, read with obtainStyledAttributes; the indexes used by the
 * callers follow the order of the declare-styleable lists in res/values/attrs.xml.
 */
public final class StyleableAttrs {

	/** Usage by app screen colours. */
	public static final int[] UsageByApp = R.styleable.UsageByApp;

	/** Usage reports screen. */
	public static final int[] UsageReport = R.styleable.UsageReport;

	private StyleableAttrs() {
	}
}

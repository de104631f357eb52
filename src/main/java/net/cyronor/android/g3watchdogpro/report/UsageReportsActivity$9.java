/*
 * Runnable that sets the checked state of four toggle buttons from values captured at
 * construction; the first and second toggles are touched only when their show flag is set.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.widget.ToggleButton;

final class UsageReportsActivity$9 implements Runnable {
	final UsageReportsActivity activity;
	final boolean showFirst;
	final ToggleButton firstToggle;
	final boolean firstChecked;
	final boolean showSecond;
	final ToggleButton secondToggle;
	final boolean secondChecked;
	final ToggleButton thirdToggle;
	final boolean thirdChecked;
	final boolean showFourth;
	final ToggleButton fourthToggle;
	final boolean fourthChecked;

	/**
	 * Parameters come in this order: show flag, toggle and checked state for the first and second
	 * buttons, then toggle and checked state for the third and fourth.
	 */
	UsageReportsActivity$9(UsageReportsActivity usagereportsactivity, boolean flag, ToggleButton togglebutton,
						   boolean flag1, boolean flag2, ToggleButton togglebutton1, boolean flag3,
						   ToggleButton togglebutton2, boolean flag4, ToggleButton togglebutton3, boolean flag5) {
		activity = usagereportsactivity;
		showFirst = flag;
		firstToggle = togglebutton;
		firstChecked = flag1;
		showSecond = flag2;
		secondToggle = togglebutton1;
		secondChecked = flag3;
		thirdToggle = togglebutton2;
		thirdChecked = flag4;
		// showFourth is fixed to true rather than taken from a parameter, so the fourth toggle,
		// like the third, is updated on every run.
		showFourth = true;
		fourthToggle = togglebutton3;
		fourthChecked = flag5;
	}

	@Override
	public void run() {
		if (showFirst) {
			firstToggle.setChecked(firstChecked);
		}
		if (showSecond) {
			secondToggle.setChecked(secondChecked);
		}
		// The third toggle has no show flag and is always updated, so thirdToggle must not be
		// null.
		thirdToggle.setChecked(thirdChecked);
		if (showFourth) {
			fourthToggle.setChecked(fourthChecked);
		}
	}
}

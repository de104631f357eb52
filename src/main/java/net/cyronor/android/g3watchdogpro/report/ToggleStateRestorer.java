/*
 * Runnable that reapplies saved checked states to four toggle buttons. The first and second
 * buttons are restored only if their restore flag was set at construction, and the third is always
 * restored. The fourth is guarded by alwaysRestore, which the constructor sets to true, so it is
 * restored as well.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.widget.ToggleButton;

final class ToggleStateRestorer implements Runnable {
	final UsageReportsActivity activity;
	final boolean restoreFirst;
	final ToggleButton firstButton;
	final boolean firstChecked;
	final boolean restoreSecond;
	final ToggleButton secondButton;
	final boolean secondChecked;
	final ToggleButton thirdButton;
	final boolean thirdChecked;
	/**
	 * No constructor argument feeds this flag; it is always true.
	 */
	final boolean alwaysRestore;
	final ToggleButton fourthButton;
	final boolean fourthChecked;

	ToggleStateRestorer(UsageReportsActivity activity, boolean firstRestore,
			ToggleButton firstButton, boolean firstChecked,
			boolean secondRestore, ToggleButton secondButton,
			boolean secondChecked, ToggleButton thirdButton,
			boolean thirdChecked, ToggleButton fourthButton,
			boolean fourthChecked) {
		super();
		this.activity = activity;
		this.restoreFirst = firstRestore;
		this.firstButton = firstButton;
		this.firstChecked = firstChecked;
		this.restoreSecond = secondRestore;
		this.secondButton = secondButton;
		this.secondChecked = secondChecked;
		this.thirdButton = thirdButton;
		this.thirdChecked = thirdChecked;
		this.alwaysRestore = true;
		this.fourthButton = fourthButton;
		this.fourthChecked = fourthChecked;
	}

	@Override
	public final void run() {
		// setChecked notifies a button's change listener only when the state actually changes, so
		// restoring an unchanged state triggers nothing.
		if (this.restoreFirst)
			this.firstButton.setChecked(this.firstChecked);
		if (this.restoreSecond)
			this.secondButton.setChecked(this.secondChecked);
		this.thirdButton.setChecked(this.thirdChecked);
		if (this.alwaysRestore)
			this.fourthButton.setChecked(this.fourthChecked);
	}
}

/*
 * Gives each thread its own integer NumberFormat, because NumberFormat instances are not
 * synchronized.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.text.NumberFormat;

/**
 * Per-thread integer number format.
 */
final class IntegerFormatHolder extends ThreadLocal {

	protected final Object initialValue() {
		return NumberFormat.getIntegerInstance();
	}
}

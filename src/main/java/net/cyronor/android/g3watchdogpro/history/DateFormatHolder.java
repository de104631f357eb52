/*
 * Gives each thread its own yyyy-MM-dd SimpleDateFormat with US locale, because SimpleDateFormat
 * instances are not thread-safe.
 */
package net.cyronor.android.g3watchdogpro.history;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class DateFormatHolder extends ThreadLocal<SimpleDateFormat> {
	@Override
	protected final SimpleDateFormat initialValue() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return dateFormat;
	}
}

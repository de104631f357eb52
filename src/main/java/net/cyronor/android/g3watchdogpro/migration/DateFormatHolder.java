package net.cyronor.android.g3watchdogpro.migration;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds a reusable thread-local instance of {@link SimpleDateFormat}, capable
 * of parsing and formatting dates in the <code>yyyy-MM-dd</code> format.
 */
final class DateFormatHolder extends ThreadLocal<SimpleDateFormat> {

	@Override
	protected final SimpleDateFormat initialValue() {
		// SimpleDateFormat is not thread-safe, hence one instance per thread. Locale.US keeps the
		// output independent of the device locale.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return df;
	}

}

package net.cyronor.android.g3watchdogpro.report;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A date format thread local, that will generate <code>"d MMM"</code> formatted
 * strings for US locale.
 */
final class DayMonthFormat extends ThreadLocal {
	/**
	 * Each thread gets its own SimpleDateFormat, since one instance must not be shared across
	 * threads.
	 */
	@Override
	protected final Object initialValue() {
		return new SimpleDateFormat("d MMM", Locale.US);
	}
}

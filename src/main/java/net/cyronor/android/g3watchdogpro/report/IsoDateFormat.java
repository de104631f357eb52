package net.cyronor.android.g3watchdogpro.report;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A date format thread local, that will generate <code>"yyyy-MM-dd"</code>
 * formatted strings for US locale.
 */
final class IsoDateFormat extends ThreadLocal {
	/**
	 * Each thread gets its own SimpleDateFormat, since one instance must not be shared across
	 * threads. Locale.US keeps digits fixed.
	 */
	@Override
	protected final Object initialValue() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}
}

/*
 * Per-thread DateFormat with long date and long time styles in AppUtils.currentLocale, read at
 * first get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class LongDateTimeFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, AppUtils.currentLocale);
	}
}

/*
 * Per-thread DateFormat combining long date and short time styles in AppUtils.currentLocale, read
 * at first get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class LongTimeFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, AppUtils.currentLocale);
	}
}

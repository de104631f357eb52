/*
 * Per-thread DateFormat combining medium date and long time styles in AppUtils.currentLocale, read
 * at each thread's first get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class MediumDateTimeFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, AppUtils.currentLocale);
	}
}

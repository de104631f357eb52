/*
 * Per-thread DateFormat combining medium date and medium time styles in AppUtils.currentLocale,
 * read at each thread's first get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class MediumDateTimeShortFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, AppUtils.currentLocale);
	}
}

/*
 * Per-thread DateFormat with short date and short time styles in AppUtils.currentLocale, read at
 * first get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class ShortDateTimeFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppUtils.currentLocale);
	}
}

/*
 * Per-thread short-style date DateFormat in AppUtils.currentLocale as read at each thread's first
 * get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DateFormat;

final class ShortDateFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return DateFormat.getDateInstance(DateFormat.SHORT, AppUtils.currentLocale);
	}
}

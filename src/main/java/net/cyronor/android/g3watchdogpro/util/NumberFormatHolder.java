/*
 * Per-thread NumberFormat for AppUtils.currentLocale, as read when each thread first calls get.
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.NumberFormat;

final class NumberFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return NumberFormat.getNumberInstance(AppUtils.currentLocale);
	}
}

/*
 * Per-thread DecimalFormat with up to one decimal and a GB suffix; 2.0 gives "2 GB".
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DecimalFormat;

final class GbFormatOneDecimalHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return new DecimalFormat("0.# GB");
	}
}

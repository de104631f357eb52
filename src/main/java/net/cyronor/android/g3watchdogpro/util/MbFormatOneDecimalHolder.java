/*
 * Per-thread DecimalFormat with up to one decimal and an MB suffix; 7.0 gives "7 MB".
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DecimalFormat;

final class MbFormatOneDecimalHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return new DecimalFormat("0.# MB");
	}
}

/*
 * Per-thread DecimalFormat with up to two decimals and an MB suffix; 5.0 gives "5 MB".
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DecimalFormat;

final class MbFormatTwoDecimalsHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return new DecimalFormat("0.## MB");
	}
}

/*
 * Per-thread DecimalFormat with up to two decimals and a GB suffix; 3.0 gives "3 GB".
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DecimalFormat;

final class GbFormatTwoDecimalsHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return new DecimalFormat("0.## GB");
	}
}

/*
 * Per-thread DecimalFormat, up to one decimal, KB suffix; 4.0 gives "4 KB".
 */
package net.cyronor.android.g3watchdogpro.util;

import java.text.DecimalFormat;

final class KbFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		return new DecimalFormat("0.# KB");
	}
}

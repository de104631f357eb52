package net.cyronor.android.g3watchdogpro.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class IsoDateTimeFormatHolder extends ThreadLocal
{
	@Override
	protected final Object initialValue()
	{
		// The fixed US locale keeps ASCII digits and the yyyy-MM-dd'T'HH:mm:ss.SSS layout whatever the device
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	}
}

/*
 * Opens the private "SETTINGS" preferences and accepts them only when a "quota" long is stored
 * there, failing with CANT_READ_PREFS otherwise. A constructed reader then returns the stored
 * quota period start as a Calendar in the time zone given at construction.
 */
package net.cyronor.android.g3watchdogpro.migration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.util.Util2;

/** Reads the quota period start from the legacy "SETTINGS" SharedPreferences. */
public final class QuotaPeriodReader {

	static final Calendar NOW = Util2.truncateToDay(TimeZone.getDefault());
	static final long NOW_MS = QuotaPeriodReader.NOW.getTimeInMillis();
	static final int TODAY = Util2.computeFirstDayOfWeek();

	Context context;
	SharedPreferences prefs;
	private TimeZone timeZone;

	public QuotaPeriodReader(Context ctx, TimeZone timeZone) {
		context = ctx;
		this.timeZone = timeZone;
		prefs = null;
		boolean ok = false;
		try {
			prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
			// A missing "quota" entry comes back as the -1 default, which counts as unreadable
			// preferences.
			ok = (prefs.getLong("quota", -1L) != -1L);
		} catch (Exception e) {
			// Do nothing
		}
		// Any exception while opening or reading the preferences is folded into this same failure.
		if (! ok) {
			throw new ImportException(ImportStatus.CANT_READ_PREFS);
		}
	}

	public final Calendar getQuotaStart() {
		Calendar cal = Calendar.getInstance(timeZone);
		// When the key is absent, the -1 default becomes the instant, so callers get a time just
		// before the epoch rather than null.
		long fromPrefs = prefs.getLong("quotaCurrentStartTime", -1L);
		cal.setTimeInMillis(fromPrefs);
		return cal;
	}
}

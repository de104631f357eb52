/*
 * Orders time-zone description strings by a text key built from SettingsActivity.timeZonePattern:
 * the matched offset hour plus 12, zero-padded, then the second group. Keys for matching strings
 * are kept in a per-instance map, so each string is parsed once.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

final class TimeZoneNameComparator implements Comparator {

	TimeZoneNameComparator(SettingsActivity activity) {
		this.activity = activity;
		cache = new HashMap();
	}

	public final int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		String n1 = normalizeTimeZone(s1);
		String n2 = normalizeTimeZone(s2);
		return n1.compareTo(n2);
	}

	private String normalizeTimeZone(String orig) {
		String s = (String) cache.get(orig);
		if (s != null) {
			return s;
		}
		Matcher m = SettingsActivity.timeZonePattern.matcher(orig);
		// Strings that don't match are logged and compared as they are, without caching, so they
		// are matched again on every comparison.
		if (!m.matches()) {
			if (Log.isLoggable("3gwp.SettingsActivity", Log.WARN)) {
				Log.w("3gwp.SettingsActivity", String.format("Can't normalize TimeZone description '%s'", new Object[] { orig }));
			}
			return orig;
		}
		String hs = m.group(1);
		if (hs.charAt(0) == '+') {
			hs = hs.substring(1);
		}
		int h = Integer.parseInt(hs);
		// Adding 12 turns offsets from -12 upward into non-negative two-digit numbers that sort
		// correctly as text, e.g. -05 gives "07" and +03 gives "15".
		s = String.format("%02d: %s", new Object[] { Integer.valueOf(h + 12), m.group(2) });
		cache.put(orig, s);
		return s;
	}

	private Map cache;

	final SettingsActivity activity;
}

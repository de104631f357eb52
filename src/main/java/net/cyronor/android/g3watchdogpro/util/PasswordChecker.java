package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;

/**
 * Remembers when the settings password was last checked; a checkedTime of 0 means it has to be
 * asked again. SettingsActivity resets it whenever the password changes.
 */
public final class PasswordChecker {

	private static PasswordChecker instance = null;

	/** Time in ms of the last successful password check, 0 if none. */
	public long checkedTime = 0L;

	public static synchronized PasswordChecker getInstance(Context context) {
		if (instance == null) {
			instance = new PasswordChecker();
		}
		return instance;
	}

	private PasswordChecker() { }
}

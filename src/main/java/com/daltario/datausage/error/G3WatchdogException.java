/*
 * Unchecked exception whose constructors format the message with String.format and write it to the
 * Android error log under the given tag before passing it to RuntimeException. A null tag, the
 * NO_LOG value, skips the logging.
 */
package com.daltario.datausage.error;

import android.util.Log;

/**
 * Actually a {@link RuntimeException} that is more expressive and logs when
 * instantiated
 *
 */
public class G3WatchdogException extends RuntimeException {
	private static final long serialVersionUID = -6430637222214949486L;
	public static final String NO_LOG = null;	// TAG value to be passed to disable logging

	public G3WatchdogException() {
	}

	public G3WatchdogException(Throwable cause, String tag, String fmt, Object... args) {
		super(formatAndLogWithCause(cause, tag, fmt, args), cause);
	}

	private static String formatAndLogWithCause(Throwable cause, String tag, String fmt, Object[] args) {
		// The cause's message is appended after a colon: fmt "read %s" with arg "x" and a cause
		// message "denied" gives "read x: denied".
		String message = String.format(fmt, args) + ": " + cause.getMessage();
		if(tag != NO_LOG)
			Log.e(tag, message);
		return message;
	}

	public G3WatchdogException(String tag, String fmt, Object... args) {
		super(formatAndLog(tag, fmt, args));
	}

	private static String formatAndLog(String tag, String fmt, Object[] args) {
		String message = String.format(fmt, args);
		if(tag != NO_LOG)
			Log.e(tag, message);
		return message;
	}

}

/*
 * Unchecked exception that builds its message with String.format. When the tag is non-null, it
 * writes the message to the Android error log inside the constructor, so the message is logged
 * even if the exception is later caught.
 */
package net.cyronor.android.g3watchdogpro.error;

import android.util.Log;

/**
 * Runtime exception whose message is logged to LogCat when a tag is given.
 */
public class LoggedException extends RuntimeException {
    /**
     * Passing this as the tag skips logging; logMessage compares by reference, so only null
     * counts.
     */
    public static final String NO_TAG = null;

    public LoggedException() {
        super();
    }

    public LoggedException(Throwable cause, String tag, String format, Object... args) {
        super(logMessage(tag, format(cause, format, args)), cause);
    }

    public LoggedException(String tag, String format, Object... args) {
        super(logMessage(tag, String.format(format, args)));
    }

    /**
     * For example, format "Read %s" with argument "x" and cause IOException("gone") gives "Read x:
     * IOException: gone". The cause must be non-null, or getClass throws NullPointerException.
     */
    protected static String format(Throwable cause, String format, Object... args) {
        String msg = String.format(format, args);
        String causeStr = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        return msg + ": " + causeStr;
    }

    protected static String logMessage(String tag, String msg) {
        if (tag != NO_TAG) {
            Log.e(tag, msg);
        }
        return msg;
    }
}

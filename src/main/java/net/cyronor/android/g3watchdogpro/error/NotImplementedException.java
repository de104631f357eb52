/*
 * Logged exception with a fixed message, logged under the given tag unless the tag is null.
 */
package net.cyronor.android.g3watchdogpro.error;

public final class NotImplementedException extends LoggedException {
    public NotImplementedException(String tag) {
        super(tag, "Method should be implemented by derived classes");
    }
}

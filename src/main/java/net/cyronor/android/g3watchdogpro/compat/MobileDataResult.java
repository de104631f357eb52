/*
 * Holds a mobile data operation's status with an optional message, such as an error text.
 */
package net.cyronor.android.g3watchdogpro.compat;

public final class MobileDataResult {

	public MobileDataStatus status;
	public String message;

	public MobileDataResult(final MobileDataStatus status, final String message) {
		this.status = status;
		this.message = message;
	}

	public MobileDataResult(final MobileDataStatus status) {
		// The message is left null.
		this(status, null);
	}

}

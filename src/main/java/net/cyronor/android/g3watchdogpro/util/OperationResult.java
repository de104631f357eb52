package net.cyronor.android.g3watchdogpro.util;

/**
 * Outcome of a data operation (backup, restore, IMSI move, repair): a success flag and a message
 * for the user.
 */
public class OperationResult {
	public static final OperationResult SUCCESS = new OperationResult(true, null);

	public boolean success;
	public String message;
	/** Set when an import brought data over. */
	public boolean migrated;

	public OperationResult() {
		this(true, null);
	}

	public OperationResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}

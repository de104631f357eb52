/*
 * Unchecked exception carrying the ImportStatus that explains why an import cannot go ahead,
 * available through getStatus().
 */
package net.cyronor.android.g3watchdogpro.migration;

public final class ImportException extends RuntimeException {

	private ImportStatus status;

	/**
	 * Sole ctor.
	 */
	public ImportException(ImportStatus status) {
		this.status = status;
	}

	public ImportStatus getStatus() {
		return status;
	}

}

/*
 * Public, mutable pair of an ImportStatus and the Context it applies to.
 */
package net.cyronor.android.g3watchdogpro.migration;

import android.content.Context;

public final class ImportResult {
	public ImportStatus status;
	public Context context;

	public ImportResult(ImportStatus status, Context context) {
		this.status = status;
		this.context = context;
	}

}

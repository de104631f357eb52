/*
 * Callback that shows an OperationResult to the user within a Context.
 */
package net.cyronor.android.g3watchdogpro.db;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.util.OperationResult;

public interface Notifier {

	public void showMessage(Context context, OperationResult message);

}

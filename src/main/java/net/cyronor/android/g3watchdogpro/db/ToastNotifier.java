/*
 * Notifier that passes only the message text of an OperationResult to AppUtils.showAlert.
 */
package net.cyronor.android.g3watchdogpro.db;

import android.content.Context;

import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

public final class ToastNotifier implements Notifier {

	@Override
	public final void showMessage(Context context, OperationResult result) {
		AppUtils.showAlert(context, result.message);
	}
	
}

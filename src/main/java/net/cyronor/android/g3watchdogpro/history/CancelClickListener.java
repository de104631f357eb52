/*
 * Handles the Cancel button of the CSV export dialog built by BaseHistory.refresh: it writes
 * nothing and only shows a short "cancelled" toast.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.DialogInterface;
import android.widget.Toast;

import net.cyronor.android.g3watchdogpro.R;

final class CancelClickListener
implements DialogInterface.OnClickListener
{
	final BaseHistory history;
	
	CancelClickListener(BaseHistory history)
	{
		this.history = history;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Toast.makeText(history.context, R.string.cancelled, Toast.LENGTH_SHORT).show();
	}
}

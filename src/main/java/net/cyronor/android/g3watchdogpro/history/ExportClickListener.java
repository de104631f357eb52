/*
 * Handles the Export button of the CSV export dialog, keeping the target file that refresh built
 * from the SIM, period and UTC date.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

final class ExportClickListener
implements DialogInterface.OnClickListener
{
	final BaseHistory history;
	final File file;

	ExportClickListener(BaseHistory history, File file)
	{
		this.history = history;
		this.file = file;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The toast shows whatever writeCsvFile returns, either the export status or the write
		// error.
		final String result = history.writeCsvFile(this.file);
		Toast.makeText(history.context, result, Toast.LENGTH_SHORT).show();
	}
}

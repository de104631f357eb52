/*
 * Shows an indeterminate ProgressBar in a dialog with the hourGlass style; the private constructor
 * leaves the static show as the only way to get one, and it returns the dialog already shown.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Dialog showing an indeterminate progress bar with the hourGlass style.
 */
final class HourglassDialog extends Dialog
{

	private HourglassDialog(Context context)
	{
		super(context, R.style.hourGlass);
	}


	public static HourglassDialog show(Context context)
	{
		HourglassDialog dialog = new HourglassDialog(context);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		// Both dimensions wrap the progress bar's own size.
		dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}

}

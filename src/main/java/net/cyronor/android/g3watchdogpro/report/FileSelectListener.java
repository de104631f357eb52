/*
 * Dialog list handler that maps the clicked index into the file array given at construction and
 * passes that file to the activity's selectReportFile.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.io.File;

final class FileSelectListener implements OnClickListener {
	final UsageReportsActivity activity;
	final File[] files;

	FileSelectListener(UsageReportsActivity activity, File[] files) {
		super();
		this.activity = activity;
		this.files = files;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		// which is used directly as an array index, so it must lie within files.
		File file = files[which];
		activity.selectReportFile(file);
	}
}

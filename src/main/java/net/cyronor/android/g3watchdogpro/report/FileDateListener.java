/*
 * Dialog click handler that imports a report into the reports activity, using the file and
 * calendar fixed at construction. The button index is ignored, so every button triggers the same
 * import.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.io.File;
import java.util.Calendar;

final class FileDateListener implements OnClickListener {
	final UsageReportsActivity activity;
	final File file;
	final Calendar calendar;

	FileDateListener(UsageReportsActivity activity, File file,
			Calendar calendar) {
		super();
		this.activity = activity;
		this.file = file;
		this.calendar = calendar;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.importReport(file, calendar);
	}
}

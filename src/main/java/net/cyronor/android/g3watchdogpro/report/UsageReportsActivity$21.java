/*
 * Confirmation handler that records a "Store Usages" analytics event, then stores usages into the
 * file for the period given by the Calendar, both captured when the listener is built.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.util.Analytics;

final class UsageReportsActivity$21 implements DialogInterface.OnClickListener {
	final UsageReportsActivity activity;

	UsageReportsActivity$21(UsageReportsActivity usagereportsactivity, File file1, Calendar calendar1) {
		activity = usagereportsactivity;
		file = file1;
		calendar = calendar1;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		Analytics.trackEvent((Context) activity, "Store Usages");
		UsageReportsActivity.storeUsages(activity, file, calendar);
	}

	final File file;
	final Calendar calendar;
}

/*
 * Handles report alarms for one IMSI at a time. When a matching alarm arrives, it builds a
 * plain-text report covering mobile usage against quota with an optional prediction, roaming
 * usage, and Wi-Fi usage. It sends the report by SMS to that IMSI's configured number, then asks
 * the reporter to schedule the next alarm. All state comes from the shared SmsReporter: its token,
 * IMSI list, context, settings, usage tracker and predictor.
 */
package net.cyronor.android.g3watchdogpro.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.usage.UsageCounters;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Receives the SMS report alarms, sends the usage report by SMS and
 * reschedules the alarm.
 */
final class SmsReportReceiver extends BroadcastReceiver {
	/**
	 * Source of the report token, IMSI list, context, settings, tracker and predictor used on each
	 * receive.
	 */
	final SmsReporter reporter;

	/** Default ctor. */
	SmsReportReceiver(SmsReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * Fetches data from usage tracker and predictor, then sends the SMS.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// This is a prefix match, so any action that begins with this string is accepted.
		if (!action.startsWith("net.cyronor.android.g3watchdogpro.ACTION_TIME_TO_SEND_REPORT_SMS")) return;

		// Alarms whose token differs from the reporter's current token are dropped, so they send
		// nothing.
		if (!reporter.reportToken.equals(intent.getStringExtra("reportToken"))) return;

		if (!SmsHelper.isSmsAppInstalled(context)) {
			// No SMS application found
			return;
		}

		// A missing extra yields 0, and the assert only checks this when assertions are enabled.
		long imsi = intent.getLongExtra("imsi", 0);
		assert imsi != 0;

		StringBuilder content = new StringBuilder();
		// Title. With only one IMSI, the IMSI is not mentioned
		content.append(reporter.imsis.size() > 1
				? reporter.context.getString(R.string.smsReportTitle, imsi)
				: reporter.context.getString(R.string.smsReportTitleShort)).append(":\n\n");

		// These lowercased labels are reused by the mobile, roaming and Wi-Fi lines.
		String lcUsedStr = reporter.context.getString(R.string.used).toLowerCase();
		String lcPredStr = reporter.context.getString(R.string.predicted).toLowerCase();
		// Cumulate received + sent bytes
		Usage mobileUsage = reporter.usageTracker.getMobileUsageAt(imsi);
		// The plan total is received plus sent bytes, so 600 MB received and 150 MB sent gives 750
		// MB.
		long mobileTotalBytes = mobileUsage.rxPlan + mobileUsage.txPlan;
		long mobileQuota = reporter.settings.getQuotaAt(imsi);
		// The percentage is computed in double; for example, 750,000,000 of 1,000,000,000 bytes
		// prints 75.0%.
		content.append(String.format("* %s: %s / %s %s (%.1f%%)",
				reporter.context.getString(R.string.mobileUsage),
				AppUtils.humanizeSizeDecimal(mobileTotalBytes),
				AppUtils.humanizeSizeDecimal(mobileQuota),
				lcUsedStr,
				mobileTotalBytes * 100d / mobileQuota));

		// Get period bounds.
		final Calendar[] cpb = NetMonitorService.getPeriodCalendars(imsi, reporter.settings);
		// Index 0 holds the period start and index 1 holds the period end; both feed the predictor
		// and the end date shown.
		Calendar startCal = cpb[0], endCal = cpb[1];
		long lastUpdateTime = reporter.usageTracker.getLastUpdateTimeFor(imsi);
		long mobileDayBytes = mobileUsage.rxDay + mobileUsage.txDay;
		// The prediction uses the plan total, today's bytes, the period bounds, the last update
		// time and the plan time zone.
		final long predictedLocal = reporter.usagePredictor.computePeriodBoundary(NetworkType.LOCAL, mobileTotalBytes, mobileDayBytes,
				startCal, endCal, lastUpdateTime, reporter.settings.getPlanTimeZone());
		// A negative prediction means none is available, so the predicted part is left out.
		if (predictedLocal >= 0) {
			content.append(String.format(", %s %s", AppUtils.humanizeSizeDecimal(predictedLocal), lcPredStr));
		}

		content.append(" --> ").append(AppUtils.formatLongDate(endCal)).append('\n');

		// Roaming usage
		final long roamingTotalBytes = mobileUsage.rxRoamingPlan + mobileUsage.txRoamingPlan;
		long roamingQuota = reporter.settings.getRoamingQuotaAt(imsi);
		content.append("* ").append(reporter.context.getString(R.string.roamingUsage)).append(": ");
		// A roaming quota of 0 means no roaming quota is set, so only the used amount is printed.
		if (roamingQuota != 0) {
			content.append(String.format("%s / %s %s (%.1f%%)",
					AppUtils.humanizeSizeDecimal(roamingTotalBytes),
					AppUtils.humanizeSizeDecimal(roamingQuota),
					lcUsedStr,
					roamingTotalBytes * 100d / roamingQuota));
			final long roamingDayBytes = mobileUsage.rxRoamingDay + mobileUsage.txRoamingDay;
			// This works like the mobile prediction but uses the roaming counters and roaming time
			// zone.
			final long predictedRoaming = reporter.usagePredictor.computePeriodBoundary(NetworkType.ROAMING, roamingTotalBytes,
					roamingDayBytes, startCal, endCal, lastUpdateTime, reporter.settings.getRoamingTimeZone());
			if (predictedRoaming >= 0) {
				content.append(String.format(", %s %s", AppUtils.humanizeSizeDecimal(predictedRoaming), lcPredStr));
			}
			content.append(" --> ").append(AppUtils.formatLongDate(endCal));
		}
		else {
			// No roaming quota, only mention roaming data used.
			content.append(String.format("%s %s", AppUtils.humanizeSizeDecimal(roamingTotalBytes), lcUsedStr));
		}
		// Both roaming branches end their line here.
		content.append('\n');

		// Wifi usage
		UsageCounters wifiUsage = reporter.usageTracker.getWifiUsageAt(imsi);
		long wifiBytes = wifiUsage.rx + wifiUsage.tx;
		content.append(String.format("* %s: %s %s\n",
				reporter.context.getString(R.string.wifiUsage),
				AppUtils.humanizeSizeDecimal(wifiBytes),
				lcUsedStr));

		// The report goes to the destination number configured for this IMSI.
		SmsHelper.sendSms(reporter.context,
				reporter.settings.getSmsReportsDestPhoneNumberAt(imsi), content.toString());

		if (Log.isLoggable("3gwp.SmsReporter", Log.INFO))
			Log.i("3gwp.SmsReporter", String.format("Sent SMS usage report for IMSI %d", imsi));

		// Reschedule for tomorrow
		reporter.scheduleAlarm(imsi);
	}
}

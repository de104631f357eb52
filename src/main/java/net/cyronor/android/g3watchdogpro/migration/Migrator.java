package net.cyronor.android.g3watchdogpro.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

/**
 * Imports the settings and the counters of 'g3watchdog free' into 'g3watchdog Pro'.
 * <p>
 * The settings are read from the 'SETTINGS' preferences of the free edition and stored under the
 * same names for the current SIM card; the plan and day counters are read from its
 * 'QUOTA_COUNTERS' and 'DAY_COUNTERS' preferences (one <code>rx,tx</code> record per period start
 * date) and stored as today's usage.
 */
public final class Migrator {

	/** Package of 'g3watchdog free'. */
	static final String FREE_PACKAGE = "net.cyronor.android.g3watchdog";

	private static final DateFormatHolder dateFormat = new DateFormatHolder();

	private final Context context;
	private final Context freeContext;
	private final LegacyPreferences prefs;
	private final TimeZone zone;

	/**
	 * Opens the data of 'g3watchdog free'.
	 * 
	 * @throws ImportException
	 *             NO_3GWFREE when it is not installed, CANT_READ_PREFS when its settings can't be
	 *             read.
	 */
	public Migrator(Context ctx, TimeZone zone) {
		this.context = ctx;
		this.zone = zone;
		try {
			freeContext = ctx.createPackageContext(FREE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new ImportException(ImportStatus.NO_3GWFREE);
		}
		prefs = new LegacyPreferences(freeContext, zone);
	}

	/**
	 * Runs the import.
	 * 
	 * @return an <code>OperationResult</code>, <code>migrated</code> set when data was imported.
	 */
	public final Object run() {
		OperationResult result;
		try {
			SettingsManager settings = SettingsManager.getInstance(context);
			long imsi = SimCardHelper2.getImsi(context);
			importSettings(SettingsDao.getInstance(context), imsi);
			int records = importUsage(settings, imsi);
			result = new OperationResult(true, String.format(
					"Settings and %d usage records imported from Data Watchdog (free edition).", records));
			result.migrated = true;
		} catch (Exception e) {
			result = new OperationResult(false, String.format("Import failed: %s", e));
		}
		return result;
	}

	private void importSettings(SettingsDao store, long imsi) {
		store.put(imsi, "quota", prefs.getQuota());
		store.put(imsi, "quotaPeriodType", prefs.getQuotaPeriodType());
		store.put(imsi, "quotaPeriodValue", prefs.getQuotaPeriodValue());
		store.put(imsi, "quotaPeriodMonthStartDay", prefs.getQuotaPeriodMonthStartDay());
		store.put(imsi, "quotaCurrentStartTime", prefs.getQuotaStartCalendar().getTimeInMillis());
		store.put(imsi, "warnLevel", prefs.getWarnLevel());
		store.put(imsi, "pollIntervalId", prefs.getPollIntervalId());
		store.put(imsi, "notifIconVisibility", prefs.getNotifIconVisibility());
		store.put(imsi, "notifShouldVibrate", prefs.shouldVibrate());
		store.put(imsi, "autoDisableMobileNetwork", prefs.isAutoDisableMobileNetwork());
		store.put(imsi, "autoDisableTechnology", prefs.getAutoDisableTechnology());
		store.put(imsi, "autoDisableQuotaThresholdPct", prefs.getAutoDisableQuotaThresholdPct());
		store.put(imsi, "autoReenableMobileNetwork", prefs.isAutoReenableMobileNetwork());
		store.put(imsi, "apndroidKeepMmsEnabled", prefs.keepMmsEnabled());
		store.put(-2L, "language", prefs.getLanguage());
		store.put(-2L, "firstDayOfWeek", prefs.getFirstDayOfWeek());
		store.put(-2L, "useOldCountingInterface", prefs.isUseOldCountingInterface());
		store.put(-2L, "foregroundService", prefs.isForegroundService());
	}

	/**
	 * Stores the counters of the current plan period and of today as today's usage.
	 * 
	 * @return the number of usage rows stored
	 */
	private int importUsage(SettingsManager settings, long imsi) {
		List<UsageRecord> records = new ArrayList<UsageRecord>();
		readRecords(PeriodType.PLAN, "QUOTA_COUNTERS", records);
		readRecords(PeriodType.DAY, "DAY_COUNTERS", records);
		Collections.sort(records);

		dateFormat.get().setTimeZone(zone);
		String planStart = dateFormat.get().format(prefs.getQuotaStartCalendar().getTime());
		String today = dateFormat.get().format(Calendar.getInstance(zone).getTime());
		UsageRecord plan = null;
		UsageRecord day = null;
		for (UsageRecord record : records) {
			// Sorted by date: the last plan record from the plan start on is the current one
			if (record.periodType == PeriodType.PLAN && record.key.compareTo(planStart) >= 0) {
				plan = record;
			} else if (record.periodType == PeriodType.DAY && record.key.equals(today)) {
				day = record;
			}
		}

		if (plan != null || day != null) {
			RawUsageDaoImpl rawStore = RawUsageDaoImpl.getInstance(context, settings);
			RawUsage raw = rawStore.getRawUsageAt(imsi, Calendar.getInstance(settings.getPlanTimeZoneAt(imsi)));
			if (raw == null) {
				raw = new RawUsage(imsi);
			}
			BilledUsage billed = BilledUsageDaoDb.getInstance(context, settings)
					.billUsage(raw, settings.getPlanTimeZoneAt(imsi));
			if (plan != null) {
				raw.rxPlan = billed.rxPlan = plan.rangeStart;
				raw.txPlan = billed.txPlan = plan.rangeEnd;
			}
			if (day != null) {
				raw.rxDay = billed.rxDay = day.rangeStart;
				raw.txDay = billed.txDay = day.rangeEnd;
			}
			rawStore.save(raw);
			BilledUsageDaoDb.getInstance(context, settings).save(billed);
		}
		return plan != null || day != null ? 1 : 0;
	}

	private void readRecords(PeriodType type, String storeId, List<UsageRecord> records) {
		SharedPreferences store = freeContext.getSharedPreferences(storeId, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			records.add(new UsageRecord(type, entry.getKey(), String.valueOf(entry.getValue())));
		}
	}
}

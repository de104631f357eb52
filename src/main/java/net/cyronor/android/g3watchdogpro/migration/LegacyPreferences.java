package net.cyronor.android.g3watchdogpro.migration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Read access to the 'SETTINGS' preferences of the given context, used to
 * import the settings of 'g3watchdog free'.
 */
public final class LegacyPreferences {

	/**
	 * Evaluated once at class load, using the default zone of that moment.
	 */
	static final Calendar defaultCalendar = AppUtils.getStartOfDay(TimeZone.getDefault());
	static final long startMillis = defaultCalendar.getTimeInMillis();

	/** Default first day of week. */
	static final int firstDayOfWeek = AppUtils.getDefaultFirstDayOfWeek();

	/** 'g3watchdog free' preferences instance. */
	private SharedPreferences prefs;
	private TimeZone timeZone;
	private Context context;

	/**
	 * Sole ctor. Opens the 'SETTINGS' preferences of the given context.
	 * 
	 * @param ctx
	 *            the context whose preferences are read.
	 * @param timeZone
	 *            the time zone used for calendars returned by this class
	 * @throws ImportException
	 *             if the preferences can't be read or contain no quota.
	 **/
	public LegacyPreferences(Context ctx, TimeZone timeZone) {
		this.context = ctx;
		this.timeZone = timeZone;

		this.prefs = null;
		boolean ok = false;
		try {
			// Any exception here is swallowed and reported as CANT_READ_PREFS.
			prefs = ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
			// -1 marks an absent quota. Preferences without a quota are treated as unreadable.
			if (prefs.getLong("quota", -1) != -1L) ok = true;
		} catch (Exception ignored) {
		}

		if (!ok)
		// The preferences can't be used, signal an error.
			throw new ImportException(ImportStatus.CANT_READ_PREFS);
	}

	/**
	 * Returns value for preference "quota", in bytes.
	 */
	public final long getQuota() {
		return prefs.getLong("quota", 1073741824L);
	}

	/**
	 * Gets the period type value.
	 */
	public final int getQuotaPeriodType() {
		return prefs.getInt("quotaPeriodType", 2);
	}

	/**
	 * Gets the period value.
	 */
	public final int getQuotaPeriodValue() {
		return prefs.getInt("quotaPeriodValue", 1);
	}

	/**
	 * Returns the configured start day of the month.
	 * <p>
	 * If the preference is not set, it is taken from the quota start date and stored.
	 * 
	 * @return value for preference "quotaPeriodMonthStartDay".
	 */
	public final int getQuotaPeriodMonthStartDay() {
		// -1 means the preference is not set.
		int day = prefs.getInt("quotaPeriodMonthStartDay", -1);
		if (day == -1) {
			// Preference is not set: use the day of the quota start date.
			day = getQuotaStartCalendar().get(Calendar.DAY_OF_MONTH);
			// Reading this value writes the derived day back into the legacy preferences.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("quotaPeriodMonthStartDay", day);
			edit.commit();
		}
		return day;
	}

	/**
	 * @return the begin date of the quota period.
	 */
	public final Calendar getQuotaStartCalendar() {
		Calendar cal = Calendar.getInstance(timeZone);
		// A missing start time gives -1 ms, one millisecond before the epoch, shown in the zone
		// passed to the constructor.
		cal.setTimeInMillis(prefs.getLong("quotaCurrentStartTime", -1));
		return cal;
	}

	/**
	 * @return value for preference "warnLevel".
	 */
	public final int getWarnLevel() {
		return prefs.getInt("warnLevel", 75);
	}

	/**
	 * Returns the id of the selected poll interval.
	 */
	public final int getPollIntervalId() {
		return prefs.getInt("pollIntervalId", 1);
	}

	/**
	 * @return value for preference "notifIconVisibility".
	 */
	public final int getNotifIconVisibility() {
		return prefs.getInt("notifIconVisibility", 1);
	}

	/**
	 * @return value for preference "notifShouldVibrate".
	 */
	public final boolean shouldVibrate() {
		return prefs.getBoolean("notifShouldVibrate", true);
	}

	/**
	 * @return value for preference 'autoDisableMobileNetwork'.
	 */
	public final boolean isAutoDisableMobileNetwork() {
		return prefs.getBoolean("autoDisableMobileNetwork", false);
	}

	/**
	 * @return pref.
	 */
	public final int getAutoDisableTechnology() {
		return prefs.getInt("autoDisableTechnology", 0);
	}

	/**
	 * @return pref.
	 */
	public final int getAutoDisableQuotaThresholdPct() {
		return prefs.getInt("autoDisableQuotaThresholdPct", 99);
	}

	/**
	 * Returns preference specifying whether or not to automatically re-enable mobile
	 * data.
	 */
	public final boolean isAutoReenableMobileNetwork() {
		return prefs.getBoolean("autoReenableMobileNetwork", true);
	}

	/**
	 * Returns preference indicating if user has opted to keep MMS enabled.
	 */
	public final boolean keepMmsEnabled() {
		return prefs.getBoolean("apndroidKeepMmsEnabled", false);
	}

	/**
	 * Returns the language preference, or the current locale tag if the preference is not set.
	 */
	public final String getLanguage() {
		// The fallback locale tag is computed on every call, even when the preference is set.
		return prefs.getString("language", AppUtils.getCurrentLocaleCode(context));
	}

	/**
	 * Returns the first day of the week, or the configured default if the preference is not set.
	 */
	public final int getFirstDayOfWeek() {
		// The fallback is the configured first day of the week read at class load.
		return prefs.getInt("firstDayOfWeek", firstDayOfWeek);
	}

	/**
	 * Returns the preference indicating to use the old counting interface.
	 */
	public final boolean isUseOldCountingInterface() {
		return prefs.getBoolean("useOldCountingInterface", SettingsManager.useOldCountingInterfaceDefault);
	}

	/**
	 * Returns preference specifying if g3watchdog should run as a foreground service.
	 */
	public final boolean isForegroundService() {
		return prefs.getBoolean("foregroundService", false);
	}

}

/*
 * Lets the user review and edit the application's settings on one long scrolling screen, then
 * checks and stores the changes. onCreate, initYourPlanFields and initAdvancedOptions read each
 * stored value from SettingsManager into views and into fields, and the listeners they wire keep
 * those fields and the dependent rows in step while the user edits. Choosing OK in
 * onOptionsItemSelected reads every widget back and compares it with the stored value. Unless the
 * app was just installed, an unchanged form simply closes; otherwise range errors are listed in a
 * dialog, or everything is written in one storage transaction and a settings-changed broadcast
 * carries flags for what changed. When stored history must be recounted, the user is asked first
 * and DbHistoryFixer runs before the screen finishes, while DateTimePickerFragment returns picked
 * dates through DateSetListener.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbBackupManager;
import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.billing.ExclTimePeriodRule;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdogpro.net.UsageSource;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkRootDisabler;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.AutoDisableTechnology;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NotifIconVisibility;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NotifUsageDisplayMode;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.PredictionMethod;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.util.OperationResult;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.QuotaPeriodType;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.WidgetIconStyle;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2.SimCardInfo;
import net.cyronor.android.g3watchdogpro.sms.SmsHelper;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppExclusions;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.Analytics;
import net.cyronor.android.g3watchdogpro.util.AutoRefresher;
import net.cyronor.android.g3watchdogpro.util.PasswordChecker;
import net.cyronor.android.g3watchdogpro.util.RangeSeekBar2;
import net.cyronor.android.g3watchdogpro.util.TabBuilder;
import net.cyronor.android.g3watchdogpro.util.ThemeManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** Activity for editing application settings */
public class SettingsActivity extends SherlockFragmentActivity {

	/** The min quota value (0.1 MB) */
	private static final String MIN_QUOTA = Util2.formatFileSize(100*1024L);
	/** The max quota value (1000 GB) */
	private static final String MAX_QUOTA = Util2.formatFileSize(1000*1024*1024*1024L);
	/** The min quota carryover value (0 MB) */
	private static final String MIN_CARRYOVER = Util2.formatFileSize(0L);
	/** The max quota carryover value (1000 GB) */
	private static final String MAX_CARRYOVER = MAX_QUOTA;
	/** The min roaming quota value (0.1 MB) */
	private static final String MIN_ROAMING_QUOTA = Util2.formatFileSize(100*1024L);
	/** The max roaming quota value (1000 GB) */
	private static final String MAX_ROAMING_QUOTA = MAX_QUOTA;
	/** The min roaming quota carryover value */
	private static final String MIN_ROAMING_CARRYOVER = MIN_CARRYOVER;
	/** The max roaming quota carryover value */
	private static final String MAX_ROAMING_CARRYOVER = MAX_ROAMING_QUOTA;

	/** Refresh intervals supported by auto-refresh feature. */
	private static final long[] REFRESH_INTERVALS_MS = new long[]{
		30*1000L,
		60*1000L,
		5*60*1000L,
		15*60*1000L,  
		30*60*1000L,
		60*60*1000L,
	};

	/**
	 * Each thread gets its own NumberFormat because NumberFormat instances are not thread-safe;
	 * initialValue builds one for the default locale the first time get() is called on a thread.
	 */
	public static ThreadLocal<NumberFormat> NUMBER_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override protected final NumberFormat initialValue() { return NumberFormat.getNumberInstance(); }
	};
	/**
	 * Most integer fields are parsed through this formatter. Its parse reads a leading number and
	 * ignores what follows, so "12abc" gives 12, while text with no leading number throws
	 * ParseException; in a locale with grouping, "1,000" parses as 1000.
	 */
	public static ThreadLocal<NumberFormat> INTEGER_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override protected final NumberFormat initialValue() { return NumberFormat.getIntegerInstance(); }
	};

	/** Parses time zone labels such as "GMT+02: Europe/Paris". */
	private static Pattern GMT_OFFSET_PATTERN = Pattern.compile("GMT([+-]\\d+):\\s+(.+)");
	
	/**
	 * Orders time zone labels by GMT offset rather than alphabetically. The same comparator must
	 * be used for the sort and for the binary searches in initYourPlanFields, since a binary
	 * search only finds labels in an array sorted by its own comparator.
	 */
	private Comparator<String> timeZoneComparator = new Comparator<String>() {
		// Normalized description cache.
		private Map<String, String> normalizedCache = new HashMap<String, String>();
		
		// Compares the normalized forms, so labels with the same offset fall back to the
		// alphabetical order of their zone ids.
		@Override
		public final int compare(String descr1, String descr2) {
			return normalize(descr1).compareTo(normalize(descr2));
		}

		// Builds a sortable key for a label and memoizes it in normalizedCache, which lives as
		// long as this activity's comparator.
		private String normalize(String descr) {
			String normalizedDescr = normalizedCache.get(descr);
			if (normalizedDescr == null) {
				// Get hours offset from GMT time.
				Matcher matcher = GMT_OFFSET_PATTERN.matcher(descr);
				// A label that does not fit the pattern is compared as it stands and is not
				// cached, so it is matched again on every comparison that involves it.
				if (!matcher.matches()) {
					if (Log.isLoggable("3gwp.SettingsActivity", Log.WARN)) {
						Log.w("3gwp.SettingsActivity", String.format("Can't normalize TimeZone description '%s'", descr));
					} 
					return descr;
				}
				String hoursPlusSign = matcher.group(1);
				// Drops a leading plus sign before parsing; a minus sign is kept and
				// Integer.parseInt reads it, so "+02" gives 2 and "-05" gives -5.
				int hoursOffset = Integer.parseInt(hoursPlusSign.charAt(0) == '+' ? hoursPlusSign.substring(1) : hoursPlusSign);

				// Adding 12 makes the offsets non-negative and %02d pads them to two digits, so a
				// plain string comparison sorts by offset: "GMT-05: America/New_York" becomes "07:
				// America/New_York" and "GMT+02: Europe/Paris" becomes "14: Europe/Paris", which
				// sorts after it.
				normalizedDescr = String.format("%02d: %s", hoursOffset + 12, matcher.group(2));
				normalizedCache.put(descr, normalizedDescr);
			}
			return normalizedDescr;
		}
	};
	
	// Package local to allow faster access from inner classes.
	SettingsManager settingsStore;
	/**
	 * Billing rules built in onCreate from the current settings. They supply the remaining local
	 * and roaming quota shown as carryover hints, and they are handed to DbHistoryFixer when
	 * history is recounted.
	 */
	BillingRules usageTracker;
	/**
	 * Started in onStart and stopped in onStop, but only while autoRefreshing is set.
	 */
	private AutoRefresher refresher;
	
	/**
	 * The views from quotaEdit down to countWifiAsMobileBox are bound in onCreate,
	 * initYourPlanFields and initAdvancedOptions. onOptionsItemSelected reads them back when OK is
	 * chosen.
	 */
	private EditText quotaEdit;
	private EditText periodValueEdit;
	private Spinner periodSpinner;
	private Spinner timeZoneSpinner;
	private EditText quotaCarryoverEdit;
	private EditText prepaidQuotaEdit;
	private EditText prepaidNbDaysEdit;
	EditText roamingQuotaEdit;
	EditText roamingQuotaCarryoverEdit;
	/**
	 * True while the roaming prepaid amount is positive. The prepaid text watcher compares against
	 * it, so the start date is reset only when the amount goes from zero to a positive value.
	 */
	boolean roamingPrepaidEnabled;
	EditText roamingPrepaidQuotaEdit;
	EditText roamingPrepaidNbDaysEdit;
	EditText roamingPeriodValueEdit;
	Spinner roamingPeriodSpinner;
	CheckBox roamingQuotaUnlimitedBox;
	CheckBox countRoamingAsLocalBox;
	private CheckBox hideRoamingSectionBox;
	private EditText warnLevelEdit;
	private EditText roamingWarnLevelEdit;
	private Spinner alertUsageModeSpinner;
	private Spinner notifIconVisibilitySpinner;
	private CheckBox notifHideOnSecureLockBox;
	private CheckBox vibrateBox;
	CheckBox sendAlertSmsBox;
	private EditText alertSmsRecipientEdit;
	EditText packageSizeEdit;
	private CheckBox enforceMinimumUsageBox;
	private CheckBox ruleIgnore2gBox;
	private CheckBox ruleIgnore4gBox;
	private CheckBox ruleIgnoreUploadsBox;
	private CheckBox roundUpBox;
	private CheckBox roundupTotalBox;
	private CheckBox ignoreShortCxBox;
	EditText shortCxMaxDurationEdit;
	private CheckBox ignore3gToWifiBox;
	/**
	 * Master switch for the night, day and week-end exclusions. On Save only the three sub-boxes
	 * are read, so the state of this box itself is not stored.
	 */
	private CheckBox excludeTimePeriodsBox;
	CheckBox excludeNightIntervalBox;
	CheckBox excludeDayIntervalBox;
	CheckBox excludeWeekEndBox;
	private RadioButton amnesicPredRadio;
	private RadioButton movingAvgPredRadio;
	private RadioButton mixedPredRadio;
	EditText movingAvgNbDaysEdit;
	private CheckBox autoDisableMobileNetworkBox;
	/**
	 * Whichever of these three radios is checked selects the technology saved as
	 * autoDisableTechnology; when none is checked, Save stores UNKNOWN.
	 */
	RadioButton builtinDisablerRadio;
	RadioButton apnDroidRadio;
	RadioButton juiceDefenderRadio;
	CheckBox autoDisableOnQuotaUsedBox;
	private EditText autoDisableLevelEdit;
	CheckBox autoDisableOnRoamingQuotaUsedBox;
	private EditText autoDisableRoamingLevelEdit;
	CheckBox autoDisableOnDayQuotaUsedBox;
	private EditText autoDisableDayLevelEdit;
	CheckBox autoDisableOnDayRoamingQuotaUsedBox;
	private EditText autoDisableDayRoamingLevelEdit;
	CheckBox keepMmsEnabledBox;
	CheckBox autoDisableOnEndPeriodBox;
	CheckBox autoDisableOnEndRoamingPeriodBox;
	CheckBox autoDisableOnEndDayBox;
	CheckBox autoReenableMobileNetworkBox;
	private Spinner pollIntervalSpinner;
	private CheckBox simDisableSwitchNotifsBox;
	private CheckBox disableUnkillableNotifsBox;
	private CheckBox disableReminderOnStartBox;
	private CheckBox useWhiteTextBox;
	private CheckBox useWhiteNotifIconBox;
	private CheckBox showBillableOnlyBox;
	private CheckBox autoBackupBox;
	/**
	 * Holds passwordSymbols while the stored password is left alone; any other trimmed text
	 * replaces the password on Save.
	 */
	EditText passwordEdit;
	private EditText passwordSmsRecipientEdit;
	CheckBox sendReportSmsBox;
	private EditText reportSmsRecipientEdit;
	private CheckBox foregroundServiceBox;
	private CheckBox manualSimSelectBox;
	private CheckBox countWimaxAsMobileBox;
	private CheckBox useUbaAsGlobalUsageBox;
	private CheckBox useOldCountingInterfaceBox;
	private CheckBox useUbaAltSourceBox;
	/**
	 * A checked plain radio maps to WidgetIconStyle.ONE on Save; any other state, including
	 * neither radio checked, maps to TWO.
	 */
	private RadioButton plainDisablerWgtRadio;
	private RadioButton transDisablerWgtRadio;
	private CheckBox countWifiAsMobileBox;

	/**
	 * Read from the saved state or from the launch extras. When it is set, changed plan periods do
	 * not add the start-counting flags or ask for a history recount.
	 */
	private boolean initialSetup;
	/**
	 * Read together with initialSetup and saved again in onSaveInstanceState; it decides whether
	 * onStart and onStop drive the refresher.
	 */
	private boolean autoRefreshing;
	/**
	 * In each unit pair, the index selected in a unit spinner and the byte multiplier for that
	 * unit change together in the spinner listener. On Save, typed amounts are multiplied by the
	 * multiplier.
	 */
	private int quotaUnitIndex;
	private long quotaMultiplier;
	/**
	 * Spinner position of the local period type, which is the type value minus one.
	 */
	private int periodIndex;
	/**
	 * Kept current by the period text watcher and read when a prepaid amount is first entered.
	 * Save parses the text field again instead of using this copy.
	 */
	private int periodValue;
	/**
	 * Id of the plan time zone chosen in the spinner. It starts as the stored id, or as the system
	 * default when the stored id is not in the list.
	 */
	private String timeZoneId;
	/**
	 * Set equal to timeZoneId on Save, so the roaming plan is always stored with the local plan's
	 * time zone.
	 */
	private String roamingTimeZoneId;
	/**
	 * Same role as roamingPrepaidEnabled, for the local prepaid amount.
	 */
	private boolean localPrepaidEnabled;
	private int carryoverUnitIndex;
	private long carryoverMultiplier;
	private int prepaidUnitIndex;
	private long prepaidMultiplier;
	/**
	 * Calendars behind the start-date buttons. The date pickers replace them with new Calendar
	 * objects, and a time zone change shifts them in place.
	 */
	private Calendar quotaStartCal;
	private Calendar prepaidStartCal;
	Calendar roamingStartCal;
	Calendar roamingPrepaidStartCal;
	int roamingQuotaUnitIndex;
	long roamingQuotaMultiplier;
	int roamingPeriodIndex;
	int roamingPeriodValue;
	int roamingCarryoverUnitIndex;
	long roamingCarryoverMultiplier;
	int roamingPrepaidUnitIndex;
	long roamingPrepaidMultiplier;
	/**
	 * Counter behind the short connection buttons. It floors at 0, and Save overwrites it with the
	 * typed value when that parses.
	 */
	int shortCxMaxDuration;
	/**
	 * Counter behind the moving-average buttons; it floors at 1.
	 */
	int movingAvgNbDays;
	/**
	 * Spinner positions for language, theme and first day of week. Util2 and ThemeManager turn
	 * them into stored values on Save.
	 */
	int languageIndex;
	int themeIndex;
	int firstDayOfWeekIndex;
	/**
	 * Stored exclusion strings as read in onCreate. Save rebuilds the strings from the hour fields
	 * instead.
	 */
	private String nightExcludeInterval;
	private String dayExcludeInterval;
	/**
	 * Hours of day picked on the two range seek bars. Save writes them as "start-end", e.g.
	 * "20-8".
	 */
	int nightStartHour;
	int nightEndHour;
	int dayStartHour;
	int dayEndHour;
	/**
	 * Auto-refresh values as set on the two seek bars. Save compares them with
	 * getAutoRefreshIntervalSecs and getAutoRefreshPowerOffMinutes and stores them under those
	 * keys.
	 */
	int autoRefreshIntervalIndex;
	int autoRefreshPowerOffIndex;
	/**
	 * Starts as the factory's active disabler and is replaced whenever a technology radio becomes
	 * checked.
	 */
	NetworkDisabler disabler;
	/**
	 * Mirror of the auto-disable master box. The quota-used listener reads it when deciding
	 * whether the re-enable box is usable.
	 */
	boolean disablerEnabled;
	/**
	 * Working copy of the SSID filter. The SSID check box and spinner update it, and Save compares
	 * it with the stored values.
	 */
	boolean wifiFilterOnSsid;
	String wifiFilteredSsid;
	/**
	 * Minutes after midnight at which SMS reports are sent, e.g. 18:30 is 1110.
	 */
	int smsReportsTime;
	/**
	 * Taken once in onCreate. Every "now" check on Save, the offset difference and new prepaid
	 * start dates use this moment, not the time OK is pressed.
	 */
	long nowMs;
	/**
	 * A fixed placeholder when a password exists, empty otherwise. The text field starts with it,
	 * and Save treats the password as changed only when the trimmed text differs from it.
	 */
	String passwordSymbols;
	/**
	 * Forced SIM id chosen on screen, 0 for none. initialForcedSimId keeps the stored one so Save
	 * can tell whether it changed.
	 */
	private long forcedSimId;
	private long initialForcedSimId;
	
	/**
	 * Fills the action bar with the settings menu, whose OK and cancel items are handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * OK reads every widget, detects changes, validates, saves in one transaction and broadcasts.
	 * Cancel and Up leave without saving. Every path ends with the superclass call, whatever the
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The steps below run in a fixed order: read the widgets, compare with storage, validate,
		// write, then run side effects and broadcast. Returning early at any stage leaves the
		// later stages undone.
		case R.id.ok: {
			// Gather exclude settings.
			boolean excludeWeekEnd = excludeWeekEndBox.isChecked();
			// An unchecked box stores an empty string; a checked one stores the hours as
			// "start-end", e.g. night 20 to 8 gives "20-8".
			String excludeNightTimeInterval = excludeNightIntervalBox.isChecked() ?
					String.format("%d-%d", nightStartHour, nightEndHour) : "";
			String excludeDayTimeInterval = excludeDayIntervalBox.isChecked() ?
					String.format("%d-%d", dayStartHour, dayEndHour) : "";

			long roamingQuota = 0;
			// Keeps the stored roaming level unless roaming has a quota of its own, in which case
			// the typed level below replaces it.
			int roamingWarnLevelValue = settingsStore.getRoamingWarnLevel();
			boolean countWifiAsMobile = countWifiAsMobileBox.isChecked();

			// Check for data errors.
			boolean ok = true;
			// Each failed parse clears ok and leaves a default value. A cleared ok skips the
			// change detection, so the flow goes on to the range checks, where a default outside
			// the allowed range raises an error.
			long quota = 0;
			try {
				// A comma decimal separator is accepted by turning it into a dot, and the product
				// is truncated to whole bytes: "1,5" becomes 1.5 times quotaMultiplier.
				quota = (long)(Double.valueOf(quotaEdit.getText().toString().replace(',', '.')) * quotaMultiplier);
			} catch (NumberFormatException e) {
				ok = false; 
			}
			long carryover = 0;
			try {
				carryover = (long)(Double.valueOf(quotaCarryoverEdit.getText().toString().replace(',', '.')) * carryoverMultiplier);
			} catch (NumberFormatException e) {
				ok = false; 
			}
			long prepaidQuota = 0;
			try {
				prepaidQuota = (long)(Double.valueOf(prepaidQuotaEdit.getText().toString().replace(',', '.')) * prepaidMultiplier);
			} catch (NumberFormatException e) {
				ok = false; 
			}
			// The prepaid start comes from the calendar set by the date picker, not from a text
			// field, so it cannot fail to parse.
			long prepaidStartDate = prepaidStartCal.getTimeInMillis();
			int prepaidNbDays = 0;
			try {
				// Integer.valueOf needs the whole text to be a number, unlike the NumberFormat
				// parses below, so "30 " or "30d" clears ok.
				prepaidNbDays = Integer.valueOf(prepaidNbDaysEdit.getText().toString());
			} catch (NumberFormatException e) {
				ok = false; 
			}
			boolean countRoamingAsLocal = countRoamingAsLocalBox.isChecked();
			int roamingPrepaidNbDays;
			long roamingPrepaidStartDate;
			long roamingPrepaidQuota;
			long roamingCarryover;
			// Roaming values are read only when roaming is neither counted as local nor unlimited.
			// Otherwise the else branch zeroes them, so saving clears any stored roaming quota,
			// carryover and prepaid values.
			if (!countRoamingAsLocal && !roamingQuotaUnlimitedBox.isChecked()) {
				try {
					roamingQuota = (long)(Double.valueOf(roamingQuotaEdit.getText().toString().replace(',', '.')) * roamingQuotaMultiplier);
				} catch (NumberFormatException e) {
					ok = false; 
				}
				roamingCarryover = 0;
				try {
					roamingCarryover = (long)(Double.valueOf(roamingQuotaCarryoverEdit.getText().toString().replace(',', '.')) * roamingCarryoverMultiplier);
				} catch (NumberFormatException e) {
					ok = false; 
				}
				roamingPrepaidQuota = 0;
				try {
					roamingPrepaidQuota = (long)(Double.valueOf(roamingPrepaidQuotaEdit.getText().toString().replace(',', '.')) * roamingPrepaidMultiplier);
				} catch (NumberFormatException e) {
					ok = false; 
				}
				roamingPrepaidStartDate = roamingPrepaidStartCal.getTimeInMillis();
				roamingPrepaidNbDays = 0;
				try {
					roamingPrepaidNbDays = Integer.valueOf(roamingPrepaidNbDaysEdit.getText().toString());
				} catch (NumberFormatException e) {
					ok = false; 
				}
				try {
					int typedRoamingWarnLevel = INTEGER_FORMAT.get().parse(roamingWarnLevelEdit.getText().toString()).intValue();
					// Stored as the percentage used, like the local level below.
					roamingWarnLevelValue = isCountdownMode(NotifUsageDisplayMode.getValues()[(int)alertUsageModeSpinner.getSelectedItemId()]) ?
							100 - typedRoamingWarnLevel : typedRoamingWarnLevel;
				} catch (ParseException e) {
					ok = false; 
				}
			} else {
				// Arbitrary values, ignored when roaming has no quota of its own.
				roamingPrepaidNbDays = 30;
				roamingPrepaidStartDate = 0;
				roamingPrepaidQuota = 0;
				roamingCarryover = 0;
				roamingQuota = 0;
			}
			// The package size is parsed and range-checked even when the round-up rule is off.
			int packageSize = -1;
			try {
				packageSize = INTEGER_FORMAT.get().parse(packageSizeEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			// This local shadows the periodValue field. It is parsed afresh from the text, and it
			// is the value that is validated and saved.
			int periodValue = -1;
			try {
				periodValue = INTEGER_FORMAT.get().parse(periodValueEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			int roamingPeriodValue = -1;
			try {
				roamingPeriodValue = INTEGER_FORMAT.get().parse(roamingPeriodValueEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			// The four thresholds start at -1, so a field that fails to parse also fails the 1 to
			// 1000 check below.
			int autoDisableLevelValue = -1;
			try {
				autoDisableLevelValue = INTEGER_FORMAT.get().parse(autoDisableLevelEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			int autoDisableRoamingLevelValue = -1;
			try {
				autoDisableRoamingLevelValue = INTEGER_FORMAT.get().parse(autoDisableRoamingLevelEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			int autoDisableDayLevelValue = -1;
			try {
				autoDisableDayLevelValue = INTEGER_FORMAT.get().parse(autoDisableDayLevelEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}
			int autoDisableDayRoamingLevelValue = -1;
			try {
				autoDisableDayRoamingLevelValue = INTEGER_FORMAT.get().parse(autoDisableDayRoamingLevelEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				ok = false; 
			}

			boolean ruleIgnoreUploads = ruleIgnoreUploadsBox.isChecked();
			boolean ruleIgnore2g = ruleIgnore2gBox.isChecked();
			boolean ruleIgnore4g = ruleIgnore4gBox.isChecked();
			boolean countInPackages = roundUpBox.isChecked();
			boolean roundupTotal = roundupTotalBox.isChecked();
			boolean enforceMinimumUsage = enforceMinimumUsageBox.isChecked();
			boolean ignoreShortCx = ignoreShortCxBox.isChecked();
			// On a parse failure the field keeps the value last set by the plus and minus buttons,
			// or the stored one, and no error is reported for this field.
			try {
				shortCxMaxDuration = INTEGER_FORMAT.get().parse(shortCxMaxDurationEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				// Keep previous value.
			}
			boolean ignore3gToWifi = ignore3gToWifiBox.isChecked();
			// If no prediction radio is checked, UNKNOWN is saved.
			PredictionMethod newPredMethod =
				amnesicPredRadio.isChecked() ?
					PredictionMethod.AMNESIC :
				movingAvgPredRadio.isChecked() ?
					PredictionMethod.MOVING_AVERAGE :
				mixedPredRadio.isChecked() ?
					PredictionMethod.MIXED :
				PredictionMethod.UNKNOWN;
			// Same fallback as for the short connection duration: a bad entry silently keeps the
			// counter's value.
			try {
				movingAvgNbDays = INTEGER_FORMAT.get().parse(movingAvgNbDaysEdit.getText().toString()).intValue();
			} catch (ParseException e) {
				// Keep previous value.
			}

			// Check notif settings.
			int newNotifUsageDisplayMode =
				NotifUsageDisplayMode.getValues()[(int)alertUsageModeSpinner.getSelectedItemId()];
			// The mode comes from the spinner item id, which an ArrayAdapter reports as the
			// position, so getValues() maps the position to a mode.
			boolean countdownModeSelected = isCountdownMode(newNotifUsageDisplayMode);
			int warnLevelValue = -1;
			try {
				int typedWarnLevel = INTEGER_FORMAT.get().parse(warnLevelEdit.getText().toString()).intValue();
				// In countdown modes the level is typed as a remaining percentage and stored as a
				// used one: typing 20 stores 80.
				warnLevelValue = countdownModeSelected ? 100 - typedWarnLevel : typedWarnLevel;
			} catch (ParseException e) {
				ok = false; 
			}
			int newIconDisplayMode = 
				NotifIconVisibility.getValues()[(int)notifIconVisibilitySpinner.getSelectedItemId()];
			boolean notifHideOnSecureLockScreen = notifHideOnSecureLockBox.isChecked();
			boolean notifShouldVibrate = vibrateBox.isChecked();

			// Check global settings.
			int quotaPeriodType = QuotaPeriodType.getValues()[(int)periodSpinner.getSelectedItemId()];
			// The saved poll interval id is the spinner position itself, since an ArrayAdapter's
			// item id equals its position.
			int pollInterval = (int)pollIntervalSpinner.getSelectedItemId();
			// Set before the comparisons below, which check roamingTimeZoneId against the stored
			// roaming zone.
			roamingTimeZoneId = timeZoneId;
			// Offsets at nowMs, cut to whole hours by integer division: moving from GMT+1 to GMT+3
			// gives a difference of 2, and a +5:30 zone counts as 5.
			int oldOffsetHours = settingsStore.getPlanTimeZone().getOffset(nowMs) / 3600000;
			int hoursOffsetDiff = TimeZone.getTimeZone(timeZoneId).getOffset(nowMs) / 3600000 - oldOffsetHours;
			// Trimming means leading or trailing spaces never become part of the password.
			String passwordTyped = passwordEdit.getText().toString().trim();
			String passwordSmsRecipient = passwordSmsRecipientEdit.getText().toString().trim();
			boolean sendAlertSms = sendAlertSmsBox.isChecked();
			String alertSmsDestNbr = alertSmsRecipientEdit.getText().toString().trim();
			boolean sendReportSms = sendReportSmsBox.isChecked();
			String reportSmsDestNbr = reportSmsRecipientEdit.getText().toString().trim();
			boolean autoDisableMobileNetwork = autoDisableMobileNetworkBox.isChecked();
			// As with prediction, no checked radio gives UNKNOWN.
			AutoDisableTechnology autoDisableTechnology =
				builtinDisablerRadio.isChecked() ? AutoDisableTechnology.BUILTIN :
				apnDroidRadio.isChecked() ? AutoDisableTechnology.APNDROID :
				juiceDefenderRadio.isChecked() ? AutoDisableTechnology.JUICEDEFENDER :
				AutoDisableTechnology.UNKNOWN;
			boolean autoDisableQuota = autoDisableOnQuotaUsedBox.isChecked();
			boolean autoDisableRoaming = autoDisableOnRoamingQuotaUsedBox.isChecked();
			boolean autoDisableDay = autoDisableOnDayQuotaUsedBox.isChecked();
			boolean autoDisableDayRoaming = autoDisableOnDayRoamingQuotaUsedBox.isChecked();
			boolean autoDisableOnEndPeriod = autoDisableOnEndPeriodBox.isChecked();
			boolean autoDisableOnEndRoamingPeriod = autoDisableOnEndRoamingPeriodBox.isChecked();
			boolean autoDisableOnEndDay = autoDisableOnEndDayBox.isChecked();
			boolean autoReenableMobileNetwork = autoReenableMobileNetworkBox.isChecked();
			boolean keepMmsEnabled = keepMmsEnabledBox.isChecked();
			// Language and first day of week are turned from spinner positions into stored values
			// here.
			String languageId = Util2.getLocaleCodeByIndex(languageIndex);
			int firstDayOfWeek = Util2.getWeekDayAt(firstDayOfWeekIndex);
			boolean firstDayOfWeekChanged = firstDayOfWeek != settingsStore.getFirstDayOfWeek();
			int roamingPeriodType = QuotaPeriodType.getValues()[(int)roamingPeriodSpinner.getSelectedItemId()];
			boolean hideRoamingSection = hideRoamingSectionBox.isChecked();
			boolean simDisableSwitchNotifs = simDisableSwitchNotifsBox.isChecked();
			boolean disableUnkillableAppNotifs = disableUnkillableNotifsBox.isChecked();
			boolean disableReminderOnStart = disableReminderOnStartBox.isChecked();
			boolean showBillableOnly = showBillableOnlyBox.isChecked();
			boolean autoBackup = autoBackupBox.isChecked();
			// The schedule or cancel call runs as soon as the box differs from the store, before
			// the validation below, whatever the validation's outcome.
			boolean autoBackupChanged = autoBackup != settingsStore.isAutoBackup();
			if (autoBackupChanged) {
				if (autoBackup) {
					DbBackupManager.scheduleAutoBackup(this);
				} else {
					DbBackupManager.cancelAutoBackup(this);
				}
			}
			boolean foregroundService = foregroundServiceBox.isChecked();
			// In foreground mode the life checker is stopped, otherwise started. Like the backup
			// schedule, this runs before validation.
			boolean foregroundServiceChanged = foregroundService != settingsStore.isForegroundService();
			if (foregroundServiceChanged) {
				if (foregroundService) {
					NetMonitorServiceLifeChecker.stopChecking(this);
				} else {
					NetMonitorServiceLifeChecker.startChecking(this);
				}
			}
			int disablerWgtStyle =
				plainDisablerWgtRadio.isChecked() ? WidgetIconStyle.ONE :
				WidgetIconStyle.TWO;
			String theme = ThemeManager.getThemeName(themeIndex);
			boolean useWhiteText = useWhiteTextBox.isChecked();
			boolean useWhiteNotifIcon = useWhiteNotifIconBox.isChecked();
			boolean countWimaxAsMobile = countWimaxAsMobileBox.isChecked();
			boolean useUbaAsGlobalUsage = useUbaAsGlobalUsageBox.isChecked();
			boolean useOldCountingInterface = useOldCountingInterfaceBox.isChecked();
			// A changed counting interface is passed on as globalMobileMethodChanged in the
			// broadcast.
			boolean globalImplChanged = useOldCountingInterface != settingsStore.isUseOldCountingInterface();

			String newUbaAltSrcId;
			// The alternate source id is the name of the second stats source when usage by app is
			// supported and the box is checked, and null otherwise, which clears the stored id on
			// Save.
			if (AppUsageManager.isSupported() && useUbaAltSourceBox.isChecked()) {
				UsageSource newUbaAltSrc = AppUsageManager.getInstance(this, settingsStore).getSecondStatsSource();
				newUbaAltSrcId = newUbaAltSrc != null ? newUbaAltSrc.getName() : null;
			} else {
				newUbaAltSrcId = null;
			}
			String currentUbaAltSrcId = settingsStore.getUbaAltStatsSourceId();
			// A null-safe comparison: null against a stored id, or a different id, counts as a
			// change; null against null does not.
			boolean ubaImplChanged = newUbaAltSrcId != null ? !newUbaAltSrcId.equals(currentUbaAltSrcId) :
				currentUbaAltSrcId != null;

			// A changed roaming quota also makes Save send the tab refresh broadcast.
			boolean roamingQuotaChanged = roamingQuota != settingsStore.getRoamingQuota();
			// Without the SMS app, the alert and report settings never count as changed and their
			// recipients are not validated.
			boolean smsSupported = SmsHelper.isSmsAppInstalled(this);
			boolean alertSmsChanged = smsSupported && 
				(sendAlertSms != settingsStore.isSmsAlertsOn() ||
					!alertSmsDestNbr.equals(settingsStore.getSmsAlertsDestPhoneNumber()));
			boolean reportSmsChanged = smsSupported &&
				(sendReportSms != settingsStore.isSmsReportsOn() ||
				!reportSmsDestNbr.equals(settingsStore.getSmsReportsDestPhoneNumber()) ||
				smsReportsTime != settingsStore.getSmsReportsTime());
			// The password SMS recipient is compared even when the SMS app is missing.
			boolean passwordSmsChanged = !passwordSmsRecipient.equals(settingsStore.getSmsPasswordDestPhoneNumber());
			boolean disablerWgtIconStyleChanged =
				disablerWgtStyle != settingsStore.getDisablerWgtIconStyle();
			// Read before saving, so the forced-SIM step after the transaction can compare the
			// effective SIM with the previous one.
			long oldImsi = SimCardHelper2.readImsi(this);
			
			boolean quotaSettingsChanged = false;
			boolean roamingQuotaSettingsChanged = false;
			boolean wifiFilteringChanged = false;
			boolean passwordChanged = false;
			boolean forcedSimChanged = false;
			boolean dataChangedAtAll = false;
			// The change flags are computed only when every field parsed. Otherwise they stay
			// false and the flow falls through to the error list.
			if (ok) {
				// Calendar.equals compares the calendar's time zone and settings as well as the
				// instant, so the same instant in another zone counts as a change.
				quotaSettingsChanged = !(quotaPeriodType == settingsStore.getQuotaPeriodType() &&
					periodValue == settingsStore.getQuotaPeriodValue() &&
					this.quotaStartCal.equals(settingsStore.getQuotaStartCalendar()) &&
					this.timeZoneId.equals(settingsStore.getLocalPlanTzId()));
				roamingQuotaSettingsChanged = !(roamingPeriodType == settingsStore.getRoamingPlanPeriodType() &&
					roamingPeriodValue == settingsStore.getRoamingPlanPeriodValue() &&
					roamingStartCal.equals(settingsStore.getRoamingStartCalendar()) &&
					roamingTimeZoneId.equals(settingsStore.getRoamingTzIdAt(settingsStore.imsi)));
				// The SSID matters only while filtering is on: with the filter off before and
				// after, a different SSID is no change.
				wifiFilteringChanged = !(wifiFilterOnSsid == settingsStore.isWifiFilterOnSsid() &&
					(!wifiFilterOnSsid || wifiFilteredSsid.equals(settingsStore.getWifiFilteredSsid())));
				passwordChanged = !passwordTyped.equals(passwordSymbols);
				forcedSimChanged = forcedSimId != initialForcedSimId;
				// True when any gathered value differs from its stored counterpart or any
				// composite flag above is set. A single difference is enough to go on to
				// validation and saving.
				dataChangedAtAll = !(
					quota == settingsStore.getQuota() &&
					carryover == settingsStore.getQuotaCarryover() &&
					prepaidQuota == settingsStore.getPrepaidQuota() &&
					prepaidStartDate == settingsStore.getPrepaidStartDate() &&
					prepaidNbDays == settingsStore.getPrepaidNbDays() &&
					!quotaSettingsChanged &&
					!roamingQuotaSettingsChanged &&
					ruleIgnoreUploads == settingsStore.isLocalIgnoreUploads() &&
					ruleIgnore2g == settingsStore.isLocalIgnore2G() &&
					ruleIgnore4g == settingsStore.isLocalIgnore4G() &&
					countInPackages == settingsStore.isLocalCountInPackages() &&
					packageSize == settingsStore.getLocalPackageSize() &&
					roundupTotal == settingsStore.isLocalRoundupTotal() &&
					enforceMinimumUsage == settingsStore.isLocalEnforceMinimumUsage() &&
					ignoreShortCx == settingsStore.isLocalIgnoreShortCx() &&
					shortCxMaxDuration == settingsStore.getLocalShortCxMaxDuration() &&
					ignore3gToWifi == settingsStore.isLocalIgnore3gToWifiDx() &&
					excludeWeekEnd == settingsStore.isLocalExcludeWeekEnd() &&
					excludeNightTimeInterval.equals(settingsStore.getLocalExcludeNightTimeInterval()) &&
					excludeDayTimeInterval.equals(settingsStore.getLocalExcludeDayTimeInterval()) &&
					warnLevelValue == settingsStore.getWarnLevel() &&
					pollInterval == settingsStore.getPollIntervalId() &&
					autoRefreshIntervalIndex == settingsStore.getAutoRefreshIntervalSecs() &&
					autoRefreshPowerOffIndex == settingsStore.getAutoRefreshPowerOffMinutes() &&
					newNotifUsageDisplayMode == settingsStore.getNotifUsageDisplayMode() &&
					newIconDisplayMode == settingsStore.getNotifIconVisibility() &&
					notifHideOnSecureLockScreen == settingsStore.isNotifHideOnSecureLockScreen() &&
					notifShouldVibrate == settingsStore.shouldVibrate() &&
					autoDisableMobileNetwork == settingsStore.isAutoDisableMobileNetwork() &&
					autoDisableTechnology == settingsStore.getAutoDisableTechnology() &&
					autoDisableQuota == settingsStore.isAutoDisableOnQuotaUsed() &&
					autoDisableRoaming == settingsStore.isAutoDisableOnRoamingQuotaUsed() &&
					autoDisableDay == settingsStore.isAutoDisableOnDayQuotaUsed() &&
					autoDisableDayRoaming == settingsStore.isAutoDisableOnDayRoamingQuotaUsed() &&
					autoDisableLevelValue == settingsStore.getAutoDisableQuotaThresholdPct() &&
					autoDisableRoamingLevelValue == settingsStore.getAutoDisableRoamingQuotaThresholdPct() &&
					autoDisableDayLevelValue == settingsStore.getAutoDisableDayQuotaThresholdPct() &&
					autoDisableDayRoamingLevelValue == settingsStore.getAutoDisableDayRoamingQuotaThresholdPct() &&
					autoDisableOnEndPeriod == settingsStore.isAutoDisableOnEndPeriod() &&
					autoDisableOnEndRoamingPeriod == settingsStore.isAutoDisableOnEndRoamingPeriod() &&
					autoDisableOnEndDay == settingsStore.isAutoDisableOnEndDay() &&
					autoReenableMobileNetwork == settingsStore.isAutoReenableMobileNetwork() &&
					keepMmsEnabled == settingsStore.isKeepMmsEnabled() &&
					!alertSmsChanged &&
					!roamingQuotaChanged &&
					roamingCarryover == settingsStore.getRoamingQuotaCarryover() &&
					roamingPrepaidQuota == settingsStore.getRoamingPrepaidQuota() &&
					roamingPrepaidStartDate == settingsStore.getRoamingPrepaidStartDate() &&
					roamingPrepaidNbDays == settingsStore.getRoamingPrepaidNbDays() &&
					roamingWarnLevelValue == settingsStore.getRoamingWarnLevel() &&
					countRoamingAsLocal == settingsStore.isCountRoamingUsageAsLocal() &&
					hideRoamingSection == settingsStore.isHideRoamingSection() &&
					!wifiFilteringChanged &&
					countWifiAsMobile == settingsStore.isWifiCountedAsMobile() &&
					newPredMethod == settingsStore.getPredictionMethod() &&
					movingAvgNbDays == settingsStore.getMovingAvgNbDays() &&
					!disablerWgtIconStyleChanged &&
					languageId.equals(settingsStore.getLanguage()) &&
					!firstDayOfWeekChanged &&
					showBillableOnly == settingsStore.isShowBillableOnly() &&
					simDisableSwitchNotifs == settingsStore.isSimDisableSwitchNotifs() &&
					disableUnkillableAppNotifs == settingsStore.isDisableUnkillableAppNotifs() &&
					disableReminderOnStart == settingsStore.isDisableReminderOnStart() &&
					!autoBackupChanged &&
					!passwordChanged &&
					!passwordSmsChanged &&
					!reportSmsChanged &&
					theme.equals(settingsStore.getTheme()) &&
					useWhiteText == settingsStore.isUseWhiteText() &&
					useWhiteNotifIcon == settingsStore.isUseWhiteNotifIcon() &&
					!foregroundServiceChanged &&
					!globalImplChanged &&
					useUbaAsGlobalUsage == settingsStore.isUseUbaAsGlobalUsage() &&
					!ubaImplChanged &&
					countWimaxAsMobile == settingsStore.isCountWimaxAsMobile() &&
					!forcedSimChanged);
			}
			// With nothing changed the screen closes without writing. Right after installation,
			// isJustInstalled makes OK go through validation and saving even without edits.
			if (ok && !dataChangedAtAll && !settingsStore.isJustInstalled()) {
				settingsStore.clearJustInstalled();
				finishWithResult(null, R.string.mNoChanges);
				break;
			}

			// Build and show error message if any data not entered correctly.
			List<String> errs = new ArrayList<String>();
			// Bounds in bytes: 100*1024 = 102,400 and 1000*1024*1024*1024 = 1,073,741,824,000. The
			// first three factors still fit in an int, and the final long factor makes the product
			// a long.
			if (quota < 100*1024L || quota > 1000*1024*1024*1024L) {
				errs.add(getString(R.string.settingsErrInvalidQuota, MIN_QUOTA, MAX_QUOTA));
			}
			if (carryover < 0 || carryover > 1000*1024*1024*1024L) {
				errs.add(getString(R.string.settingsErrInvalidCarryover, MIN_CARRYOVER, MAX_CARRYOVER));
			}
			if (periodValue <= 0 || periodValue > 999) {
				errs.add(getString(R.string.settingsErrInvalidQuotaPeriodValue, 999));
			}
			// Builds "now" in the plan's zone. computeQuotaStart also zeroes its seconds and
			// milliseconds, so the start date is compared with that truncated minute.
			Calendar now = Util2.getCalendarAt(nowMs, quotaStartCal.getTimeZone());
			Calendar earliestStartCal = computeQuotaStart(quotaPeriodType, periodValue, now);
			// The start must lie between the earliest allowed start and now, both included: with a
			// 1-day period at 12:34, anything from yesterday 12:35 up to today 12:34 passes.
			if (quotaStartCal.compareTo(now) > 0 ||
					quotaStartCal.before(earliestStartCal)) {
				errs.add(getString(R.string.settingsErrInvalidQuotaStartDate,
						Util2.formatDateWithOptionalTime(earliestStartCal, true)));
			}
			// Only a prepaid start in the future is rejected; there is no lower bound.
			if (prepaidStartDate > nowMs) {
				errs.add(getString(R.string.settingsErrInvalidPrepaidStartDate));
			}
			// Applied to the stored form: in countdown mode, typing 100 gives 0 and fails, while
			// typing 0 gives 100 and passes.
			if (warnLevelValue <= 0 || warnLevelValue > 100) {
				errs.add(getString(R.string.settingsErrInvalidWarnLevel, 1, 100));
			}
			if (smsSupported) {
				if (sendAlertSms) {
					validateSmsRecipient(R.string.smsTypeAlert, alertSmsDestNbr, errs);
				}
				if (sendReportSms) {
					validateSmsRecipient(R.string.smsTypeReport, reportSmsDestNbr, errs);
				}
			}
			// The password recipient is checked only when both a password and a recipient are
			// typed.
			if (passwordTyped.length() > 0 && 
					passwordSmsRecipient.length() > 0) {
				validateSmsRecipient(R.string.smsTypePassword, passwordSmsRecipient, errs);
			}
			if (roamingQuota != 0) {
				// Only check roaming values when the roaming quota is set.
				if (roamingQuota < 100*1024L || roamingQuota > 1000*1024*1024*1024L) {
					errs.add(getString(R.string.settingsErrInvalidRoamingQuota, 
							MIN_ROAMING_QUOTA, MAX_ROAMING_QUOTA));
				}
				// Same start-date window as for the local plan, computed in the roaming calendar's
				// zone.
				Calendar roamingNow = Util2.getCalendarAt(nowMs, roamingStartCal.getTimeZone());
				Calendar roamingEarliestStartCal = computeQuotaStart(roamingPeriodType, roamingPeriodValue, roamingNow);
				if (roamingStartCal.compareTo(roamingNow) > 0 ||
						roamingStartCal.before(roamingEarliestStartCal)) {
					errs.add(getString(R.string.settingsErrInvalidRoamingQuotaStartDate,
							Util2.formatDateWithOptionalTime(roamingEarliestStartCal, true)));
				}
				if (roamingCarryover < 0 || roamingCarryover > 1000*1024*1024*1024L) {
					errs.add(getString(R.string.settingsErrInvalidCarryover, MIN_ROAMING_CARRYOVER, MAX_ROAMING_CARRYOVER));
				}
				if (roamingPeriodValue <= 0 || roamingPeriodValue > 999) {
					errs.add(getString(R.string.settingsErrInvalidQuotaPeriodValue, 999));
				}
				if (roamingPrepaidStartDate > nowMs) {
					errs.add(getString(R.string.settingsErrInvalidPrepaidStartDate));
				}
				// The roaming level may go up to 500, unlike the local one.
				if (roamingWarnLevelValue <= 0 || roamingWarnLevelValue > 500) {
					errs.add(getString(R.string.settingsErrInvalidWarnLevel, 1, 500));
				}
			}
			if (packageSize <= 0 || packageSize > 99999) {
				errs.add(getString(R.string.settingsErrInvalidPackageSize, 1, 99999));
			}
			// The four thresholds share one message, so any of them outside 1 to 1000 adds a
			// single error.
			if (autoDisableLevelValue <= 0 || autoDisableLevelValue > 1000 ||
				autoDisableRoamingLevelValue <= 0 || autoDisableRoamingLevelValue > 1000 ||
				autoDisableDayLevelValue <= 0 || autoDisableDayLevelValue > 1000 ||
				autoDisableDayRoamingLevelValue <= 0 || autoDisableDayRoamingLevelValue > 1000) {
				errs.add(getString(R.string.settingsErrInvalidAutoDisableLevel, 1, 1000));
			}
			if (errs.size() > 0) {
				// Each error becomes a new line prefixed by "- ".
				StringBuffer errMsg = new StringBuffer();
				for (String err : errs) {
					errMsg.append("\n- ");
					errMsg.append(err);
				}
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getString(R.string.settingsIntroErrMsg))
				.setMessage(errMsg.toString())
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
				// Leaves the screen open with nothing written, so the user can correct the fields.
				break;
			}

			// Save to DB.
			SettingsManager settings = settingsStore;
			// Null tells the save step to keep the stored password.
			String newPassword = passwordChanged ? passwordTyped : null;
			// Reads the raw stored values, in which the period type is kept minus one, and
			// compares them one by one with the new values. The period keys are rewritten only
			// when this is true.
			boolean quotaPeriodChanged =
				settings.settingsStore.get(settings.imsi, "quotaPeriodType", -1) != quotaPeriodType - 1 ||
				settings.settingsStore.get(settings.imsi, "quotaPeriodValue", -1) != periodValue ||
				settings.settingsStore.get(settings.imsi, "quotaCurrentStartTime", -1L) != quotaStartCal.getTimeInMillis() ||
				!settings.settingsStore.get(settings.imsi, "localPlanTZ", "").equals(timeZoneId);
			// Same test for the roaming plan, against roamingTimeZoneId, which equals the local
			// zone.
			boolean roamingPeriodChanged =
				settings.settingsStore.get(settings.imsi, "roamingPlanPeriodType", -1) != roamingPeriodType - 1 ||
				settings.settingsStore.get(settings.imsi, "roamingPlanPeriodValue", -1) != roamingPeriodValue ||
				settings.settingsStore.get(settings.imsi, "roamingPlanCurrentStartTime", -1L) != roamingStartCal.getTimeInMillis() ||
				!settings.settingsStore.get(settings.imsi, "roamingPlanTZ", "").equals(roamingTimeZoneId);
			// All writes up to the commit share one transaction; the catch below ends it without
			// committing.
			settings.settingsStore.beginTransaction();
			try {
				settings.settingsStore.put(settings.imsi, "quota", quota);
				if (quotaPeriodChanged) {
					settings.settingsStore.put(settings.imsi, "quotaPeriodType", quotaPeriodType - 1);
					settings.settingsStore.put(settings.imsi, "quotaPeriodValue", periodValue);
					// For period type THREE, the start's day of month is stored as the month start
					// day; other types store 1. E.g. a start on the 15th stores 15.
					int monthStartDay = quotaPeriodType == QuotaPeriodType.THREE ?
							quotaStartCal.get(Calendar.DAY_OF_MONTH) : 1;
					settings.settingsStore.put(settings.imsi, "quotaPeriodMonthStartDay", monthStartDay);
					settings.settingsStore.put(settings.imsi, "quotaCurrentStartTime", quotaStartCal.getTimeInMillis());
					settings.settingsStore.put(settings.imsi, "localPlanTZ", timeZoneId);
				}
				settings.settingsStore.put(settings.imsi, "quotaCarryover", carryover);
				settings.settingsStore.put(settings.imsi, "prepaidQuota", prepaidQuota);
				settings.settingsStore.put(settings.imsi, "prepaidStartDate", prepaidStartDate);
				settings.settingsStore.put(settings.imsi, "prepaidNbDays", prepaidNbDays);
				settings.settingsStore.put(settings.imsi, "warnLevel", warnLevelValue);
				settings.settingsStore.put(settings.imsi, "pollIntervalId", pollInterval);
				// Keys written under -2L rather than settings.imsi do not depend on which SIM id
				// is current.
				settings.settingsStore.put(-2L, "autoRefreshIntervalSecs", autoRefreshIntervalIndex);
				settings.settingsStore.put(-2L, "autoRefreshPowerOffMinutes", autoRefreshPowerOffIndex);
				// Display mode and icon visibility are stored minus one, matching the spinner
				// positions used to select them.
				settings.settingsStore.put(settings.imsi, "notifUsageDisplayMode", newNotifUsageDisplayMode - 1);
				settings.settingsStore.put(settings.imsi, "notifIconVisibility", newIconDisplayMode - 1);
				settings.settingsStore.put(settings.imsi, "notifHideOnSecureLockScreen", notifHideOnSecureLockScreen);
				settings.settingsStore.put(settings.imsi, "notifShouldVibrate", notifShouldVibrate);
				settings.settingsStore.put(settings.imsi, "autoDisableMobileNetwork", autoDisableMobileNetwork);
				// Enum ordinals are stored, so reordering the AutoDisableTechnology or
				// PredictionMethod constants changes what stored numbers mean.
				settings.settingsStore.put(settings.imsi, "autoDisableTechnology", autoDisableTechnology.ordinal());
				settings.settingsStore.put(settings.imsi, "autoDisableOnQuotaUsed", autoDisableQuota);
				settings.settingsStore.put(settings.imsi, "autoDisableQuotaThresholdPct", autoDisableLevelValue);
				settings.settingsStore.put(settings.imsi, "autoDisableOnRoamingQuotaUsed", autoDisableRoaming);
				settings.settingsStore.put(settings.imsi, "autoDisableRoamingQuotaThresholdPct", autoDisableRoamingLevelValue);
				settings.settingsStore.put(settings.imsi, "autoDisableOnDayQuotaUsed", autoDisableDay);
				settings.settingsStore.put(settings.imsi, "autoDisableDayQuotaThresholdPct", autoDisableDayLevelValue);
				settings.settingsStore.put(settings.imsi, "autoDisableOnDayRoamingQuotaUsed", autoDisableDayRoaming);
				settings.settingsStore.put(settings.imsi, "autoDisableDayRoamingQuotaThresholdPct", autoDisableDayRoamingLevelValue);
				settings.settingsStore.put(settings.imsi, "autoDisableOnEndPeriod", autoDisableOnEndPeriod);
				settings.settingsStore.put(settings.imsi, "autoDisableOnEndRoamingPeriod", autoDisableOnEndRoamingPeriod);
				settings.settingsStore.put(settings.imsi, "autoDisableOnEndDay", autoDisableOnEndDay);
				settings.settingsStore.put(settings.imsi, "autoReenableMobileNetwork", autoReenableMobileNetwork);
				settings.settingsStore.put(settings.imsi, "apndroidKeepMmsEnabled", keepMmsEnabled);
				settings.settingsStore.put(settings.imsi, "smsAlertsOn", sendAlertSms);
				settings.settingsStore.put(settings.imsi, "smsAlertsDestPhoneNumber", alertSmsDestNbr);
				settings.settingsStore.put(settings.imsi, "smsReportsOn", sendReportSms);
				settings.settingsStore.put(settings.imsi, "smsReportsDestPhoneNumber", reportSmsDestNbr);
				settings.settingsStore.put(settings.imsi, "smsReportsTime", smsReportsTime);
				settings.settingsStore.put(settings.imsi, "ruleLocalIgnoreUploads", ruleIgnoreUploads);
				settings.settingsStore.put(settings.imsi, "ruleLocalIgnore2G", ruleIgnore2g);
				settings.settingsStore.put(settings.imsi, "ruleLocalIgnore4G", ruleIgnore4g);
				settings.settingsStore.put(settings.imsi, "ruleLocalCountInPackages", countInPackages);
				settings.settingsStore.put(settings.imsi, "ruleLocalPackageSize", packageSize);
				settings.settingsStore.put(settings.imsi, "ruleLocalRoundupTotal", roundupTotal);
				settings.settingsStore.put(settings.imsi, "ruleLocalEnforceMinimumUsage", enforceMinimumUsage);
				settings.settingsStore.put(settings.imsi, "ruleLocalIgnoreShortCx", ignoreShortCx);
				settings.settingsStore.put(settings.imsi, "ruleLocalShortCxmaxDuration", shortCxMaxDuration);
				settings.settingsStore.put(settings.imsi, "ruleLocalIgnore3gToWifiDx", ignore3gToWifi);
				settings.settingsStore.put(settings.imsi, "ruleLocalExcludeWeekEnd", excludeWeekEnd);
				settings.settingsStore.put(settings.imsi, "ruleLocalExcludeNightTimeInterval", excludeNightTimeInterval);
				settings.settingsStore.put(settings.imsi, "ruleLocalExcludeDayTimeInterval", excludeDayTimeInterval);
				// The roaming rule keys are overwritten with fixed values on every save; this
				// screen has no controls for them.
				settings.settingsStore.put(settings.imsi, "ruleRoamingIgnoreUploads", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingCountInPackages", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingPackageSize", 0);
				settings.settingsStore.put(settings.imsi, "ruleRoamingRoundupTotal", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingEnforceMinimumUsage", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingIgnoreShortCx", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingShortCxmaxDuration", 1);
				settings.settingsStore.put(settings.imsi, "ruleRoamingIgnore3gToWifiDx", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingExcludeWeekEnd", false);
				settings.settingsStore.put(settings.imsi, "ruleRoamingExcludeNightTimeInterval", "");
				settings.settingsStore.put(settings.imsi, "ruleRoamingExcludeDayTimeInterval", "");
				settings.settingsStore.put(settings.imsi, "predictionMethod", newPredMethod.ordinal());
				settings.settingsStore.put(settings.imsi, "movingAvgNbDays", movingAvgNbDays);
				settings.settingsStore.put(settings.imsi, "disablerWgtIconStyle", disablerWgtStyle - 1);
				settings.settingsStore.put(-2L, "language", languageId);
				settings.settingsStore.put(-2L, "firstDayOfWeek", firstDayOfWeek);
				// The in-memory first-day-of-week cache is updated before the transaction commits.
				Util2.setFirstDayOfWeekCache(firstDayOfWeek);
				settings.settingsStore.put(settings.imsi, "roamingQuota", roamingQuota);
				if (roamingPeriodChanged) {
					settings.settingsStore.put(settings.imsi, "roamingPlanPeriodType", roamingPeriodType - 1);
					settings.settingsStore.put(settings.imsi, "roamingPlanPeriodValue", roamingPeriodValue);
					int monthStartDay = roamingPeriodType == QuotaPeriodType.THREE ?
							roamingStartCal.get(Calendar.DAY_OF_MONTH) : 1;
					settings.settingsStore.put(settings.imsi, "roamingPlanPeriodMonthStartDay", monthStartDay);
					settings.settingsStore.put(settings.imsi, "roamingPlanCurrentStartTime", roamingStartCal.getTimeInMillis());
					settings.settingsStore.put(settings.imsi, "roamingPlanTZ", roamingTimeZoneId);
				}
				settings.settingsStore.put(settings.imsi, "roamingQuotaCarryover", roamingCarryover);
				settings.settingsStore.put(settings.imsi, "roamingPrepaidQuota", roamingPrepaidQuota);
				settings.settingsStore.put(settings.imsi, "roamingPrepaidStartDate", roamingPrepaidStartDate);
				settings.settingsStore.put(settings.imsi, "roamingPrepaidNbDays", roamingPrepaidNbDays);
				settings.settingsStore.put(settings.imsi, "roamingWarnLevel", roamingWarnLevelValue);
				settings.settingsStore.put(settings.imsi, "countRoamingUsageAsLocal", countRoamingAsLocal);
				settings.settingsStore.put(settings.imsi, "hideRoamingSection", hideRoamingSection);
				settings.settingsStore.put(settings.imsi, "wifiFilterOnSsid", wifiFilterOnSsid);
				settings.settingsStore.put(settings.imsi, "wifiFilteredSsid", wifiFilteredSsid);
				settings.settingsStore.put(settings.imsi, "wifiCountedAsMobile", countWifiAsMobile);
				settings.settingsStore.put(settings.imsi, "showBillableOnly", showBillableOnly);
				settings.settingsStore.put(settings.imsi, "autoBackup", autoBackup);
				settings.settingsStore.put(-2L, "useWhiteText", useWhiteText);
				settings.settingsStore.put(-2L, "useWhiteNotifIcon", useWhiteNotifIcon);
				settings.settingsStore.put(-2L, "theme", theme);
				// setPassword is called only when the password changed.
				if (newPassword != null) {
					settings.setPassword(newPassword);
				}
				settings.settingsStore.put(settings.imsi, "smsPasswordDestPhoneNumber", passwordSmsRecipient);
				settings.settingsStore.put(-2L, "useOldCountingInterface", useOldCountingInterface);
				if (newUbaAltSrcId != null) {
					settings.settingsStore.put(-2L, "ubaAltStatsSourceId", newUbaAltSrcId);
				} else {
					settings.clearUbaAltStatsSourceId();
				}
				settings.settingsStore.put(-2L, "foregroundService", foregroundService);
				settings.settingsStore.put(-2L, "useUbaAsGlobalUsage", useUbaAsGlobalUsage);
				settings.settingsStore.put(settings.imsi, "countWimaxAsMobile", countWimaxAsMobile);
				// 0 here means no SIM is forced.
				settings.settingsStore.put(-2L, "forcedImsi", forcedSimId);
				settings.settingsStore.put(-2L, "simDisableSwitchNotifs", simDisableSwitchNotifs);
				settings.settingsStore.put(-2L, "disableUnkillableAppNotifs", disableUnkillableAppNotifs);
				settings.settingsStore.put(-2L, "disableReminderOnStart", disableReminderOnStart);
				// The side effects after this block run only once the commit is reached; an
				// exception anywhere above skips them.
				settings.settingsStore.commitTransaction();
				if (Log.isLoggable("3gwp.SettingsMgr", Log.DEBUG)) {
					Log.d("3gwp.SettingsMgr", "Saved main Settings to storage");
				}
			} catch (Exception e) {
				// Ends the transaction without committing and rethrows the failure wrapped in
				// LoggedException.
				settings.settingsStore.endTransaction();
				throw new LoggedException(e, "3gwp.SettingsMgr", "save: Failed to save settings");
			}
			
			// If password changed, have to reset PasswordChecker status.
			if (passwordChanged) {
				PasswordChecker.getInstance(this).checkedTime = 0L;
				if (Log.isLoggable("3gwp.PasswordChecker", Log.DEBUG)) {
					Log.d("3gwp.PasswordChecker", "Reset");
				}
			}

			// Tell SimCardHelper2 about new forced IMSI.
			if (forcedSimChanged) {
				// The effective SIM is the forced one when it is a valid id, otherwise the SIM
				// read before saving. The helper is told only when that SIM is not 0 and differs
				// from the previous one, so clearing the forced SIM leads to no call.
				long imsi = SimCardHelper2.isValidImsi(forcedSimId) ?
					forcedSimId :
					oldImsi;
				if (imsi != 0 && imsi != oldImsi) {
					SimCardHelper2.onImsiChanged(this, initialForcedSimId, forcedSimId);
				}
			}

			// Notify parent that global settings may have changed.
			settingsStore.clearJustInstalled();
			// The flags added below tell receivers what changed. finishWithResult sends the
			// intent, either at once or after the recount.
			Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
			// Set when stored history must be recomputed under the new settings; the user is asked
			// before that happens.
			boolean recalcDb = false;
			if (globalImplChanged) {
				intent.putExtra("globalMobileMethodChanged", true);
			}
			if (ubaImplChanged) {
				intent.putExtra("ubaMethodChanged", true);
			}
			if (roamingQuotaChanged) {
				// Menu tabs differ depending on value of roaming quota.
				sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_TABS"));
			}
			// Carries the new first day of week itself, not just a flag.
			if (firstDayOfWeekChanged) {
				intent.putExtra("firstDayOfWeekChanged", firstDayOfWeek);
				recalcDb = true;
			}
			// Do not force recomputing DB if initial setup.
			if (quotaSettingsChanged && !initialSetup) {
				intent.putExtra("mustSetStartCountingDate", true);
				recalcDb = true;
			}
			if (roamingQuotaSettingsChanged && !initialSetup) {
				intent.putExtra("mustSetRoamingStartCountingDate", true);
				recalcDb = true;
			}
			if (wifiFilteringChanged) {
				intent.putExtra("wifiFilteringChanged", true);
			}
			// A plan zone with a different whole-hour offset also needs a recount; the difference
			// itself is added to the intent only when the user confirms.
			if (hoursOffsetDiff != 0) {
				recalcDb = true;
			}
			if (reportSmsChanged) {
				intent.putExtra("mustSetSmsReportsAlarms", true);
			}
			if (disablerWgtIconStyleChanged) {
				intent.putExtra("disablerWgtIconStyleChanged", true);
			}

			// The settings are already saved at this point; the dialog decides whether the recount
			// and its broadcast happen, since the intent is only sent from the confirmation path.
			if (recalcDb) {
				// Show recalcDB confirmation.
				final Intent finalIntent = intent;
				final int finalHoursOffsetDiff = hoursOffsetDiff;
				// On confirmation the intent gets the offset difference and dbRecalcRequested,
				// DbHistoryFixer recounts in the background, and the screen finishes from its
				// result handler with the saved-settings message.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						finalIntent.putExtra("hoursOffsetDiff", finalHoursOffsetDiff);
						finalIntent.putExtra("dbRecalcRequested", true);
						// The history is recounted with the new settings before the screen closes.
						DbHistoryFixer.getInstance(RawUsageDaoImpl.getInstance(SettingsActivity.this, settingsStore),
								usageTracker, WifiUsageDaoDbImpl.getInstance(SettingsActivity.this, settingsStore))
								.fixInBackground(SettingsActivity.this, null, finalHoursOffsetDiff, new DbHistoryFixer.ResultHandler() {
									@Override
									public void onResult(Context context, OperationResult result) {
										finishWithResult(finalIntent, R.string.mSettingsSaved);
									}
								});
					}
				};
				Util2.showAlertDialog(this, onClickListener, R.string.mMustRecalcDb);
				// Keeps the screen open until the recount finishes.
				break;
			}
			// Tracked only on this direct path, not after a recount.
			Analytics.track(this, "Save Changed Settings");
			finishWithResult(intent, R.string.mSettingsSaved);
			break;
		}

		// Cancel and Up discard the form; values that onCreate wrote to storage by itself stay
		// written.
		case R.id.cancel:
		case android.R.id.home:
			Toast.makeText(this, getString(R.string.mSettingsCanceled), Toast.LENGTH_SHORT).show();
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Back behaves like cancel: the same toast, and nothing from the form is saved.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, getString(R.string.mSettingsCanceled), Toast.LENGTH_SHORT).show();
		super.onBackPressed();
	}
	
	/**
	 * Only these two flags are put in the bundle; onCreate rebinds the form from SettingsManager.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("initialSetup", initialSetup);
		outState.putBoolean("isAutoRefreshing", autoRefreshing);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds each section to the stored settings and wires the listeners that keep fields and
	 * dependent views in step. initYourPlanFields and initAdvancedOptions handle the plan and
	 * advanced sections.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.isLoggable("3gwp.SettingsActivity", Log.DEBUG)) {
			Log.d("3gwp.SettingsActivity", "SettingsActivity started");
		}
		setContentView(R.layout.settings);

		TabBuilder.applyTitle(this, TabBuilder.getTitle((Context)this, R.string.settingsTitle), true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.g3wGreen)));
		
		// Get initial values from saved state, or else from Intent argument.
		Intent intent = getIntent();
		// Saved state wins over launch extras; with neither, both flags are false.
		Bundle args = savedInstanceState != null ?
			savedInstanceState :
			intent != null ?
				intent.getExtras() : null;
		if (args != null) {
			initialSetup = args.getBoolean("initialSetup", false);
			autoRefreshing = args.getBoolean("isAutoRefreshing", false);
		} else {
			autoRefreshing = false;
			initialSetup = false;
		}
		this.settingsStore = SettingsManager.getInstance(this);
		this.usageTracker = BillingRules.create(this, settingsStore, null); 
		this.refresher = AutoRefresher.getInstance(this);
		
		// Touching the scroll area gives it focus, so a focused text field loses focus. Returning
		// false lets the touch still scroll.
		ScrollView scrollView = (ScrollView)findViewById(R.id.scroll);
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); 
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
			    v.requestFocusFromTouch();
			    return false;
			}
		});

		nowMs = System.currentTimeMillis();

		// "Your Plan" section, must be done before "Prediction" section.
		initYourPlanFields();
		
		// "Billing Rules"
		final CheckBox cbRuleExcludeApps = (CheckBox)findViewById(R.id.cbRuleExcludeApps);
		TextView tvExcludedAppList = (TextView)findViewById(R.id.etRuleExcludedAppList);
		// When usage by app is unsupported, the app exclusion controls are hidden.
		if (AppUsageManager.isSupported()) {
			String excludedAppList = AppExclusions.getInstance(this, AppUsageManager.getInstance(this, settingsStore)).getExcludedAppList();
			// An empty list shows the "none" text and leaves the box unchecked.
			boolean appExclusionRuleUnset = excludedAppList.length() == 0;
			tvExcludedAppList.setText(appExclusionRuleUnset ? 
					(String)getText(R.string.ruleExcludeAppsNone) :
					excludedAppList);
			cbRuleExcludeApps.setChecked(!appExclusionRuleUnset);
		} else {
			cbRuleExcludeApps.setVisibility(View.GONE);
			tvExcludedAppList.setVisibility(View.GONE);
		}
		// The box itself is passed to editExcludedApps, so that call can update it.
		cbRuleExcludeApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Let the user edit the list of excluded apps.
				AppExclusions.getInstance(SettingsActivity.this, AppUsageManager.getInstance(SettingsActivity.this, settingsStore))
						.editExcludedApps(cbRuleExcludeApps);
			}
		});
		
		// Rule: "Ignore incoming/outgoing traffic".
		ruleIgnoreUploadsBox = (CheckBox)findViewById(R.id.cbRuleIgnoreUploads);
		ruleIgnoreUploadsBox.setChecked(settingsStore.isLocalIgnoreUploads());

		// Rule: "Discard traffic...in 2G networks".
		ruleIgnore2gBox = (CheckBox)findViewById(R.id.cbRuleIgnore2g);
		ruleIgnore2gBox.setChecked(settingsStore.isLocalIgnore2G());

		// Rule: "Discard traffic...in 4G networks".
		ruleIgnore4gBox = (CheckBox)findViewById(R.id.cbRuleIgnore4g);
		ruleIgnore4gBox.setChecked(settingsStore.isLocalIgnore4G());
		
		// Rule: "Round up"
		roundUpBox = (CheckBox)findViewById(R.id.cbRuleRoundUp);
		// The package-size row is visible only while the round-up box is checked.
		final LinearLayout llRoundUpParams = (LinearLayout)findViewById(R.id.llRuleRoundUpParams);
		boolean countInPackages = settingsStore.isLocalCountInPackages();
		roundUpBox.setChecked(countInPackages);
		llRoundUpParams.setVisibility(countInPackages ? View.VISIBLE : View.GONE);

		// Rule: "On overflow, round up total usage".
		roundupTotalBox = (CheckBox)findViewById(R.id.cbRoundupTotal);
		roundupTotalBox.setChecked(settingsStore.isLocalRoundupTotal());
		// Read here because both the enforce description and the package size field below need it.
		int packageSize = settingsStore.getLocalPackageSize();
		
		// Rule: "Enforce minimum usage".
		enforceMinimumUsageBox = (CheckBox)findViewById(R.id.cbEnforceMinimumUsage);
		enforceMinimumUsageBox.setChecked(settingsStore.isLocalEnforceMinimumUsage());
		final TextView tvEnforceMinimumUsageDesc = (TextView)findViewById(R.id.tvEnforceMinimumUsageDesc);
		// The package size fills both placeholders of the description.
		tvEnforceMinimumUsageDesc.setText(getString(R.string.enforceMinimumUsageDesc, packageSize, packageSize));

		// Rule: "Ignore short-duration connections".
		ignoreShortCxBox = (CheckBox)findViewById(R.id.cbIgnoreShortCx);
		ignoreShortCxBox.setChecked(settingsStore.isLocalIgnoreShortCx());
		
		// Rule: "Ignore 3g->Wifi transition".
		ignore3gToWifiBox = (CheckBox)findViewById(R.id.cbIgnore3gToWifi);
		ignore3gToWifiBox.setChecked(settingsStore.isLocalIgnore3gToWifiDx());

		// Package size.
		packageSizeEdit = (EditText)findViewById(R.id.etPackageSize);
		packageSizeEdit.setText(Integer.toString(packageSize));
		// Keeps the description in step with the typed size; text that does not parse shows "X"
		// instead.
		packageSizeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Update enforce message.
			@Override
			public final void afterTextChanged(Editable s) {
				String pkgSize;
				try {
					pkgSize = Integer.toString(INTEGER_FORMAT.get().parse(s.toString()).intValue());
				} catch (ParseException e) {
					pkgSize = "X";
				}
				tvEnforceMinimumUsageDesc.setText(getString(R.string.enforceMinimumUsageDesc, pkgSize, pkgSize));
			}
		});
		roundUpBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				llRoundUpParams.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		// Short connection duration.
		shortCxMaxDurationEdit = (EditText)findViewById(R.id.etShortCxMaxDuration);
		shortCxMaxDuration = settingsStore.getLocalShortCxMaxDuration();
		shortCxMaxDurationEdit.setText(Integer.toString(shortCxMaxDuration));
		((Button)findViewById(R.id.bCxDurationMinus)).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The decrement never goes below 0.
					if (--shortCxMaxDuration < 0)
						shortCxMaxDuration = 0;
					shortCxMaxDurationEdit.setText(Integer.toString(shortCxMaxDuration));
				}
		});
		((Button)findViewById(R.id.bCxDurationPlus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no upper limit here, and Save does not range-check the duration.
				++shortCxMaxDuration;
				shortCxMaxDurationEdit.setText(Integer.toString(shortCxMaxDuration));
			}
		});
		
		// Rule: "Exclude time periods".
		excludeTimePeriodsBox = (CheckBox)findViewById(R.id.cbExcludeTimePeriods);
		final LinearLayout llExcludeTimePeriodParams = (LinearLayout)findViewById(R.id.llExcludeTimePeriodParams);
		excludeNightIntervalBox = (CheckBox)findViewById(R.id.cbExcludeNightTimeInterval);
		excludeDayIntervalBox = (CheckBox)findViewById(R.id.cbExcludeDayTimeInterval);
		excludeWeekEndBox = (CheckBox)findViewById(R.id.cbExcludeWeekEnd);
		// Requires API level 5 to access TimeZone.
		if (Build.VERSION.SDK_INT < 5) {
			excludeTimePeriodsBox.setVisibility(View.GONE);
			findViewById(R.id.tvExcludeTimePeriodsDesc).setVisibility(View.GONE);
			llExcludeTimePeriodParams.setVisibility(View.GONE);
		} else {
			// The zone is read once here, so the hour labels keep this zone even if the plan zone
			// is changed later on the screen.
			final TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			// Night interval exclusion.
			nightExcludeInterval = settingsStore.getLocalExcludeNightTimeInterval();
			// A non-empty stored interval means the exclusion is on.
			excludeNightIntervalBox.setChecked(nightExcludeInterval.length() > 0);
			// Note: -1 means parsing error.
			int[] excludedHours = ExclTimePeriodRule.parseHourRange(nightExcludeInterval); 
			nightStartHour = excludedHours[0];
			nightEndHour = excludedHours[1];
			// Without a usable stored range, night defaults to 20 to 8 and, below, day to 6 to 20.
			if (nightStartHour == -1) {
				nightStartHour = 20;
				nightEndHour = 8;
			}
			setNightIntervalLabel(excludeNightIntervalBox, tz);
			
			// Day interval exclusion.
			dayExcludeInterval = settingsStore.getLocalExcludeDayTimeInterval();
			excludeDayIntervalBox.setChecked(dayExcludeInterval.length() > 0);
			int[] excludedDayHours = ExclTimePeriodRule.parseHourRange(dayExcludeInterval);
			dayStartHour = excludedDayHours[0];
			dayEndHour = excludedDayHours[1];
			if (dayStartHour == -1) {
				dayStartHour = 6;
				dayEndHour = 20;
			}
			setDayIntervalLabel(excludeDayIntervalBox, tz);
			
			// Week-end exclusion.
			boolean excludeWeekEnd = settingsStore.isLocalExcludeWeekEnd();
			excludeWeekEndBox.setChecked(excludeWeekEnd);

			boolean excludeTimePeriods = nightExcludeInterval.length() > 0 ||
				dayExcludeInterval.length() > 0 ||
				excludeWeekEnd;
			excludeTimePeriodsBox.setChecked(excludeTimePeriods);
			llExcludeTimePeriodParams.setVisibility(excludeTimePeriods ? View.VISIBLE : View.GONE);

			// Night seek bar indexes 0 to 20 count hours from 16:00, so the bar spans 16:00 to
			// 12:00 the next day; 20:00 maps to 4 and 8:00 to 16.
			RangeSeekBar2<Integer> rangeSeekbar = new RangeSeekBar2<Integer>(0, 20, this);
			rangeSeekbar.setNotifyWhileDragging(true);
			rangeSeekbar.setSelectedMinValue(hourToRangeIndex(nightStartHour));
			rangeSeekbar.setSelectedMaxValue(hourToRangeIndex(nightEndHour));
			rangeSeekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar2.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar2<?> bar, Integer minValue, Integer maxValue) {
					nightStartHour = rangeIndexToHour(minValue);
					nightEndHour = rangeIndexToHour(maxValue);
					setNightIntervalLabel(excludeNightIntervalBox, tz);
				}
			});
			((LinearLayout)findViewById(R.id.llExcludeNightTimeInterval)).addView(rangeSeekbar);
			
			// Day seek bar indexes are the hours themselves, 0 to 24.
			rangeSeekbar = new RangeSeekBar2<Integer>(0, 24, this);
			rangeSeekbar.setNotifyWhileDragging(true);
			rangeSeekbar.setSelectedMinValue(dayStartHour + 0);
			rangeSeekbar.setSelectedMaxValue(dayEndHour + 0);
			rangeSeekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar2.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar2<?> bar, Integer minValue, Integer maxValue) {
					dayStartHour = dayRangeIndexToHour(minValue);
					dayEndHour = dayRangeIndexToHour(maxValue);
					setDayIntervalLabel(excludeDayIntervalBox, tz);
				}
			});
			((LinearLayout)findViewById(R.id.llExcludeDayTimeInterval)).addView(rangeSeekbar);
			
			excludeTimePeriodsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Cannot be unchecked while a period is still excluded: the hidden boxes would be saved.
					if (!isChecked && (excludeNightIntervalBox.isChecked() || excludeDayIntervalBox.isChecked()
							|| excludeWeekEndBox.isChecked())) {
						buttonView.setChecked(true);
					} else {
						llExcludeTimePeriodParams.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
		
		// Notification summary.
		int alertValue = settingsStore.getNotifUsageDisplayMode(); 
		alertUsageModeSpinner = (Spinner)findViewById(R.id.spAlertUsageModeSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.alertUsageMode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertUsageModeSpinner.setAdapter(adapter);
		// Positions are the display mode minus one. updateWarnLevelLabels then fills both
		// warn-level fields for this mode.
		alertUsageModeSpinner.setSelection(alertValue - 1);
		updateWarnLevelLabels(alertValue);
		// For now, make visibility of roaming alert widgets depend on non-zero roaming quota.
		((LinearLayout)findViewById(R.id.roamingAlert)).setVisibility(settingsStore.getRoamingQuota() != 0 ?
				View.VISIBLE : View.GONE);
		// Changing the mode refills both warn-level fields from the stored levels, so a level
		// typed before switching modes is replaced.
		alertUsageModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				updateWarnLevelLabels(NotifUsageDisplayMode.getValues()[position]);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// Notification icon.
		notifIconVisibilitySpinner = (Spinner)findViewById(R.id.spNotifIconVisibility);
		adapter = ArrayAdapter.createFromResource(
				this,
				R.array.notifIconVisibility,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notifIconVisibilitySpinner.setAdapter(adapter);
		notifIconVisibilitySpinner.setSelection(settingsStore.getNotifIconVisibility() - 1);
		
		// Hide notification on secure lock screen.
		notifHideOnSecureLockBox = (CheckBox)findViewById(R.id.cbNotifHideOnSecureLockScreen);
		notifHideOnSecureLockBox.setChecked(settingsStore.isNotifHideOnSecureLockScreen());

		// Show 'hide on secure lock screen' option only if API level >= Lollipop.
		((LinearLayout)findViewById(R.id.llNotifHideOnSecureLockScreen)).setVisibility(
				AppConstants.sdkVersion >= 21 ?
					View.VISIBLE :
					View.GONE);
		
		vibrateBox = (CheckBox)findViewById(R.id.cbVibrate);
		vibrateBox.setChecked(settingsStore.shouldVibrate());
		
		sendAlertSmsBox = (CheckBox)findViewById(R.id.cbSendAlertSms);
		final LinearLayout llSmsAlertTo = (LinearLayout)findViewById(R.id.llSmsAlertTo);
		boolean sendSmsAlert = settingsStore.isSmsAlertsOn();
		sendAlertSmsBox.setChecked(sendSmsAlert);
		alertSmsRecipientEdit = (EditText)findViewById(R.id.etAlertSmsRecipient);
		alertSmsRecipientEdit.setText(settingsStore.getSmsAlertsDestPhoneNumber());
		// Uncheck if SMS extension no longer installed.
		uncheckIfNoPermission(sendAlertSmsBox);
		// Show dialog to ask for Sms Extension.
		sendAlertSmsBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (!requestSmsExtension(R.string.smsTypeAlert)) {
					sendAlertSmsBox.setChecked(false);
				}
			}
		});
		// The recipient row's enabled state follows changes of the box.
		sendAlertSmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTreeEnabledCopy(llSmsAlertTo, isChecked);
			}
		});

		// Roaming quota.
		final LinearLayout sectionRoamingQuota = (LinearLayout)findViewById(R.id.sectionRoamingQuota);
		long roamingQuota = settingsStore.getRoamingQuota();
		// A stored roaming quota of 0 means unlimited.
		boolean unlimitedRoamingQuota = roamingQuota == 0;
		roamingQuotaUnlimitedBox = (CheckBox)findViewById(R.id.cbRoamingQuotaUnlimited);
		roamingQuotaUnlimitedBox.setChecked(unlimitedRoamingQuota);
		// Split into value and unit.
		String[] roamingQuotaTokens = Util2.formatFileSize(roamingQuota).split(" ");
		assert roamingQuotaTokens.length == 2;
		String quotaLabel = roamingQuotaTokens[0];
		String quotaUnit = roamingQuotaTokens[1];
		// When the amount part is "0", the unit spinner is preset to MB instead of the formatted
		// unit; the carryover and prepaid fields follow the same rule.
		roamingQuotaUnitIndex = UsageReportsActivity.indexOfVolumeUnit(roamingQuotaTokens[0].equals("0") ? "MB" : quotaUnit);
		assert roamingQuotaUnitIndex != -1;
		roamingQuotaMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingQuotaUnitIndex);
		this.roamingQuotaEdit = (EditText)findViewById(R.id.roamingQuota);
		roamingQuotaEdit.setText(quotaLabel);
		roamingQuotaEdit.setEnabled(!unlimitedRoamingQuota);
		final Spinner roamingQuotaUnitSpinner = (Spinner)findViewById(R.id.unitSpinner4);
		adapter = ArrayAdapter.createFromResource(
				this,
				R.array.volumeUnits,
				android.R.layout.simple_spinner_item);
		roamingQuotaUnitSpinner.setAdapter(adapter);
		roamingQuotaUnitSpinner.setSelection(roamingQuotaUnitIndex);
		roamingQuotaUnitSpinner.setEnabled(!unlimitedRoamingQuota);
		// Each unit spinner listener updates its index and byte multiplier together, and only when
		// the selection actually changed.
		roamingQuotaUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != roamingQuotaUnitIndex) {
					roamingQuotaUnitIndex = (int)id;
					roamingQuotaMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingQuotaUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		final LinearLayout llRoamingQuotaCarryover = (LinearLayout)findViewById(R.id.llRoamingQuotaCarryover);
		llRoamingQuotaCarryover.setVisibility(unlimitedRoamingQuota ? View.GONE : View.VISIBLE);
		this.roamingQuotaCarryoverEdit = (EditText)findViewById(R.id.etRoamingQuotaCarryover);
		// Keep the keyboard closed until the field is touched.
		final int carryoverInputType = roamingQuotaCarryoverEdit.getInputType();
		// An input type of 0 keeps the keyboard from opening. The first touch restores the
		// original type and removes the listener, and returning false lets the touch go on to the
		// field.
		roamingQuotaCarryoverEdit.setInputType(0);
		roamingQuotaCarryoverEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				roamingQuotaCarryoverEdit.setInputType(carryoverInputType);
				roamingQuotaCarryoverEdit.setOnTouchListener(null);
				return false;
			}
		});
		String[] roamingCarryoverTokens = Util2.formatFileSize(settingsStore.getRoamingQuotaCarryover()).split(" ");
		assert roamingCarryoverTokens.length == 2;
		String carryoverStr = roamingCarryoverTokens[0];
		String carryoverUnitStr = roamingCarryoverTokens[1];
		roamingCarryoverUnitIndex = UsageReportsActivity.indexOfVolumeUnit(
				roamingCarryoverTokens[0].equals("0") ? "MB" : carryoverUnitStr);
		assert roamingCarryoverUnitIndex != -1;
		roamingCarryoverMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingCarryoverUnitIndex);
		roamingQuotaCarryoverEdit.setText(carryoverStr);
		Spinner roamingCarryoverUnitSpinner = (Spinner)findViewById(R.id.unitSpinner5);
		// Reuses the volume-unit adapter created for the roaming quota spinner.
		roamingCarryoverUnitSpinner.setAdapter(adapter);
		roamingCarryoverUnitSpinner.setSelection(roamingCarryoverUnitIndex);
		roamingCarryoverUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != roamingCarryoverUnitIndex) {
					roamingCarryoverUnitIndex = (int)id;
					roamingCarryoverMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingCarryoverUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		final LinearLayout llRoamingPeriodParams = (LinearLayout)findViewById(R.id.llRoamingPeriod);
		llRoamingPeriodParams.setVisibility(unlimitedRoamingQuota ? View.GONE : View.VISIBLE);
		this.roamingPeriodValueEdit = (EditText)findViewById(R.id.roamingPeriodValue);
		roamingPeriodValue = this.settingsStore.getRoamingPlanPeriodValue();
		roamingPeriodValueEdit.setText(Integer.toString(roamingPeriodValue));
		// Keeps the roamingPeriodValue field current; Save parses the text field again itself.
		roamingPeriodValueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public final void afterTextChanged(Editable s) {
				try {
					roamingPeriodValue = INTEGER_FORMAT.get().parse(roamingPeriodValueEdit.getText().toString()).intValue();
				} catch (ParseException e) {
					// Ignore, will check if fields are correctly set when clicking 'OK'.
				}
			}
		});
		this.roamingPeriodSpinner = (Spinner)findViewById(R.id.roamingPeriodSpinner);
		ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(
				this,
				R.array.periods,
				android.R.layout.simple_spinner_item);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roamingPeriodSpinner.setAdapter(periodAdapter);
		roamingPeriodIndex = this.settingsStore.getRoamingPlanPeriodType() - 1;
		roamingPeriodSpinner.setSelection(roamingPeriodIndex);
		final Button bSetRoamingStartDate = (Button)findViewById(R.id.bPickRoamingStartDate);
		roamingPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != roamingPeriodIndex) {
					roamingPeriodIndex = (int)id;
					// When the period type changes, the start-date button is redrawn but its
					// calendar stays the same.
					bSetRoamingStartDate.setText(formatDateAndTime(roamingStartCal));
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		roamingStartCal = settingsStore.getRoamingStartCalendar();
		bSetRoamingStartDate.setText(formatDateAndTime(roamingStartCal));
		bSetRoamingStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Time can be picked here, unlike the prepaid pickers, which open with time
				// switched off.
				showDateTimePicker(roamingStartCal, true, new DateSetListener() {
					@Override
					public final void onDateSet(Calendar calendar) {
						bSetRoamingStartDate.setText(formatDateAndTime(roamingStartCal = calendar));
					}
				});
			}
		});
		
		((TextView)findViewById(R.id.roamingTimeZoneDesc)).setText(getString(R.string.roamingTimeZoneDesc, timeZoneId));
		
		// Remaining roaming quota, proposed as carryover.
		long roamingCarryoverRemaining = usageTracker.getRemainingRoamingQuota();
		// The roaming quota still remaining in the current period is shown as a suggested
		// carryover.
		final TextView carryoverDesc = (TextView)findViewById(R.id.roamingQuotaCarryoverDesc);
		carryoverDesc.setText(Util2.formatHtml(this, R.string.quotaCarryoverDesc, 
											Util2.formatFileSize(roamingCarryoverRemaining)));
		// Show contextual help when clicking button on lhs of description.
		ImageView ivCarryoverHelp = (ImageView)findViewById(R.id.ivRoamingQuotaCarryoverDesc);
		ivCarryoverHelp.setImageResource(android.R.drawable.ic_dialog_info);
		// The help text starts hidden, and the info icon toggles it with haptic feedback.
		carryoverDesc.setVisibility(View.GONE);
		ivCarryoverHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				carryoverDesc.setVisibility(carryoverDesc.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
			}
		});
		
		// Roaming prepaid quota.
		final LinearLayout llRoamingPrepaidQuota = (LinearLayout)findViewById(R.id.llRoamingPrepaidQuota);
		llRoamingPrepaidQuota.setVisibility(unlimitedRoamingQuota ? View.GONE : View.VISIBLE);
		long prepaidQuota = settingsStore.getRoamingPrepaidQuota();
		this.roamingPrepaidEnabled = prepaidQuota > 0;
		this.roamingPrepaidQuotaEdit = (EditText)findViewById(R.id.roamingPrepaidQuota);
		this.roamingPrepaidNbDaysEdit = (EditText)findViewById(R.id.roamingPrepaidNbDays);
		final LinearLayout llRoamingPrepaidParams = (LinearLayout)findViewById(R.id.roamingPrepaidParams);
		// The prepaid parameters are enabled only while the stored amount is positive.
		setLayoutEnabledIfPositive(llRoamingPrepaidParams, prepaidQuota);
		final Button bSetRoamingPrepaidStartDate = (Button)findViewById(R.id.bPickRoamingPrepaidStartDate);
		// Keep the keyboard closed until the field is touched.
		final int prepaidInputType = roamingPrepaidQuotaEdit.getInputType();
		roamingPrepaidQuotaEdit.setInputType(0);
		roamingPrepaidQuotaEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				roamingPrepaidQuotaEdit.setInputType(prepaidInputType);
				roamingPrepaidQuotaEdit.setOnTouchListener(null);
				return false;
			}
		});
		String[] prepaidTokens = Util2.formatFileSize(prepaidQuota).split(" ");
		assert prepaidTokens.length == 2;
		String prepaidStr = prepaidTokens[0];
		String prepaidUnitStr = prepaidTokens[1];
		roamingPrepaidUnitIndex = UsageReportsActivity.indexOfVolumeUnit(
				prepaidTokens[0].equals("0") ? "MB" : prepaidUnitStr);
		assert roamingPrepaidUnitIndex != -1;
		roamingPrepaidMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingPrepaidUnitIndex);
		roamingPrepaidQuotaEdit.setText(prepaidStr);
		roamingPrepaidQuotaEdit.addTextChangedListener(new TextWatcher() {
			// Handler to disable buttons when quota is set to 0.
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables the prepaid parameters from the typed amount on every change. Only a
				// change from zero to positive resets the start date to nowMs in the roaming
				// plan's zone.
				boolean prepaidQuotaSet = setLayoutEnabledByAmount(llRoamingPrepaidParams, s.toString());
				if (prepaidQuotaSet && !roamingPrepaidEnabled) {
					// Init start date.
					roamingPrepaidStartCal = Util2.getCalendarAt(nowMs, roamingStartCal.getTimeZone());
					bSetRoamingPrepaidStartDate.setText(Util2.formatMediumDate(roamingPrepaidStartCal));
				}
				roamingPrepaidEnabled = prepaidQuotaSet;
			}
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public final void afterTextChanged(Editable s) {}
		});
		// The roaming prepaid start is shown in the plan zone named by timeZoneId.
		roamingPrepaidStartCal = Util2.getCalendarAt(settingsStore.getRoamingPrepaidStartDate(), TimeZone.getTimeZone(timeZoneId));
		bSetRoamingPrepaidStartDate.setText(Util2.formatMediumDate(roamingPrepaidStartCal));
		bSetRoamingPrepaidStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDateTimePickerDefault(roamingPrepaidStartCal, new DateSetListener() {
					@Override
					public final void onDateSet(Calendar calendar) {
						bSetRoamingPrepaidStartDate.setText(Util2.formatMediumDate(
								(roamingPrepaidStartCal = calendar)));
					}
				});
			}
		});
		
		int roamingPrepaidNbDays = settingsStore.getRoamingPrepaidNbDays();
		roamingPrepaidNbDaysEdit.setText(Integer.toString(roamingPrepaidNbDays));
		Spinner roamingPrepaidUnitSpinner = (Spinner)findViewById(R.id.unitSpinner7);
		roamingPrepaidUnitSpinner.setAdapter(adapter);
		roamingPrepaidUnitSpinner.setSelection(roamingPrepaidUnitIndex);
		roamingPrepaidUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != roamingPrepaidUnitIndex) {
					roamingPrepaidUnitIndex = (int)id;
					roamingPrepaidMultiplier = UsageReportsActivity.volumeUnitMultiplier(roamingPrepaidUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		// Show contextual help when clicking button on lhs of description.
		final TextView prepaidDesc = (TextView)findViewById(R.id.roamingPrepaidQuotaDesc);
		ImageView prepaidHelp = (ImageView)findViewById(R.id.ivRoamingPrepaidQuotaDesc);
		prepaidHelp.setImageResource(android.R.drawable.ic_dialog_info);
		prepaidDesc.setVisibility(View.GONE);
		prepaidHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				prepaidDesc.setVisibility(prepaidDesc.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
			}
		});
		
		final LinearLayout llRoamingAlert = (LinearLayout)findViewById(R.id.roamingAlert);
		final LinearLayout llRoamingQuotaUsed = (LinearLayout)findViewById(R.id.llAutoDisableOnRoamingQuotaUsed);
		final LinearLayout llDayRoamingQuotaUsed = (LinearLayout)findViewById(R.id.llAutoDisableOnDayRoamingQuotaUsed);
		// Unlimited hides the roaming alert, period, carryover and prepaid rows, and disables the
		// amount and its unit.
		roamingQuotaUnlimitedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				roamingQuotaEdit.setEnabled(!isChecked);
				roamingQuotaUnitSpinner.setEnabled(!isChecked);
				int visibility = isChecked ? View.GONE : View.VISIBLE;
				llRoamingAlert.setVisibility(visibility);
				llRoamingPeriodParams.setVisibility(visibility);
				llRoamingQuotaCarryover.setVisibility(visibility);
				llRoamingPrepaidQuota.setVisibility(visibility);
				// Roaming auto-disabling needs a roaming quota of its own.
				int autoDisableVisibility = isChecked || countRoamingAsLocalBox.isChecked() ? View.GONE : View.VISIBLE;
				llRoamingQuotaUsed.setVisibility(autoDisableVisibility);
				llDayRoamingQuotaUsed.setVisibility(autoDisableVisibility);
			}
		});
		
		// Counting roaming as local hides the whole roaming quota section and the hide-roaming
		// option.
		countRoamingAsLocalBox = (CheckBox)findViewById(R.id.cbCountRoamingAsLocal);
		boolean useLocalParamsForRoaming = settingsStore.isCountRoamingUsageAsLocal();
		countRoamingAsLocalBox.setChecked(useLocalParamsForRoaming);
		sectionRoamingQuota.setVisibility(useLocalParamsForRoaming ?
				View.GONE :
				View.VISIBLE);
		final LinearLayout llHideRoamingSection = (LinearLayout)findViewById(R.id.llHideRoamingSection);
		llHideRoamingSection.setVisibility(useLocalParamsForRoaming ?
				View.GONE :
				View.VISIBLE);
		countRoamingAsLocalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sectionRoamingQuota.setVisibility(isChecked ?
						View.GONE :
						View.VISIBLE);
				llHideRoamingSection.setVisibility(isChecked ?
						View.GONE :
						View.VISIBLE);
				// The roaming auto-disable rows need both boxes clear, the same rule as in the
				// unlimited listener.
				int autoDisableVisibility = isChecked || roamingQuotaUnlimitedBox.isChecked() ? View.GONE : View.VISIBLE;
				llRoamingQuotaUsed.setVisibility(autoDisableVisibility);
				llDayRoamingQuotaUsed.setVisibility(autoDisableVisibility);
			}
		});
		
		// Hide 'Roaming' menu section.
		this.hideRoamingSectionBox = (CheckBox)findViewById(R.id.cbHideRoamingSection);
		hideRoamingSectionBox.setChecked(settingsStore.isHideRoamingSection());
		
		// WIFI SSID filtering.
		wifiFilterOnSsid = this.settingsStore.isWifiFilterOnSsid();
		wifiFilteredSsid = this.settingsStore.getWifiFilteredSsid();
		final List<String> ssids = NetInterfaces.getKnownSsids(this, wifiFilteredSsid);
		boolean ssidsAvailable = !ssids.isEmpty();
		CheckBox countOnlyForSsidBox = (CheckBox)findViewById(R.id.cbCountOnlyForSsid);
		// Without known SSIDs the filter controls are disabled, and the stored filter values pass
		// through Save unchanged.
		countOnlyForSsidBox.setEnabled(ssidsAvailable);
		final Spinner ssidSpinner = (Spinner)findViewById(R.id.spSsid);
		ssidSpinner.setEnabled(ssidsAvailable);
		findViewById(R.id.tvCountOnlyForSsidDesc).setEnabled(ssidsAvailable);
		if (ssidsAvailable) {
			countOnlyForSsidBox.setChecked(wifiFilterOnSsid);

			ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, 
					ssids.toArray(new String[ssids.size()]));
			ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ssidSpinner.setAdapter(ssidAdapter);
			if (wifiFilterOnSsid) {
				ssidSpinner.setSelection(ssids.indexOf(wifiFilteredSsid));
			}

			// Checking takes the SSID currently shown in the spinner. Unchecking leaves
			// wifiFilteredSsid as it was, and Save ignores it while the filter is off.
			countOnlyForSsidBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
					wifiFilterOnSsid = isChecked;
					if (isChecked) {
						wifiFilteredSsid = (String)ssidSpinner.getSelectedItem();
					}
				}
			});
			
			ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					wifiFilteredSsid = (String)ssidSpinner.getSelectedItem();
				}
				@Override
				public final void onNothingSelected(AdapterView<?> parent) { }
			});  
		}

		// Global WIFI counting.
		countWifiAsMobileBox = (CheckBox)findViewById(R.id.cbCountWifiAsMobile);
		countWifiAsMobileBox.setChecked(settingsStore.isWifiCountedAsMobile());
		
		// Mobile network disablers.
		NetworkDisablerManager disablingFactory = NetworkDisablerManager.getInstance(this, settingsStore);
		// initDisablers runs before the availability and active-disabler queries below.
		disablingFactory.initDisablers(this);
		final NetworkDisabler builtinDisabler = disablingFactory.getBuiltInDisabler();

		TextView tvAutoDisableWarn = (TextView)findViewById(R.id.tvWarnNoDisableOnLollipop);
		Button bInstall = (Button)findViewById(R.id.bInstallOrUninstallDisabler);
		boolean showAutoDisableWarn = false;
		boolean showInstallButton;
		// From Lollipop on, the built-in disabler needs root: propose installing or uninstalling it.
		if (AppConstants.sdkVersion >= 21 && builtinDisabler instanceof NetworkRootDisabler) {
			final NetworkRootDisabler rootDisabler = (NetworkRootDisabler)builtinDisabler;
			// Decided once here; the button keeps offering install or uninstall until the screen
			// is opened again.
			final boolean needsInstall = !rootDisabler.isServiceInstalled();
			int textId;
			if (needsInstall) {
				showAutoDisableWarn = true;
				textId = R.string.bidInstallDisablerNeedsRoot;
			} else {
				textId = R.string.bidUninstallDisabler;
			}
			bInstall.setText(textId);
			bInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (needsInstall) {
						rootDisabler.showInstallOffer(SettingsActivity.this, 0);
					} else {
						NetworkRootDisabler.showUninstallOffer(SettingsActivity.this);
					}
				}
			});
			showInstallButton = true;
		} else {
			showInstallButton = false;
		}
		tvAutoDisableWarn.setVisibility(showAutoDisableWarn ?
				View.VISIBLE :
				View.GONE);
		bInstall.setVisibility(showInstallButton ? View.VISIBLE : View.GONE);
		
		final NetworkDisabler apndroidDisabler = disablingFactory.getDisabler(AutoDisableTechnology.APNDROID);
		final NetworkDisabler juiceDefenderDisabler = disablingFactory.getDisabler(AutoDisableTechnology.JUICEDEFENDER);
		// Availability is read once and reused by the radio listeners below.
		final boolean builtinDisablerAvailable = builtinDisabler.isAvailable(); 
		final boolean apndroidDisablerAvailable = apndroidDisabler.isAvailable();
		final boolean juiceDefenderDisablerAvailable = juiceDefenderDisabler.isAvailable();

		// Controls for mobile network automatic disabling.
		this.autoDisableMobileNetworkBox = (CheckBox)findViewById(R.id.cbAutoDisableMobileNetwork);
		this.builtinDisablerRadio = (RadioButton)findViewById(R.id.rbBuiltinDisabler);
		this.apnDroidRadio = (RadioButton)findViewById(R.id.rbApnDroid);
		this.juiceDefenderRadio = (RadioButton)findViewById(R.id.rbJuiceDefender);
		this.disablerEnabled = settingsStore.isAutoDisableMobileNetwork();
		AutoDisableTechnology autoDisableMobileTechnology = settingsStore.getAutoDisableTechnology();
		this.disabler = disablingFactory.getActiveDisabler();
		// Without an active disabler, auto-disabling is turned off and UNKNOWN is written to
		// storage at once, outside the OK transaction, so cancelling does not restore it.
		if (this.disabler == null) {
			// No usable disabler: disable auto-disabling.
			disablerEnabled = false;
			settingsStore.clearAutoDisableMobileNetwork();
			autoDisableMobileTechnology = AutoDisableTechnology.UNKNOWN;
			settingsStore.settingsStore.put(settingsStore.imsi, "autoDisableTechnology", autoDisableMobileTechnology.ordinal());
			disablingFactory.resetAll();
		}
		
		// With no disabler available at all, the master box is also disabled and the setting is
		// cleared in storage.
		if (!disablingFactory.hasAvailableDisabler()) {
			autoDisableMobileNetworkBox.setEnabled(false);
			disablerEnabled = false;
			settingsStore.clearAutoDisableMobileNetwork();
			disablingFactory.resetAll();
		}

		autoDisableMobileNetworkBox.setChecked(disablerEnabled);
		builtinDisablerRadio.setEnabled(disablerEnabled && builtinDisablerAvailable);
		// A radio is checked only when it matches the stored technology and that disabler is
		// available, so a stored but unavailable choice leaves no radio checked.
		builtinDisablerRadio.setChecked(autoDisableMobileTechnology == AutoDisableTechnology.BUILTIN && builtinDisablerAvailable);
		apnDroidRadio.setEnabled(disablerEnabled && apndroidDisablerAvailable);
		apnDroidRadio.setChecked(autoDisableMobileTechnology == AutoDisableTechnology.APNDROID && apndroidDisablerAvailable);
		juiceDefenderRadio.setEnabled(disablerEnabled && juiceDefenderDisablerAvailable);
		juiceDefenderRadio.setChecked(autoDisableMobileTechnology == AutoDisableTechnology.JUICEDEFENDER && juiceDefenderDisablerAvailable);
		boolean unlimited = settingsStore.getRoamingQuota() == 0;
		final LinearLayout llQuotaUsed = (LinearLayout)findViewById(R.id.llAutoDisableOnQuotaUsed);
		final LinearLayout llRoamingQuotaUsed1 = (LinearLayout)findViewById(R.id.llAutoDisableOnRoamingQuotaUsed);
		final LinearLayout dayQuotaUsed = (LinearLayout)findViewById(R.id.llAutoDisableOnDayQuotaUsed);
		final LinearLayout llDayRoamingQuotaUsed1 = (LinearLayout)findViewById(R.id.llAutoDisableOnDayRoamingQuotaUsed);
		autoDisableOnQuotaUsedBox = (CheckBox)findViewById(R.id.cbAutoDisableOnQuotaUsed);
		autoDisableOnQuotaUsedBox.setChecked(settingsStore.isAutoDisableOnQuotaUsed());
		this.autoDisableLevelEdit = (EditText)findViewById(R.id.etAutoDisableLevel);
		autoDisableLevelEdit.setText(Integer.toString(settingsStore.getAutoDisableQuotaThresholdPct()));
		setTreeEnabledCopy(llQuotaUsed, disablerEnabled);
		
		// The roaming auto-disable rows are hidden when the roaming quota is unlimited or counted
		// as local, matching the two listeners above.
		boolean roamingSectionHidden = unlimited || countRoamingAsLocalBox.isChecked();
		autoDisableOnRoamingQuotaUsedBox = (CheckBox)findViewById(R.id.cbAutoDisableOnRoamingQuotaUsed);
		autoDisableOnRoamingQuotaUsedBox.setChecked(settingsStore.isAutoDisableOnRoamingQuotaUsed());
		autoDisableRoamingLevelEdit = (EditText)findViewById(R.id.etAutoDisableRoamingLevel);
		autoDisableRoamingLevelEdit.setText(Integer.toString(settingsStore.getAutoDisableRoamingQuotaThresholdPct()));
		llRoamingQuotaUsed1.setVisibility(roamingSectionHidden ? View.GONE : View.VISIBLE);
		setTreeEnabledCopy(llRoamingQuotaUsed1, disablerEnabled);
		
		autoDisableOnDayQuotaUsedBox = (CheckBox)findViewById(R.id.cbAutoDisableOnDayQuotaUsed);
		autoDisableOnDayQuotaUsedBox.setChecked(settingsStore.isAutoDisableOnDayQuotaUsed());
		autoDisableDayLevelEdit = (EditText)findViewById(R.id.etAutoDisableDayLevel);
		autoDisableDayLevelEdit.setText(Integer.toString(settingsStore.getAutoDisableDayQuotaThresholdPct()));
		setTreeEnabledCopy(dayQuotaUsed, disablerEnabled);

		autoDisableOnDayRoamingQuotaUsedBox = (CheckBox)findViewById(R.id.cbAutoDisableOnDayRoamingQuotaUsed);
		autoDisableOnDayRoamingQuotaUsedBox.setChecked(settingsStore.isAutoDisableOnDayRoamingQuotaUsed());
		autoDisableDayRoamingLevelEdit = (EditText)findViewById(R.id.etAutoDisableDayRoamingLevel);
		autoDisableDayRoamingLevelEdit.setText(Integer.toString(settingsStore.getAutoDisableDayRoamingQuotaThresholdPct()));
		llDayRoamingQuotaUsed1.setVisibility(roamingSectionHidden ? View.GONE : View.VISIBLE);
		setTreeEnabledCopy(llDayRoamingQuotaUsed1, disablerEnabled);
		
		// APNDroid-specific settings.
		this.keepMmsEnabledBox = (CheckBox)findViewById(R.id.cbKeepMmsEnabled);
		boolean keepMmsEnabled = false;
		boolean keepMmsSupported = false;
		if (disabler != null) {
			keepMmsSupported = disabler.canKeepMms();
			keepMmsEnabled = keepMmsSupported && settingsStore.isKeepMmsEnabled();
		}
		// The APNDROID test below sets the final keep-MMS state: with that technology the box
		// shows the stored flag and follows the master switch; otherwise it is unchecked and
		// disabled.
		keepMmsEnabledBox.setEnabled(keepMmsSupported);
		keepMmsEnabledBox.setChecked(keepMmsEnabled);
		if (autoDisableMobileTechnology == AutoDisableTechnology.APNDROID) {
			keepMmsEnabledBox.setChecked(settingsStore.isKeepMmsEnabled());
			keepMmsEnabledBox.setEnabled(disablerEnabled);
		} else {
			keepMmsEnabledBox.setChecked(false);
			keepMmsEnabledBox.setEnabled(false);
		}
		
		this.autoDisableOnEndPeriodBox = (CheckBox)findViewById(R.id.cbAutoDisableOnEndPeriod);
		boolean autoDisableOnEndPeriod = settingsStore.isAutoDisableOnEndPeriod();
		autoDisableOnEndPeriodBox.setChecked(autoDisableOnEndPeriod);
		autoDisableOnEndPeriodBox.setEnabled(disablerEnabled);
		final TextView autoDisableOnEndPeriodTv = (TextView)findViewById(R.id.tvAutoDisableOnEndPeriod);
		autoDisableOnEndPeriodTv.setEnabled(disablerEnabled);
		// Each end-of-period description is shown only while its box is checked.
		autoDisableOnEndPeriodTv.setVisibility(autoDisableOnEndPeriod ? View.VISIBLE : View.GONE);
		
		this.autoDisableOnEndRoamingPeriodBox = (CheckBox)findViewById(R.id.cbAutoDisableOnEndRoamingPeriod);
		boolean autoDisableOnEndRoamingPeriod = settingsStore.isAutoDisableOnEndRoamingPeriod();
		autoDisableOnEndRoamingPeriodBox.setChecked(autoDisableOnEndRoamingPeriod);
		autoDisableOnEndRoamingPeriodBox.setEnabled(disablerEnabled);
		final TextView autoDisableOnEndRoamingPeriodTv = (TextView)findViewById(R.id.tvAutoDisableOnEndRoamingPeriod);
		autoDisableOnEndRoamingPeriodTv.setEnabled(disablerEnabled);
		autoDisableOnEndRoamingPeriodTv.setVisibility(autoDisableOnEndRoamingPeriod ? View.VISIBLE : View.GONE);
		
		this.autoDisableOnEndDayBox = (CheckBox)findViewById(R.id.cbAutoDisableOnEndDay);
		boolean autoDisableOnEndDay = settingsStore.isAutoDisableOnEndDay();
		autoDisableOnEndDayBox.setChecked(autoDisableOnEndDay);
		autoDisableOnEndDayBox.setEnabled(disablerEnabled);
		final TextView autoDisableOnEndDayTv = (TextView)findViewById(R.id.tvAutoDisableOnEndDay);
		autoDisableOnEndDayTv.setEnabled(disablerEnabled);
		autoDisableOnEndDayTv.setVisibility(autoDisableOnEndDay ? View.VISIBLE : View.GONE);
		
		this.autoReenableMobileNetworkBox = (CheckBox)findViewById(R.id.cbAutoReenableMobileNetwork);
		boolean autoReenableMobileNetwork = settingsStore.isAutoReenableMobileNetwork();
		autoReenableMobileNetworkBox.setChecked(autoReenableMobileNetwork);
		// Re-enabling only makes sense if at least one disabling option is set.
		autoReenableMobileNetworkBox.setEnabled(disablerEnabled &&
				(autoDisableOnQuotaUsedBox.isChecked() ||
				autoDisableOnRoamingQuotaUsedBox.isChecked() ||
				autoDisableOnDayQuotaUsedBox.isChecked() ||
				autoDisableOnDayRoamingQuotaUsedBox.isChecked()));
		assert (autoDisableOnEndPeriod || autoDisableOnEndRoamingPeriod) ^ autoReenableMobileNetwork;
		
		// End-of-period disabling and automatic re-enabling exclude each other: checking any
		// end-of-period box unchecks re-enable, and checking re-enable unchecks all three
		// end-of-period boxes.
		autoDisableOnEndPeriodBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoReenableMobileNetworkBox.setChecked(false);
				}
				autoDisableOnEndPeriodTv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		autoDisableOnEndRoamingPeriodBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoReenableMobileNetworkBox.setChecked(false);
				}
				autoDisableOnEndRoamingPeriodTv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		autoDisableOnEndDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoReenableMobileNetworkBox.setChecked(false);
				}
				autoDisableOnEndDayTv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		this.autoReenableMobileNetworkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoDisableOnEndPeriodBox.setChecked(false);
					autoDisableOnEndRoamingPeriodBox.setChecked(false);
					autoDisableOnEndDayBox.setChecked(false);
				}
			}
		});

		// One listener for all four quota-used boxes: re-enable is usable only while disabling is
		// on and at least one of them is checked.
		CompoundButton.OnCheckedChangeListener quotaUsedOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoReenableMobileNetworkBox.setEnabled(disablerEnabled &&
						(autoDisableOnQuotaUsedBox.isChecked() ||
						autoDisableOnRoamingQuotaUsedBox.isChecked() ||
						autoDisableOnDayQuotaUsedBox.isChecked() ||
						autoDisableOnDayRoamingQuotaUsedBox.isChecked()));
			}
		};
		autoDisableOnQuotaUsedBox.setOnCheckedChangeListener(quotaUsedOnCheckedChangeListener);
		autoDisableOnRoamingQuotaUsedBox.setOnCheckedChangeListener(quotaUsedOnCheckedChangeListener);
		autoDisableOnDayQuotaUsedBox.setOnCheckedChangeListener(quotaUsedOnCheckedChangeListener);
		autoDisableOnDayRoamingQuotaUsedBox.setOnCheckedChangeListener(quotaUsedOnCheckedChangeListener);

		// Set manual install buttons handlers.
		setupDisablerButton(R.id.bInstallApnDroid, apndroidDisabler);
		setupDisablerButton(R.id.bInstallJuiceDefender, juiceDefenderDisabler);
		
		// Switching the master box enables or disables every dependent row, radio and box, and
		// preselects an available disabler when none is chosen.
		this.autoDisableMobileNetworkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				disablerEnabled = isChecked;
				setTreeEnabledCopy(llQuotaUsed, isChecked);
				setTreeEnabledCopy(llRoamingQuotaUsed1, isChecked);
				setTreeEnabledCopy(dayQuotaUsed, isChecked);
				setTreeEnabledCopy(llDayRoamingQuotaUsed1, isChecked);
				builtinDisablerRadio.setEnabled(isChecked && builtinDisablerAvailable);
				apnDroidRadio.setEnabled(isChecked && apndroidDisablerAvailable);
				juiceDefenderRadio.setEnabled(isChecked && juiceDefenderDisablerAvailable);
				// Preselect the first available disabler when none has been chosen yet.
				if (isChecked && !builtinDisablerRadio.isChecked() && !apnDroidRadio.isChecked() && !juiceDefenderRadio.isChecked()) {
					if (builtinDisablerAvailable) {
						builtinDisablerRadio.setChecked(true);
					} else if (apndroidDisablerAvailable) {
						apnDroidRadio.setChecked(true);
					} else if (juiceDefenderDisablerAvailable) {
						juiceDefenderRadio.setChecked(true);
					}
				}
				// Keep-MMS stays usable only with APNDroid selected and able to keep MMS.
				keepMmsEnabledBox.setEnabled(isChecked && apnDroidRadio.isChecked() && apndroidDisabler.canKeepMms());
				autoDisableOnEndPeriodBox.setEnabled(isChecked);
				autoDisableOnEndPeriodTv.setEnabled(isChecked);
				autoDisableOnEndRoamingPeriodBox.setEnabled(isChecked);
				autoDisableOnEndRoamingPeriodTv.setEnabled(isChecked);
				autoDisableOnEndDayBox.setEnabled(isChecked);
				autoDisableOnEndDayTv.setEnabled(isChecked);
				autoReenableMobileNetworkBox.setEnabled(isChecked &&
						(autoDisableOnQuotaUsedBox.isChecked() ||
						autoDisableOnRoamingQuotaUsedBox.isChecked() ||
						autoDisableOnDayQuotaUsedBox.isChecked() ||
						autoDisableOnDayRoamingQuotaUsedBox.isChecked()));
			}
		});
   				
		this.builtinDisablerRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disabler = builtinDisabler;
				}
			}
		});

		// Leaving APNDroid unchecks keep-MMS, so the flag is not saved for another technology.
		this.apnDroidRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disabler = apndroidDisabler;
				} else {
					keepMmsEnabledBox.setChecked(false);
				}
				keepMmsEnabledBox.setEnabled(isChecked && apndroidDisabler.canKeepMms());
			}
		});
   				
		this.juiceDefenderRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disabler = juiceDefenderDisabler;
				}
			}
		});

		// 'Traffic Prediction Update Frequency' section.
		this.pollIntervalSpinner = (Spinner)findViewById(R.id.pollIntervalSpinner);
		adapter = ArrayAdapter.createFromResource(
				this,
				R.array.pollIntervals,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pollIntervalSpinner.setAdapter(adapter);
		pollIntervalSpinner.setSelection(settingsStore.getPollIntervalId());

		// 'Auto-refresher' control.
		autoRefreshIntervalIndex = settingsStore.getAutoRefreshIntervalSecs();
		SeekBar seekbar = (SeekBar)findViewById(R.id.sbAutoRefreshInterval);
		// Progress 0 to 4 stands for interval indexes 1 to 5, so progress is the index minus one.
		seekbar.setMax(4);
		seekbar.setProgress(autoRefreshIntervalIndex - 1);
		final TextView tvAutoRefreshInterval = (TextView)findViewById(R.id.tvAutoRefreshInterval);
		tvAutoRefreshInterval.setText(formatAutoRefreshInterval(autoRefreshIntervalIndex));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				autoRefreshIntervalIndex = 1 + progress;
				tvAutoRefreshInterval.setText(formatAutoRefreshInterval(autoRefreshIntervalIndex));
			}
		});  

		// Auto-refresh power-off seekbar.
		autoRefreshPowerOffIndex = settingsStore.getAutoRefreshPowerOffMinutes();
		SeekBar powerOffSeekbar = (SeekBar)findViewById(R.id.sbAutoRefreshPowerOff);
		// The power-off delay is in minutes, 0 to 15, with progress equal to the value.
		powerOffSeekbar.setMax(15);
		powerOffSeekbar.setProgress(autoRefreshPowerOffIndex);
		final TextView tvAutoRefreshPowerOff = (TextView)findViewById(R.id.tvAutoRefreshPowerOff);
		tvAutoRefreshPowerOff.setText(formatAutoRefreshPowerOff(autoRefreshPowerOffIndex));
		powerOffSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				autoRefreshPowerOffIndex = progress;
				tvAutoRefreshPowerOff.setText(formatAutoRefreshPowerOff(autoRefreshPowerOffIndex));
			}
		});  

		// Disabler widget style.
		plainDisablerWgtRadio = (RadioButton)findViewById(R.id.rbDisablerWgtStylePlain);
		transDisablerWgtRadio = (RadioButton)findViewById(R.id.rbDisablerWgtStyleTrans);
		int disablerIconStyle = this.settingsStore.getDisablerWgtIconStyle();
		// A stored style that is neither ONE nor TWO leaves both radios unchecked.
		if (disablerIconStyle == WidgetIconStyle.ONE) {
			plainDisablerWgtRadio.setChecked(true);
		} else if (disablerIconStyle == WidgetIconStyle.TWO) {
			transDisablerWgtRadio.setChecked(true);
		}

		// 'Theme' section.
		Spinner spTheme = (Spinner)findViewById(R.id.spTheme);
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				ThemeManager.getThemeNames());
		themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTheme.setAdapter(themeAdapter);
		// An unknown stored theme falls back to the position of the default theme.
		themeIndex = ThemeManager.indexOfTheme(this.settingsStore.getTheme());
		if (themeIndex == -1) {
			themeIndex = ThemeManager.indexOfTheme(this.settingsStore.getDefaultTheme());
		}
		spTheme.setSelection(themeIndex);
		spTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != themeIndex) {
					themeIndex = (int)id;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// Use white text.
		useWhiteTextBox = (CheckBox)findViewById(R.id.cbUseWhiteText);
		useWhiteTextBox.setChecked(settingsStore.isUseWhiteText());
		
		// Use white notification icon.
		useWhiteNotifIconBox = (CheckBox)findViewById(R.id.cbUseWhiteNotifIcon);
		useWhiteNotifIconBox.setChecked(settingsStore.isUseWhiteNotifIcon());
		
		// 'Show billable data volume only' section.
		showBillableOnlyBox = (CheckBox)findViewById(R.id.cbShowBillableOnly);
		showBillableOnlyBox.setChecked(settingsStore.isShowBillableOnly());
		
		// 'Language' section.
		Spinner spLanguage = (Spinner)findViewById(R.id.spLanguage);
		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				Util2.getLocaleDisplayNames());
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLanguage.setAdapter(languageAdapter);
		// An unknown stored language falls back to "en".
		languageIndex = Util2.findLocaleDisplayIndex(settingsStore.getLanguage());
		if (languageIndex == -1) {
			languageIndex = Util2.findLocaleDisplayIndex("en");
		}
		spLanguage.setSelection(languageIndex);
		spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != languageIndex) {
					languageIndex = (int)id;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		// 'First day of week' section.
		Spinner spFirstDayOfWeek = (Spinner)findViewById(R.id.spFirstDayOfWeek);
		ArrayAdapter<String> firstDayOfWeekAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				Util2.getWeekdayNamesInOrder());
		firstDayOfWeekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spFirstDayOfWeek.setAdapter(firstDayOfWeekAdapter);
		// An unknown stored first day falls back to Monday.
		firstDayOfWeekIndex = Util2.indexOfWeekDay(this.settingsStore.getFirstDayOfWeek());
		if (firstDayOfWeekIndex == -1) {
			firstDayOfWeekIndex = Util2.indexOfWeekDay(Calendar.MONDAY);
		}
		spFirstDayOfWeek.setSelection(firstDayOfWeekIndex);
		spFirstDayOfWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != firstDayOfWeekIndex) {
					firstDayOfWeekIndex = (int)id;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// 'Password' section. A set password is shown as placeholder symbols.
		this.passwordSymbols = settingsStore.hasNoPassword() ? "" : "*#_&-@?=$()!,";
		this.passwordEdit = (EditText)findViewById(R.id.etPassword);
		passwordEdit.setText(passwordSymbols);
		// Moves the cursor to the end of the text whenever focus changes.
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View v, boolean hasFocus) {
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});
		final LinearLayout llPasswordSmsLayout = (LinearLayout)findViewById(R.id.llPasswordSms);
		// The recipient row is shown while a password exists, and from then on follows whether the
		// field is empty.
		llPasswordSmsLayout.setVisibility(!settingsStore.hasNoPassword() ?
				View.VISIBLE :
				View.GONE);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			// Password SMS recipient only applies when a password is set.
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) { 
				llPasswordSmsLayout.setVisibility(s.length() > 0 ? 
						View.VISIBLE : 
						View.GONE);
			}
			
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public final void afterTextChanged(Editable s) { }
		});
		
		this.passwordSmsRecipientEdit = (EditText)findViewById(R.id.etPasswordSmsRecipient);
		passwordSmsRecipientEdit.setText(settingsStore.getSmsPasswordDestPhoneNumber());
		
		((LinearLayout)findViewById(R.id.llPwdSmsExtRequired)).setVisibility(!SmsHelper.isSmsAppInstalled(this) ?
				View.VISIBLE : 
				View.GONE);
		((Button)findViewById(R.id.bInstallSmsExt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SmsHelper.openMarketListing(SettingsActivity.this);
			}
		});
		
		// 'Misc' section.
		simDisableSwitchNotifsBox = (CheckBox)findViewById(R.id.cbSimDisableSwitchNotifs);
		simDisableSwitchNotifsBox.setChecked(settingsStore.isSimDisableSwitchNotifs());

		disableUnkillableNotifsBox = (CheckBox)findViewById(R.id.cbDisableUnkillableAppNotifs);
		// The checkbox label embeds the text of the ubaRestrictFailed string.
		String unkillableNotifsDesc = getString(R.string.lDisableUnkillableAppNotifs,
				getString(R.string.ubaRestrictFailed));
		disableUnkillableNotifsBox.setText(unkillableNotifsDesc);
		disableUnkillableNotifsBox.setChecked(settingsStore.isDisableUnkillableAppNotifs());

		disableReminderOnStartBox = (CheckBox)findViewById(R.id.cbDisableReminderOnStart);
		disableReminderOnStartBox.setChecked(settingsStore.isDisableReminderOnStart());
		
		this.autoBackupBox = (CheckBox)findViewById(R.id.cbAutoBackup);
		autoBackupBox.setChecked(settingsStore.isAutoBackup());
		
		// SMS reports.
		sendReportSmsBox = (CheckBox)findViewById(R.id.cbSendReportSms);
		final LinearLayout llSmsReportParams = (LinearLayout)findViewById(R.id.llSmsReportParams);
		boolean sendSmsReport = settingsStore.isSmsReportsOn();
		sendReportSmsBox.setChecked(sendSmsReport);
		reportSmsRecipientEdit = (EditText)findViewById(R.id.etReportSmsRecipient);
		reportSmsRecipientEdit.setText(settingsStore.getSmsReportsDestPhoneNumber());
		// Uncheck if SMS extension no longer installed.
		uncheckIfNoPermission(sendReportSmsBox);
		// Show dialog to ask for Sms Extension.
		sendReportSmsBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (!requestSmsExtension(R.string.smsTypeReport)) {
					sendReportSmsBox.setChecked(false);
				}
			}
		});
		// Hide recipient section unless SMS report is requested.
		llSmsReportParams.setVisibility(sendSmsReport ?
			View.VISIBLE :
			View.GONE);
		// The report recipient and time are visible only while report SMS is checked.
		sendReportSmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				llSmsReportParams.setVisibility(isChecked ? 
						View.VISIBLE :
						View.GONE);
			}
		});
		
		final Button bPickSmsReportTime = (Button)findViewById(R.id.bPickSmsReportTime);
		this.smsReportsTime = settingsStore.getSmsReportsTime();
		bPickSmsReportTime.setText(formatSmsReportTime(this.smsReportsTime));
		bPickSmsReportTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showSmsReportTimePicker(bPickSmsReportTime);
			}
		});

		initAdvancedOptions();
		
		// "Traffic Prediction" section.
		this.amnesicPredRadio = (RadioButton)findViewById(R.id.rbAmnesicPred);
		this.movingAvgPredRadio = (RadioButton)findViewById(R.id.rbMovingAvgPred);
		this.mixedPredRadio = (RadioButton)findViewById(R.id.rbMixedPred);
		// A stored UNKNOWN leaves all three radios unchecked, and Save then keeps UNKNOWN.
		switch (settingsStore.getPredictionMethod()) {
		case AMNESIC:
			amnesicPredRadio.setChecked(true);
			break;
		case MOVING_AVERAGE:
			movingAvgPredRadio.setChecked(true);
			break;
		case MIXED:
			mixedPredRadio.setChecked(true);
			break;
		default:
			break;
		}
		
		this.movingAvgNbDaysEdit = (EditText)findViewById(R.id.etMovingAvgNbDays);
		movingAvgNbDays = settingsStore.getMovingAvgNbDays();
		movingAvgNbDaysEdit.setText(Integer.toString(movingAvgNbDays));
		((Button)findViewById(R.id.bMovingAvgNbDaysMinus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Never below 1 day; the plus button has no upper limit.
				if (--movingAvgNbDays < 1)
					movingAvgNbDays = 1;
				movingAvgNbDaysEdit.setText(Integer.toString(movingAvgNbDays));
			}
		});
		((Button)findViewById(R.id.bMovingAvgNbDaysPlus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				movingAvgNbDaysEdit.setText(Integer.toString(++movingAvgNbDays));
			}
		});

		// Section show/hide handlers.
		setupSectionToggle(R.id.sectionYourPlanTitle, R.id.sectionYourPlan, true, true);
		setupSectionToggle(R.id.sectionBillingRulesTitle, R.id.sectionBillingRules, false, true);
		setupSectionToggle(R.id.sectionPredictionTitle, R.id.sectionPrediction, false, true);
		setupSectionToggle(R.id.sectionAlertsTitle, R.id.sectionAlerts, false, true);
		setupSectionToggle(R.id.sectionAutoDisableTitle, R.id.sectionAutoDisable, false, true);
		setupSectionToggle(R.id.sectionUpdateFrequencyTitle, R.id.sectionUpdateFrequency, false, true);
		setupSectionToggle(R.id.sectionTrafficSpeedCountingTitle, R.id.sectionTrafficSpeedCounting, false, true);
		setupSectionToggle(R.id.sectionWidgetTitle, R.id.sectionWidget, false, true);
		setupSectionToggle(R.id.sectionRoamingTitle, R.id.sectionRoaming, false, true);
		setupSectionToggle(R.id.sectionWifiTitle, R.id.sectionWifi, false, true);
		setupSectionToggle(R.id.sectionLookAndFeelTitle, R.id.sectionLookAndFeel, false, true);
		setupSectionToggle(R.id.sectionMiscTitle, R.id.sectionMisc, false, true);
		// The Advanced section hides with INVISIBLE, which keeps its space, while the others use
		// GONE; only Your Plan starts expanded.
		setupSectionToggle(R.id.sectionAdvancedTitle, R.id.sectionAdvanced, false, false);
	}

	/**
	 * Restarts the refresher when the screen was opened in auto-refresh mode; onStop stops it
	 * under the same condition.
	 */
	@Override
	protected void onStart() {
		if (Log.isLoggable("3gwp.SettingsActivity", Log.DEBUG)) {
			Log.d("3gwp.SettingsActivity", "onStart() called");
		}

		// Start activity auto-refresh if applicable.
		if (autoRefreshing) {
			refresher.start();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.track(this, null);
	}

	@Override
	protected void onStop() {
		if (Log.isLoggable("3gwp.SettingsActivity", Log.DEBUG)) {
			Log.d("3gwp.SettingsActivity", "onStop() called");
		}
		
		// Cancel refresher.
		if (autoRefreshing) {
			refresher.stop();
		}
		
		super.onStop();
	}
        
	/**
	 * Sets up the quota, period, start date, time zone, carryover and prepaid fields. It also sets
	 * timeZoneId and quotaStartCal, which the exclusion and roaming parts of onCreate read
	 * afterwards.
	 */
	private void initYourPlanFields() {
		// Quota.
		quotaEdit = (EditText)findViewById(R.id.quota);
		// Keep the keyboard closed until the field is touched.
		final int inputType = quotaEdit.getInputType();
		quotaEdit.setInputType(0);
		quotaEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				quotaEdit.setInputType(inputType);
				quotaEdit.setOnTouchListener(null);
				return false;
			}
		});
		// Split into value and unit.
		String[] quotaTokens = Util2.formatFileSize(settingsStore.getQuota()).split(" ");
		assert quotaTokens.length == 2;
		String quotaLabel = quotaTokens[0];
		// Unlike the carryover and prepaid fields, there is no MB fallback here, so the formatted
		// unit has to be one that indexOfVolumeUnit knows.
		quotaUnitIndex = UsageReportsActivity.indexOfVolumeUnit(quotaTokens[1]);
		assert quotaUnitIndex != -1;
		quotaMultiplier = UsageReportsActivity.volumeUnitMultiplier(quotaUnitIndex);
		quotaEdit.setText(quotaLabel);
		Spinner unitSpinner = (Spinner)findViewById(R.id.unitSpinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.volumeUnits,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSpinner.setAdapter(adapter);
		unitSpinner.setSelection(quotaUnitIndex);
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != quotaUnitIndex) {
					quotaUnitIndex = (int)id;
					quotaMultiplier = UsageReportsActivity.volumeUnitMultiplier(quotaUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// Period.
		this.periodValueEdit = (EditText)findViewById(R.id.periodValue);
		periodValue = settingsStore.getQuotaPeriodValue();
		periodValueEdit.setText(Integer.toString(periodValue));
		periodValueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public final void afterTextChanged(Editable s) {
				try {
					periodValue = INTEGER_FORMAT.get().parse(periodValueEdit.getText().toString()).intValue();
				} catch (ParseException e) {
					// Ignore, will check if fields are correctly set when clicking 'OK'.
				}
			}
		});
		this.periodSpinner = (Spinner)findViewById(R.id.periodSpinner);
		ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(
				this,
				R.array.periods,
				android.R.layout.simple_spinner_item);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodSpinner.setAdapter(periodAdapter);
		// The period spinner is positioned at the stored type minus one, and its listener relabels
		// the start button from the same calendar when the type changes.
		periodIndex = settingsStore.getQuotaPeriodType() - 1;
		periodSpinner.setSelection(periodIndex);
		final Button bSetStartDate = (Button)findViewById(R.id.bPickStartDate);
		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != periodIndex) {
					periodIndex = (int)id;
					bSetStartDate.setText(formatDateAndTime(quotaStartCal));
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// The start calendar comes from the settings; the picker replaces it and the time zone
		// spinner shifts it in place.
		quotaStartCal = settingsStore.getQuotaStartCalendar();
		bSetStartDate.setText(formatDateAndTime(quotaStartCal));
		bSetStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDateTimePicker(quotaStartCal, true, new DateSetListener() {
					@Override
					public final void onDateSet(Calendar calendar) {
						bSetStartDate.setText(formatDateAndTime(quotaStartCal = calendar));
					}
				});
			}
		});
		
		// Time zone
		this.timeZoneId = settingsStore.getLocalPlanTzId();
		// Every available zone id becomes an "offset: id" label.
		String[] tzIds = TimeZone.getAvailableIDs();
		String[] tzLabels = new String[tzIds.length];
		for (int i = 0; i < tzIds.length; i++) {
			tzLabels[i] = formatTimeZoneLabel(tzIds[i]);
		}
		Arrays.sort(tzLabels, timeZoneComparator);
		timeZoneSpinner = (Spinner)findViewById(R.id.spTimeZone);
		ArrayAdapter<String> timeZoneIdAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				tzLabels);
		timeZoneIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeZoneSpinner.setAdapter(timeZoneIdAdapter);
		// A binary search with the same comparator finds the stored zone's label. A negative
		// result means the label is missing, and the system default zone is looked up instead.
		int startElement = Arrays.binarySearch(tzLabels, formatTimeZoneLabel(timeZoneId), timeZoneComparator);
		if (startElement < 0) {
			// Invalid time zone: default to system default.
			Log.w("3gwp.SettingsActivity", String.format("Can't find TZ ID \"%s\" in available TZ ID list", timeZoneId));
			timeZoneId = TimeZone.getDefault().getID();
			startElement = Arrays.binarySearch(tzLabels, formatTimeZoneLabel(timeZoneId), timeZoneComparator);
		}
		timeZoneSpinner.setSelection(startElement);
		timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Get actual TZ id, which is located after ': '.
				String description = (String)timeZoneSpinner.getSelectedItem();
				// The id is the text after the first ": ", since labels are built as "offset: id".
				String newId = description.substring(description.indexOf(": ") + 2);
				if (!newId.equals(timeZoneId)) {
					timeZoneId = newId;
					
					((TextView)findViewById(R.id.roamingTimeZoneDesc)).setText(getString(R.string.roamingTimeZoneDesc, timeZoneId));
					
					TimeZone newTz = TimeZone.getTimeZone(timeZoneId);
					// Keep displayed times the same in the new time zone.
					long tzDiff = newTz.getOffset(nowMs) - quotaStartCal.getTimeZone().getOffset(nowMs);
					quotaStartCal.setTimeZone(newTz);
					// Subtracting tzDiff keeps the wall-clock time: from GMT+1 to GMT+3, tzDiff is
					// 2 hours, so 10:00 still reads 10:00, two hours earlier in absolute time.
					quotaStartCal.setTimeInMillis(quotaStartCal.getTimeInMillis() - tzDiff);
					// The prepaid and roaming calendars are shifted the same way, so every date
					// shown on the screen keeps its displayed value.
					prepaidStartCal.setTimeZone(newTz);
					prepaidStartCal.setTimeInMillis(prepaidStartCal.getTimeInMillis() - tzDiff);
					roamingStartCal.setTimeZone(newTz);
					roamingStartCal.setTimeInMillis(roamingStartCal.getTimeInMillis() - tzDiff);
					roamingPrepaidStartCal.setTimeZone(newTz);
					roamingPrepaidStartCal.setTimeInMillis(roamingPrepaidStartCal.getTimeInMillis() - tzDiff);
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		// Quota carryover
		quotaCarryoverEdit = (EditText)findViewById(R.id.quotaCarryover);
		final int carryoverInputType = quotaCarryoverEdit.getInputType();
		quotaCarryoverEdit.setInputType(0);
		quotaCarryoverEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				quotaCarryoverEdit.setInputType(carryoverInputType);
				quotaCarryoverEdit.setOnTouchListener(null);
				return false;
			}
		});
		String[] carryoverTokens = Util2.formatFileSize(settingsStore.getQuotaCarryover()).split(" ");
		assert carryoverTokens.length == 2;
		String carryoverStr = carryoverTokens[0];
		String carryoverUnitStr = carryoverTokens[1];
		carryoverUnitIndex = UsageReportsActivity.indexOfVolumeUnit(
				carryoverTokens[0].equals("0") ? "MB" : carryoverUnitStr);
		assert carryoverUnitIndex != -1;
		carryoverMultiplier = UsageReportsActivity.volumeUnitMultiplier(carryoverUnitIndex);
		quotaCarryoverEdit.setText(carryoverStr);
		Spinner carryoverUnitSpinner = (Spinner)findViewById(R.id.unitSpinner3);
		// Shares the volume-unit adapter with the quota unit spinner.
		carryoverUnitSpinner.setAdapter(adapter);
		carryoverUnitSpinner.setSelection(carryoverUnitIndex);
		carryoverUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != carryoverUnitIndex) {
					carryoverUnitIndex = (int)id;
					carryoverMultiplier = UsageReportsActivity.volumeUnitMultiplier(carryoverUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  

		// Remaining quota, proposed as carryover.
		long quotaCarryoverRemaining = usageTracker.getRemainingQuota();
		final TextView carryoverDesc = (TextView)findViewById(R.id.quotaCarryoverDesc);
		carryoverDesc.setText(Util2.formatHtml(this, R.string.quotaCarryoverDesc, 
				Util2.formatFileSize(quotaCarryoverRemaining)));
		// Show contextual help when clicking button on lhs of description.
		ImageView ivCarryoverHelp = (ImageView)findViewById(R.id.ivQuotaCarryoverDesc);
		ivCarryoverHelp.setImageResource(android.R.drawable.ic_dialog_info);
		carryoverDesc.setVisibility(View.GONE);
		ivCarryoverHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				carryoverDesc.setVisibility(carryoverDesc.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
			}
		});
		
		// Prepaid usage settings.
		long prepaidQuota = settingsStore.getPrepaidQuota();
		// Starts from the stored amount, so only the first edit from zero to positive proposes new
		// prepaid dates.
		localPrepaidEnabled = prepaidQuota > 0;
		prepaidQuotaEdit = (EditText)findViewById(R.id.prepaidQuota);
		prepaidNbDaysEdit = (EditText)findViewById(R.id.prepaidNbDays);
		final LinearLayout llPrepaidParams = (LinearLayout)findViewById(R.id.prepaidParams);
		setLayoutEnabledIfPositive(llPrepaidParams, prepaidQuota);
		final Button bSetPrepaidStartDate = (Button)findViewById(R.id.bPickPrepaidStartDate);
		final int prepaidInputType = prepaidQuotaEdit.getInputType();
		prepaidQuotaEdit.setInputType(0);
		prepaidQuotaEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				prepaidQuotaEdit.setInputType(prepaidInputType);
				prepaidQuotaEdit.setOnTouchListener(null);
				return false;
			}
		});
		String[] prepaidTokens = Util2.formatFileSize(prepaidQuota).split(" ");
		assert prepaidTokens.length == 2;
		String prepaidStr = prepaidTokens[0];
		String prepaidUnitStr = prepaidTokens[1];
		prepaidUnitIndex = UsageReportsActivity.indexOfVolumeUnit(
				!prepaidTokens[0].equals("0") ? prepaidUnitStr : "MB");
		assert prepaidUnitIndex != -1;
		prepaidMultiplier = UsageReportsActivity.volumeUnitMultiplier(prepaidUnitIndex);
		prepaidQuotaEdit.setText(prepaidStr);
		prepaidQuotaEdit.addTextChangedListener(new TextWatcher() {
			// Handler to disable buttons when quota is set to 0.
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean prepaidQuotaSet = setLayoutEnabledByAmount(llPrepaidParams, s.toString());
				// When prepaid goes from zero to positive, the start is reset to nowMs and a
				// duration reaching the end of the current quota period is proposed.
				if (prepaidQuotaSet && !localPrepaidEnabled) {
					// Init start date, and make the prepaid duration last until the end of the quota period.
					prepaidStartCal = Util2.getCalendarAt(nowMs, quotaStartCal.getTimeZone());
					bSetPrepaidStartDate.setText(Util2.formatMediumDate(prepaidStartCal));
					// Uses the period type shown in the spinner and the periodValue field kept by
					// its text watcher.
					int periodType = QuotaPeriodType.getValues()[(int)periodSpinner.getSelectedItemId()];
					int monthStartDay = periodType == QuotaPeriodType.THREE ? 
							quotaStartCal.get(Calendar.DAY_OF_MONTH) : 0;
					// For type THREE the start's day of month is passed as the month start day,
					// for other types 0.
					long diff = NetMonitorService.addPeriod(quotaStartCal, ResetPeriod.values()[periodType - 1], 
							periodValue, monthStartDay).getTimeInMillis() - prepaidStartCal.getTimeInMillis();
					// Milliseconds are turned into days and rounded up, 8.64E07 being the
					// milliseconds in a day: 2.5 days left gives 3. If the period end is not after
					// now, 30 days are proposed.
					int nbDays = diff > 0 ? (int)Math.ceil(diff / 8.64E07) : 30;
					prepaidNbDaysEdit.setText(Integer.toString(nbDays));
				}
				localPrepaidEnabled = prepaidQuotaSet;
			}
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public final void afterTextChanged(Editable s) {}
		});
		// The prepaid start is shown in the quota start's zone, so both follow the time zone
		// spinner.
		prepaidStartCal = Util2.getCalendarAt(settingsStore.getPrepaidStartDate(), quotaStartCal.getTimeZone());
		bSetPrepaidStartDate.setText(Util2.formatMediumDate(prepaidStartCal));
		bSetPrepaidStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDateTimePickerDefault(prepaidStartCal, new DateSetListener() {
					@Override
					public final void onDateSet(Calendar calendar) {
						bSetPrepaidStartDate.setText(Util2.formatMediumDate(
								(prepaidStartCal = calendar)));
					}
				});
			}
		});
		
		int prepaidNbDays = settingsStore.getPrepaidNbDays();
		prepaidNbDaysEdit.setText(Integer.toString(prepaidNbDays));
		Spinner prepaidUnitSpinner = (Spinner)findViewById(R.id.unitSpinner6);
		prepaidUnitSpinner.setAdapter(adapter);
		prepaidUnitSpinner.setSelection(prepaidUnitIndex);
		prepaidUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (id != prepaidUnitIndex) {
					prepaidUnitIndex = (int)id;
					prepaidMultiplier = UsageReportsActivity.volumeUnitMultiplier(prepaidUnitIndex);
				}
			}
			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		// Show contextual help when clicking button on lhs of description.
		final TextView prepaidDesc = (TextView)findViewById(R.id.prepaidQuotaDesc);
		ImageView ivPrepaidHelp = (ImageView)findViewById(R.id.ivPrepaidQuotaDesc);
		ivPrepaidHelp.setImageResource(android.R.drawable.ic_dialog_info);
		prepaidDesc.setVisibility(View.GONE);
		ivPrepaidHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				prepaidDesc.setVisibility(prepaidDesc.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	/**
	 * Parses a typed amount, accepting a comma as decimal point; unparseable text counts as 0. The
	 * amount is truncated before the test, so "0,5" gives 0 and disables the layout.
	 */
	private boolean setLayoutEnabledByAmount(LinearLayout layout, String amountStr) {
		double amount = 0.0;
		try {
			amount = Double.valueOf(amountStr.replace(',', '.'));
		} catch (NumberFormatException e) {
			// Treat as zero.
		}
		return setLayoutEnabledIfPositive(layout, (long)amount);
	}
	
	/** Enable layout only if amount is positive, or disable it. Return whether amount was positive. */
	private boolean setLayoutEnabledIfPositive(LinearLayout layout, long amount) {
		boolean enabled = amount > 0;
		setTreeEnabled(layout, enabled);
		return enabled;
	}
	
	/** Set desired enabled state on root and all children. */
	private void setTreeEnabled(View root, boolean enabled) {
		root.setEnabled(enabled);
		// Recurses through every descendant, so nested rows follow the root.
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setTreeEnabled(vg.getChildAt(i), enabled);
			}
		}
	}
	
	/** Format time zone id-specific user label, prefixed with its GMT offset. */
	private static String formatTimeZoneLabel(String id) {
		return String.format("%s: %s", Util2.formatGmtOffset(TimeZone.getTimeZone(id)), id);
	}

	/**
	 * Sets the comparison sign, the quota labels and both warn-level fields for a display mode. It
	 * also reassigns warnLevelEdit and roamingWarnLevelEdit, which Save reads.
	 */
	final void updateWarnLevelLabels(int notifIconDisplayValue) {
		boolean countdownModeSelected = isCountdownMode(notifIconDisplayValue);
		((TextView)findViewById(R.id.lWarnMeCmpOp)).setText(countdownModeSelected ? "<" : ">");
		int warnLevelValue = settingsStore.getWarnLevel();
		warnLevelEdit = (EditText)findViewById(R.id.warnLevel);
		// Countdown modes show the remaining share: a stored 80 is shown as 20 after "<".
		warnLevelEdit.setText(Integer.toString(countdownModeSelected ? 100 - warnLevelValue : warnLevelValue));
		TextView tv = (TextView)findViewById(R.id.lPercentOfQuota);
		int resId;
		// Display modes 4, 5 and 6 use the day-quota labels; every other mode uses the plan-quota
		// label.
		switch (notifIconDisplayValue) {
		case 4:
		case 5:
		case 6:
			resId = R.string.lPercentOfDayQuota;
			break;
		default:
			resId = R.string.lPercentOfPlanQuota;
			break;
		}
		tv.setText(resId);

		// Do the same for roaming section.
		((TextView)findViewById(R.id.lRoamingWarnMeCmpOp)).setText(countdownModeSelected ? "<" : ">");
		int roamingWarnLevelValue = settingsStore.getRoamingWarnLevel();
		roamingWarnLevelEdit = (EditText)findViewById(R.id.roamingWarnLevel);
		roamingWarnLevelEdit.setText(Integer.toString(countdownModeSelected ? 100 - roamingWarnLevelValue : roamingWarnLevelValue));
		TextView roamingTv = (TextView)findViewById(R.id.lRoamingPercentOfQuota);
		int roamingResId;
		switch (notifIconDisplayValue) {
		case 4:
		case 5:
		case 6:
			roamingResId = R.string.lPercentOfRoamingDayQuota;
			break;
		default:
			roamingResId = R.string.lPercentOfRoamingPlanQuota;
			break;
		}
		roamingTv.setText(roamingResId);
	}

	/** Return whether the notification shows the remaining volume rather than the used one. */
	private static boolean isCountdownMode(int notifUsageDisplayMode) {
		return notifUsageDisplayMode == NotifUsageDisplayMode.TWO ||
			notifUsageDisplayMode == NotifUsageDisplayMode.FIVE;
	}
	
	/** Format auto-refresh interval label; the interval is given in seconds. */
	final SpannableString formatAutoRefreshInterval(int index) {
		// The index is multiplied by 1000 and humanized as milliseconds.
		String intervalStr = Util2.humanizeDuration(this, index * 1000);
		SpannableString ss = new SpannableString(getString(R.string.lAutoRefreshInterval, 
				intervalStr));
		// The duration text is found within the formatted label and enlarged 1.5 times.
		int start = ss.toString().indexOf(intervalStr);
		int end = intervalStr.length() + start;
		ss.setSpan(new RelativeSizeSpan(1.5f), start, end, 0);
		return ss;
	}

	/**
	 * Built like the interval label, from minutes: 15 gives 900,000 ms. The part before the first
	 * colon is also enlarged, 1.15 times.
	 */
	final SpannableString formatAutoRefreshPowerOff(int powerOffMinutes) {
		String powerOffStr = Util2.humanizeDuration(this, powerOffMinutes * 60000L);
		SpannableString ss = new SpannableString(getString(R.string.lAutoRefreshPowerOff, 
				powerOffStr));
		int start = ss.toString().indexOf(powerOffStr);
		int end = powerOffStr.length() + start;
		ss.setSpan(new RelativeSizeSpan(1.5f), start, end, 0);
		int colonIndex = ss.toString().indexOf(':');
		if (colonIndex != -1) {
			ss.setSpan(new RelativeSizeSpan(1.15f), 0, colonIndex, 0);
		}
		return ss;
	}
   
	/**
	 * Initialize "Advanced Options" section.
	 */
	private void initAdvancedOptions() {
		// uba is null when usage by app is unsupported; each use below checks ubaSupported first.
		boolean ubaSupported = AppUsageManager.isSupported();
		AppUsageManager uba = ubaSupported ? AppUsageManager.getInstance(this, settingsStore) : null;
		boolean legacyCountingSupported = NetworkMonitor2.trafficStatsAvailable();

		// Whether service should be started in foreground mode.
		foregroundServiceBox = (CheckBox)findViewById(R.id.cbForegroundService);
		foregroundServiceBox.setChecked(settingsStore.isForegroundService());
		// Checking the box shows a warning but does not block the choice.
		foregroundServiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Util2.showInfoDialog(SettingsActivity.this, R.string.lForegroundServiceWarn);
				}
			}
		});
		
		// SIM support
		forcedSimId = initialForcedSimId = settingsStore.getForcedImsi();
		boolean isForcedSimValid = SimCardHelper2.isValidImsi(forcedSimId);
		// The current SIM, used as the selection when no SIM is forced.
		long preselectedImsi = SimCardHelper2.getImsi(this);
		final SimCardInfo[] simCards = SimCardHelper2.getAllSimCards(this, settingsStore);
		boolean simCardsAvailable = simCards.length > 0;
		ViewGroup manualSimSelectLayout = (ViewGroup)findViewById(R.id.manualSimSelect);
		manualSimSelectBox = (CheckBox)findViewById(R.id.cbManualSimSelect);
		final Spinner forcedSimSpinner = (Spinner)findViewById(R.id.spForcedSim);

		// Enable SIM selection iff at least one SIM is known.
		setTreeEnabled(manualSimSelectLayout, simCardsAvailable);
		manualSimSelectBox.setChecked(isForcedSimValid);
		forcedSimSpinner.setEnabled(isForcedSimValid);
		
		final long currentImsi = preselectedImsi;
		// Unchecking selects the current SIM's row, if it is listed, and clears the forced id;
		// checking forces the SIM in the selected row.
		manualSimSelectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					// Show current SIM and clear forced SIM.
					int selected;
					for (selected = 0; selected < simCards.length && simCards[selected].imsi != currentImsi; selected++) {
					}
					if (selected < simCards.length) {
						forcedSimSpinner.setSelection(selected);
					}
					forcedSimId = 0;
				} else {
					forcedSimId = simCards[forcedSimSpinner.getSelectedItemPosition()].imsi;
				}
				forcedSimSpinner.setEnabled(isChecked);
			}
		});

		List<String> simDescs = new ArrayList<String>(); 
		for (SimCardInfo simc : simCards) {
			Long subscriptionNumber = simc.subscriptionNumber;
			// Each row shows an abbreviated id and the subscription number, or "?" when that is
			// null.
			simDescs.add(getString(R.string.forcedSimDesc, 
					SimCardHelper2.abbreviateImsi(simc.imsi),
					subscriptionNumber != null ?
						subscriptionNumber.toString() :
						"?"));
		}
		ArrayAdapter<String> simAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				simDescs);
		simAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		forcedSimSpinner.setAdapter(simAdapter);
		
		// Preselect forced SIM if any, current SIM otherwise.
		if (isForcedSimValid) {
			preselectedImsi = forcedSimId;
		}
		int itemIndex;
		// Preselects the forced SIM when it is valid, otherwise the current one.
		for (itemIndex = 0; itemIndex < simCards.length && simCards[itemIndex].imsi != preselectedImsi; itemIndex++) {
		}
		if (itemIndex < simCards.length) {
			forcedSimSpinner.setSelection(itemIndex);
		} else {
			// When that SIM is not listed, nothing is forced, and unchecking the box here also
			// runs its listener. A stored forced SIM that is missing therefore counts as a change
			// on Save.
			forcedSimId = 0;
			manualSimSelectBox.setChecked(false);
		}

		// Display SIM cards present in slots.
		SimCardInfo[] slotSims = SimCardHelper2.getSimCards(this);
		// Up to three slot labels exist; each slot with a non-zero id gets its label filled and
		// shown.
		int[] simTvArr = new int[]{R.id.tvSimInSlot1, R.id.tvSimInSlot2, R.id.tvSimInSlot3}; 
		for (int i = 0; i < slotSims.length; i++) {
			SimCardInfo simc = slotSims[i];
			if (simc.imsi != 0) {
				int simTvId = simTvArr[i];
				int slotNbr = i + 1;
				long slotImsi = simc.imsi;
				boolean slotImsiSet = slotImsi != 0;
				StringBuilder sb = new StringBuilder(); 
				if (slotImsiSet) {
					sb.append(" #").append(SimCardHelper2.abbreviateImsi(slotImsi));
					if (simc.displayName != null) {
						sb.append(" - ").append(simc.displayName);
					}
				}
				String desc = getString(R.string.forcedSimCurrentSimInSlot, slotNbr, sb.toString());
				TextView tv = (TextView)findViewById(simTvId); 
				tv.setText(desc);
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		forcedSimSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Spinner changes force a SIM only while manual selection is on.
				if (manualSimSelectBox.isChecked()) {
					forcedSimId = simCards[position].imsi;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) { }
		});  
		
		// WiMax counting
		countWimaxAsMobileBox = (CheckBox)findViewById(R.id.cbCountWimaxAsMobile);
		countWimaxAsMobileBox.setChecked(settingsStore.isCountWimaxAsMobile());
		
		// Usage by app as global usage.
		boolean useUbaAsGlobal = settingsStore.isUseUbaAsGlobalUsage();
		// Usage by app is required when neither traffic stats nor a mobile interface are
		// available.
		boolean ubaRequired = !NetworkMonitor2.trafficStatsAvailable() && NetInterfaces.getMobileInterface(this) == null;
		if (ubaRequired && !useUbaAsGlobal) { 
			// The forced value is written to storage at once, outside the OK transaction, and the
			// box is then not selectable.
			settingsStore.settingsStore.put(-2L, "useUbaAsGlobalUsage", true);
			useUbaAsGlobal = true;
		}
		useUbaAsGlobalUsageBox = (CheckBox)findViewById(R.id.cbUseUbaAsGlobalUsage);
		TextView tvUseUbaAsGlobalUsageDesc = (TextView)findViewById(R.id.tvUseUbaAsGlobalUsageDesc);
		useUbaAsGlobalUsageBox.setChecked(useUbaAsGlobal);
		boolean ubaAsGlobalSelectable = ubaSupported && !ubaRequired;
		useUbaAsGlobalUsageBox.setEnabled(ubaAsGlobalSelectable);
		tvUseUbaAsGlobalUsageDesc.setVisibility(ubaAsGlobalSelectable ? View.VISIBLE : View.GONE);
		useUbaAsGlobalUsageBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Util2.showWarningDialog(SettingsActivity.this, R.string.lUseUbaAsGlobalUsageWarn);
				}
			}
		});

		useOldCountingInterfaceBox = (CheckBox)findViewById(R.id.cbUseOldCountingInterface);
		useOldCountingInterfaceBox.setChecked(settingsStore.isUseOldCountingInterface());
		// The old interface is selectable only when usage stats cannot be read and legacy counting
		// works; its description is hidden when legacy counting is unsupported.
		boolean oldCountingSelectable = !NetworkStatsAdapter.canReadUsageStats(this) && legacyCountingSupported;
		useOldCountingInterfaceBox.setEnabled(oldCountingSelectable);
		TextView tvUseOldCountingInterfaceDesc = (TextView)findViewById(R.id.tvUseOldCountingInterfaceDesc);
		tvUseOldCountingInterfaceDesc.setEnabled(oldCountingSelectable);
		tvUseOldCountingInterfaceDesc.setVisibility(legacyCountingSupported ? View.VISIBLE : View.GONE);
		
		// Alternate UBA counting source
		useUbaAltSourceBox = (CheckBox)findViewById(R.id.cbUseUbaAltSource);
		// The alternate source box is enabled only when a second stats source exists.
		boolean altSourceAvailable = ubaSupported && uba.getSecondStatsSource() != null;
		useUbaAltSourceBox.setEnabled(altSourceAvailable);
		useUbaAltSourceBox.setChecked(ubaSupported && uba.isUsingMemorizedSource());
		((TextView)findViewById(R.id.tvUseUbaAltSourceDesc)).setVisibility(altSourceAvailable ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Opens the date-time fragment with the calendar's instant and zone. The listener receives a
	 * new calendar when the user confirms.
	 */
	protected final void showDateTimePicker(Calendar initialCalendar, boolean defaultShowTime, DateSetListener l) {
		DateTimePickerFragment.newInstance(initialCalendar, defaultShowTime, l).show(getSupportFragmentManager(), "dateTimePicker");
	}
	
	protected final void showDateTimePickerDefault(Calendar initialCalendar, DateSetListener l) {
		showDateTimePicker(initialCalendar, false, l);
	}

	/** Show a time picker for the SMS report time, and update the given view with the chosen time. */
	private void showSmsReportTimePicker(final TextView timeView) {
		boolean is24HourView = Util2.is24HourClock();
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Stored as minutes after midnight: 18:30 gives 1110.
				smsReportsTime = hourOfDay * 60 + minute;
				timeView.setText(formatSmsReportTime(smsReportsTime));
			}
		};
		// Splits the stored minutes back into hour and minute, so 1110 opens the picker at 18:30.
		new TimePickerDialog(this, listener, smsReportsTime / 60, smsReportsTime % 60, is24HourView).show();
	}
	
	/**
	 * Formats the minute count as a time of day on today's date in the default zone, e.g. 1110 as
	 * 18:30 on a 24-hour clock.
	 */
	static String formatSmsReportTime(int timeInMinutes) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.set(Calendar.HOUR_OF_DAY, timeInMinutes / 60);
		cal.set(Calendar.MINUTE, timeInMinutes % 60);
		cal.set(Calendar.SECOND, 0);
		return Util2.formatTime(cal);
	}

	/** Format date and time. */
	private static String formatDateAndTime(Calendar cal) {
		return String.format("%s %s", Util2.formatMediumDate(cal),
				Util2.formatTime(cal));
	}
	
	/** Set label of night time interval exclude box. */
	private void setNightIntervalLabel(CheckBox excludeNightIntervalBox, TimeZone tz) {
		// The hours are formatted in the given zone.
		excludeNightIntervalBox.setText(
				getString(R.string.lExcludeNightTimeInterval,
						Util2.formatHourOfDay(nightStartHour, tz),
						Util2.formatHourOfDay(nightEndHour, tz)));
	}

	/** Set label of day time interval exclude box. */
	private void setDayIntervalLabel(CheckBox excludeDayIntervalBox, TimeZone tz) {
		excludeDayIntervalBox.setText(
				getString(R.string.lExcludeDayTimeInterval,
						Util2.formatHourOfDay(dayStartHour, tz),
						Util2.formatHourOfDay(dayEndHour, tz)));
	}

	/** Return hour as night seekbar index; the range starts at 4PM. */
	private static int hourToRangeIndex(int h) {
		// Maps hours 16 to 23 to indexes 0 to 7, and hours 0 to 15 to indexes 8 to 23: 20 gives 4
		// and 8 gives 16.
		return h >= 16 ? h - 16: h + 24 - 16;
	}

	/** Return the hour for a night seekbar index; the range starts at 4PM. */
	private static int rangeIndexToHour(int index) {
		// Inverse of hourToRangeIndex: 4 gives 20, 16 gives 8 and 20 gives 12.
		return (index + 16) % 24;
	}

	/** Return the hour for a day seekbar index; the range starts at midnight. */
	private static int dayRangeIndexToHour(int index) {
		// Day indexes are hours, so the mapping is the identity.
		return index + 0;
	}
	
	/** Make a section title show or hide its section, and set the section's initial visibility. */
	private void setupSectionToggle(int sectionTitleId, final int layoutId, boolean expanded, 
			boolean restoreInvisible) {
		final View ll = (LinearLayout)findViewById(layoutId);
		// restoreInvisible chooses what hiding means: GONE drops the section's space, INVISIBLE
		// keeps it.
		final int hiddenVisibility = restoreInvisible ? View.GONE : View.INVISIBLE;
		setLayoutVisibility(layoutId, expanded ? View.VISIBLE : hiddenVisibility);
		findViewById(sectionTitleId).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Title clicks toggle between visible and the chosen hidden state, with haptic
				// feedback.
				setLayoutVisibility(layoutId, ll.getVisibility() == View.VISIBLE ?
						hiddenVisibility :
						View.VISIBLE);
			}
		});
	}
	
	private void setLayoutVisibility(int layoutId, int visibility) {
		((LinearLayout)findViewById(layoutId)).setVisibility(visibility);
	}
	
	private void setupDisablerButton(int buttonId, final NetworkDisabler disabler) {
		Button button = (Button)findViewById(buttonId);
		// The install button is shown only while the disabler is unavailable.
		button.setVisibility(disabler.isAvailable() ?
				View.GONE :
				View.VISIBLE);
		// Open the market on the disabler app's first package name.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Searches the market by the disabler's first package name; if the activity cannot
				// be started, a short message is shown for 2000 ms.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(String.format("market://search?q=pname:%s", disabler.getPackageNames()[0])));
				try {
					startActivity(intent);
				} catch (Exception e) {
					Util2.showToastDialog(SettingsActivity.this, R.string.cantAccessMarket, 2000);
				}
			}
		});
	}
	
	/**
	 * Adds one error naming the SMS type when the number is not a global phone number or not a
	 * well-formed SMS address, and returns whether it passed.
	 */
	private boolean validateSmsRecipient(int smsTypeMsgResId, String smsDestPhoneNumber, List<String> errs) {
		boolean ok = PhoneNumberUtils.isGlobalPhoneNumber(smsDestPhoneNumber) &&
			PhoneNumberUtils.isWellFormedSmsAddress(smsDestPhoneNumber);
		if (!ok) {
			errs.add(String.format("%s (%s)", 
					getString(R.string.settingsErrInvalidSmsRecipient), 
					getString(smsTypeMsgResId)));
		}
		return ok;
	}
	
	/** 
	 * Return the earliest allowed quota start date for the given period type and value,
	 * one minute after 'now' minus the period length.
	 */
	private static Calendar computeQuotaStart(int periodType, int periodValue, Calendar now) {
		// Zeroes the seconds and milliseconds of the caller's own calendar, so the caller then
		// compares against the truncated now.
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		Calendar cal = (Calendar)now.clone();
		if (periodType == QuotaPeriodType.ONE) {
			cal.add(Calendar.DAY_OF_MONTH, -periodValue);
		} else if (periodType == QuotaPeriodType.TWO) {
			cal.add(Calendar.DAY_OF_MONTH, -(periodValue * 7));
		} else if (periodType == QuotaPeriodType.THREE) {
			cal.add(Calendar.MONTH, -periodValue);
		}
		// One minute is added back: with now at 10 March 12:34 and type ONE with value 3, the
		// earliest start is 7 March 12:35. Types other than ONE, TWO and THREE only get the
		// minute.
		cal.add(Calendar.MINUTE, 1);
		return cal;
	}
	
	/**
	 * Broadcasts the intent when there is one, shows the message and closes the screen.
	 */
	private void finishWithResult(Intent intent, int resId) {
		if (intent != null) {
			sendBroadcast(intent);
		}
		Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/** Return predefined index-th value for auto-refresh interval. */
	public static long getRefreshIntervalMs(int index) {
		// Maps an index to milliseconds: 0 gives 30,000 and 5 gives 3,600,000; an index outside 0
		// to 5 throws ArrayIndexOutOfBoundsException.
		return REFRESH_INTERVALS_MS[index];
	}
	
	/** Set enabled state of all contained elements. */
	private void setTreeEnabledCopy(View root, boolean enabled) {
		// The same recursion as setTreeEnabled, used for the SMS alert and auto-disable rows.
		root.setEnabled(enabled);
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setTreeEnabledCopy(vg.getChildAt(i), enabled);
			}
		}
	}
	
	/**
	 * The test is whether the SMS app is installed.
	 */
	private void uncheckIfNoPermission(CheckBox cb) {
		// Uncheck if SMS extension no longer installed.
		if (cb.isChecked() && !SmsHelper.isSmsAppInstalled(this)) {
			cb.setChecked(false);
		}
	}

	/**
	 * Returns whether the SMS app is installed. If it is not, shows a dialog titled with the SMS
	 * type that can open the market listing, and the callers uncheck their box.
	 */
	public final boolean requestSmsExtension(int titleId) {
		boolean isSmsAppInstalled = SmsHelper.isSmsAppInstalled(this);
		if (!isSmsAppInstalled) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(titleId)
			.setMessage(R.string.lSmsExtensionRequired)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.installApp, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						SmsHelper.openMarketListing(SettingsActivity.this);
					}
				})
			.create()
			.show();
		}
		return isSmsAppInstalled;
	}
	
	/** Date and time picker dialog; the chosen date is passed to the pending listener. */
	public static final class DateTimePickerFragment extends DialogFragment {
		/**
		 * The listener lives in a static field, not in the arguments, so the most recent
		 * newInstance call decides who receives the date.
		 */
		private static DateSetListener pendingListener;
		
		/**
		 * Passes the instant, the time flag and the zone id through the fragment arguments, so
		 * onCreateDialog can rebuild the initial calendar.
		 */
		public static DateTimePickerFragment newInstance(Calendar initialCal, boolean showTime, DateSetListener listener) {
			DateTimePickerFragment frag = new DateTimePickerFragment();
			Bundle args = new Bundle();
			args.putLong("dateMs", initialCal.getTimeInMillis());
			args.putBoolean("showTime", showTime);
			args.putString("timeZoneId", initialCal.getTimeZone().getID());
			pendingListener = listener;
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			long dateMs = args.getLong("dateMs");
			boolean showTime = args.getBoolean("showTime");
			final TimeZone tz = TimeZone.getTimeZone(args.getString("timeZoneId"));
			Calendar paramCal;
			// A zero instant opens the picker at the current time.
			if (dateMs != 0) {
				paramCal = Util2.getCalendarAt(dateMs, tz);
			} else {
				paramCal = Calendar.getInstance(tz);
			}
			final Calendar initialCal = paramCal;

			Activity parent = getActivity();
		    final Dialog dlg = new Dialog(parent);
			RelativeLayout view = (RelativeLayout)parent.getLayoutInflater().inflate(R.layout.date_time_dialog, null);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(view); 

		    final DateTimePicker picker = (DateTimePicker)dlg.findViewById(R.id.DateTimePicker);
			((Button)picker.findViewById(R.id.SwitchToTime)).setEnabled(showTime);
			// The picker uses 12- or 24-hour display as Util2.is24HourClock says.
			final boolean is24HourMode = Util2.is24HourClock();
			((Button)dlg.findViewById(R.id.SetDateTime)).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					picker.clearFocus();
					// In 12-hour mode, push the time picker's current value before reading it.
					if (!is24HourMode) {
						picker.onTimeChanged(picker.a, picker.a.getCurrentHour(), picker.a.getCurrentMinute());
					}
					int year = picker.a(Calendar.YEAR);
					int month = picker.a(Calendar.MONTH);
					int day = picker.a(Calendar.DAY_OF_MONTH);
					int hour = picker.a(Calendar.HOUR_OF_DAY);
					int min = picker.a(Calendar.MINUTE);
					// The chosen fields are set on a new calendar in the argument's zone, with
					// seconds and milliseconds zero, so the result is a whole minute.
					Calendar newCal = Calendar.getInstance(tz);
					newCal.set(year, month, day, hour, min, 0);
					newCal.set(Calendar.MILLISECOND, 0);
					pendingListener.onDateSet(newCal);
					dlg.dismiss();
				}
			});

			((Button)dlg.findViewById(R.id.CancelDialog)).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					dlg.dismiss();
				}
			});

			((Button)dlg.findViewById(R.id.ResetDateTime)).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Reset puts the picker back on the initial calendar without closing the
					// dialog.
					picker.a(initialCal);
				}
			});
			
			picker.setIs24HourView(is24HourMode);
			picker.a(initialCal);

			return dlg;
		}
	}
	
	/** Observer for date set event. */
	public interface DateSetListener {
		/**
		 * Receives the calendar built from the picker's fields.
		 */
		void onDateSet(Calendar date);
	}
}

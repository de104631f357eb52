package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.RawUsage;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.usage.byapp.LocalExcludedApps;

/**
 * Traffic billing rules.
 */
public class BillingRules {

	/** Single instance of this class. */
	private static BillingRules instance = null;
	/** Application context. */
	private Context context;
	/** Application preferences settings. */
	SettingsManager settings;
	/** Current billed usage. */
	private BilledUsage billed;
	/** Billing storage, used to save the current billed usage. */
	private UsageProvider store;
	/** Rules used for billing. */
	private List rules;

	/**
	 * Create and initialize the {@link BillingRules} singleton on first call;
	 * subsequent calls return the existing instance.
	 * @param context the application context
	 * @param settings application settings
	 * @param rawUsage latest received usage counters, to re-initialize the current billed usage
	 * @return instance, for convenience
	 */
	public static synchronized BillingRules create(final Context context, final SettingsManager settings, final RawUsage rawUsage) {
		// Only the first call's arguments are used. Later calls get the existing instance
		// unchanged, whatever context, settings or rawUsage they pass.
		if (instance == null)
			instance = new BillingRules(context, settings, rawUsage);

		return instance;
	}

	/*
	 * Return the singleton instance of this class, created by first call to create().
	 * Throws an {@link AppException} if getInstance() is called before the object was
	 * created. 
	 */
	public static synchronized BillingRules getInstance() {
		// create() must have run first, otherwise this throws AppException rather than returning
		// null.
		if (instance == null)
			throw new AppException("3gwp.Biller", "Can't get Biller singleton: not created yet.");
		return instance;
	}

	/**
	 * Create a {@link BillingRules} object.
	 * @param context the application context
	 * @param theSettings application settings
	 * @param rawUsage latest received usage counters, to re-initialize the current billed usage
	 */
	private BillingRules(final Context context, final SettingsManager theSettings, final RawUsage rawUsage) {
		// Keeps the application context because the singleton and the receiver it registers
		// outlive any activity.
		this.context = context.getApplicationContext();
		this.settings = theSettings;
		// The store must be assigned first, because loadOrCreateBilled reads from it on the next
		// line.
		this.store = BilledUsageDaoDb.getInstance(context, theSettings);
		this.billed = this.loadOrCreateBilled(rawUsage);
		// Rules must exist before the receiver below is registered, since a settings broadcast
		// replaces this list.
		this.setRules(this.buildRules(theSettings));

		// Rebuild the rules whenever settings are changed.
		// From Tiramisu onward, the app's own actions are received only from inside this application.
		IntentFilter filter = new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(new SettingsChangedReceiver(this), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(new SettingsChangedReceiver(this), filter);
		}
	}

	/**
	 * Build the list of rules to apply for billing, based on current application settings.
	 * @return list of rules.
	 */
	List buildRules(final SettingsManager settings) {
		// Rules run in list order on the same billed usage. Exclusion and ignore rules therefore
		// act before the update actions and the package rules added later.
		List list = new ArrayList();

		// Exclude local traffic for well know apps, if app usage is supported.
		if (AppUsageManager.isSupported()) {
			AppUsageManager appUsageManager = AppUsageManager.getInstance(this.context, settings);
			list.add(new LocalExcludeAppRule(this.context, LocalExcludedApps.getInstance(this.context, appUsageManager)));
		}

		// Exclude local traffic for specified period of time (week-ends, nights).
		boolean localExcludeWeekEnd = settings.isLocalExcludeWeekEnd();
		// An empty interval means the interval is not set. The time-period rule is added only if
		// at least one of the three options is set. These getters must not return null.
		String localExcludeNightInterval = settings.getLocalExcludeNightTimeInterval();
		String localExcludeDayInterval = settings.getLocalExcludeDayTimeInterval();
		if (localExcludeWeekEnd || localExcludeNightInterval.length() > 0 || localExcludeDayInterval.length() > 0) {
			list.add(new LocalExcludeTimePeriodRule(this.context, localExcludeWeekEnd, localExcludeNightInterval, localExcludeDayInterval));
		}

		// Ignore local upload traffic.
		if (settings.isLocalIgnoreUploads()) {
			list.add(new IgnoreUploadsRule(this.context));
		}

		// Ignore upload traffic when roaming.
		if (settings.isRoamingIgnoreUploads()) {
			list.add(new IgnoreRoamingUploadsRule(this.context));
		}

		// 2G is not billed.
		if (settings.isLocalIgnore2G())
			list.add(new Ignore2gRule(this.context));

		// 4G is not billed.
		if (settings.isLocalIgnore4G())
			list.add(new Ignore4gRule(this.context));

		// Regular periodic actions.
		list.add(new UpdateActionRule());
		
		// Both update action rules are always added, so the list is never empty.
		list.add(new UpdateRoamingActionRule());

		// Count local traffic in packages.
		if (settings.isLocalCountInPackages()) {
			// Package size is stored in units of 1024 bytes, so 100 becomes 102,400 bytes. The
			// 1024L factor keeps the product in long arithmetic.
			long packageSize = settings.getLocalPackageSize() * 1024L; // Convert to bytes.
			boolean roundupTotal = settings.isLocalRoundupTotal();
			boolean enforceMinimumUsage = settings.isLocalEnforceMinimumUsage();
			boolean ignoreShortCx = settings.isLocalIgnoreShortCx();
			// Duration is in seconds; the rule converts it to milliseconds.
			int maxDuration = settings.getLocalShortCxMaxDuration();
			boolean ignore3gToWifiDx = settings.isLocalIgnore3gToWifiDx();

			list.add(new LocalCountInPackagesRule(
					this.context, packageSize, 
					roundupTotal, enforceMinimumUsage,
					ignoreShortCx, maxDuration,
					ignore3gToWifiDx));
		}

		// Count roaming traffic in packages.
		if (settings.isRoamingCountInPackages()) {
			long packageSize = settings.getRoamingPackageSize() * 1024L; // Convert to bytes.
			boolean roundupTotal = settings.isRoamingRoundupTotal();
			boolean enforceMinimumUsage = settings.isRoamingEnforceMinimumUsage();
			boolean ignoreShortCx = settings.isRoamingIgnoreShortCx();
			int maxDuration = settings.getRoamingShortCxMaxDuration();
			boolean ignore3gToWifiDx = settings.isRoamingIgnore3gToWifiDx();

			list.add(new RoamingCountInPackagesRule(
					this.context, packageSize, 
					roundupTotal, enforceMinimumUsage,
					ignoreShortCx, maxDuration,
					ignore3gToWifiDx));
		}

		return list;
	}



	/**
	 * @return the billed usage at the given time.
	 */
	public final BilledUsage getBilledAt(final long when) {
		// Answered by the store, not from the in-memory billed usage.
		return this.store.getBilledUsageAt(when);
	}

	/**
	 * Load or create, if missing, the current billed usage.
	 * @param rawUsage raw usage to re-init billed usage if missing in storage; may be null
	 * @return the current billed usage
	 */
	private BilledUsage loadOrCreateBilled(final RawUsage rawUsage) {
		// Check if in database.
		BilledUsage result = this.store.getBilledUsage();
		// rawUsage is used only when the store has nothing. reloadBilled passes null, so a reload
		// with an empty store hands null to billRaw.
		if (result == null) {
			// Not in database: create a new one, based on provided rawUsage.
			result = this.store.billUsage(rawUsage, this.settings.getPlanTimeZoneAt(SimCardHelper2.getImsi(this.context)));
			assert result != null;
			if (Log.isLoggable("3gwp.Biller", Log.DEBUG))
				Log.d("3gwp.Biller", "No billed usage for today found in database => created one");
		} else {
			if (Log.isLoggable("3gwp.Biller", Log.DEBUG))
				Log.d("3gwp.Biller", "Loaded today's billed usage from storage");
		}

		return result;
	}

	/** Reload the current billed usage from database. 
	 */
	public final void reloadBilled() {
		// Replaces the in-memory billed usage, so changes to the previous object that were not
		// saved are dropped.
		this.billed = this.loadOrCreateBilled(null/*rawUsage*/);
	}

	/**
	 * Apply billing to current billed usage, force its roaming data to the raw ones
	 * and save it.
	 */
	public final void onUsageUpdate(final TrafficTotals totals, final RawUsage rawUsage) {
		// Apply rules configured in settings to raw, inserting results into billed.
		for (Object ruleObj : this.rules) {
			Rule rule = (Rule) ruleObj;
			// appliesTo can change rule state (package rules move their baselines there), so it
			// runs for every rule on each update, even when apply does not.
			if (rule.appliesTo(this.billed, totals)) {
				rule.apply(this.billed, totals);
			}
		}

		// Rules run first, so any change they made to the roaming counters below is overwritten by
		// the raw values. rawUsage must be non-null here.
		if (Log.isLoggable("3gwp.Biller", Log.DEBUG))
			Log.d("3gwp.Biller", String.format("Billed usage: %s", this.billed));

		// Always force roaming billed data to raw ones.
		this.billed.rxRoamingPlan = rawUsage.rxRoamingPlan;
		this.billed.rxRoamingDay = rawUsage.rxRoamingDay;
		this.billed.rxRoamingWeek = rawUsage.rxRoamingWeek;
		this.billed.rxRoamingMonth = rawUsage.rxRoamingMonth;

		this.billed.txRoamingPlan = rawUsage.txRoamingPlan;
		this.billed.txRoamingDay = rawUsage.txRoamingDay;
		this.billed.txRoamingWeek = rawUsage.txRoamingWeek;
		this.billed.txRoamingMonth = rawUsage.txRoamingMonth;
		
		if (Log.isLoggable("3gwp.Biller", Log.DEBUG))
			Log.d("3gwp.Biller", String.format("billed usage after billed roaming data forced = to rawUsage: %s", this.billed));

		// Save updated billed to data store.
		this.saveBilled();
	}
	
	/**
	 * Reset plan usage of current billed.
	 */
	public final void resetPlan() {
		// Only plan counters and costs are cleared. Nothing is persisted until saveBilled() is
		// called.
		this.billed.txPlan = 0;
		this.billed.rxPlan = 0;
		this.billed.txPlanCost = 0;
		this.billed.rxPlanCost = 0;
	}

	/**
	 * Reset roaming plan usage of current billed.
	 */
	public final void resetRoamingPlan() {
		this.billed.txRoamingPlan = 0;
		this.billed.rxRoamingPlan = 0;
		this.billed.txRoamingPlanCost = 0;
		this.billed.rxRoamingPlanCost = 0;
	}

	/**
	 * Reset day usages of current billed.
	 */
	public final void resetDay() {
		// Day counters only; costs are left as they are.
		this.billed.txDay = 0;
		this.billed.rxDay = 0;
	}

	/**
	 * Reset roaming day usages of current billed.
	 */
	public final void resetRoamingDay(final boolean resetCost) {
		this.billed.txRoamingDay = 0;
		this.billed.rxRoamingDay = 0;
	}
	
	/**
	 * Reset week usages of current billed.
	 */
	public final void resetWeek() {
		this.billed.txWeek = 0;
		this.billed.rxWeek = 0;
	}

	/**
	 * Reset roaming week usages of current billed.
	 */
	public final void resetRoamingWeek(final boolean resetCost) {
		this.billed.txRoamingWeek = 0;
		this.billed.rxRoamingWeek = 0;
	}
	
	/**
	 * Reset month usages of current billed.
	 */
	public final void resetMonth() {
		this.billed.txMonth = 0;
		this.billed.rxMonth = 0;
	}
	
	/**
	 * Reset roaming month usages of current billed.
	 */
	public final void resetRoamingMonth(final boolean resetCost) {
		this.billed.txRoamingMonth = 0;
		this.billed.rxRoamingMonth = 0;
	}

	/**
	 * Create an intermediary billed usage for given raw counters.
	 * @param imsi
	 * @param rxRaw download raw counter >= 0
	 * @param txRaw upload raw counter >= 0
	 * @return new created billed usage
	 */
	public final BilledUsage createBilledUsage(final long imsi, final long rxRaw, final long txRaw, final NetworkType networkType) {
		// With assertions disabled, any type other than ROAMING takes the local branch.
		assert networkType == NetworkType.LOCAL || networkType == NetworkType.ROAMING;
		BilledUsage bu = new BilledUsage(imsi);
		if (networkType == NetworkType.ROAMING) {
			bu.txRoamingDay = 0;
			bu.rxRoamingDay = 0;
		} else {
			bu.txDay = 0;
			bu.rxDay = 0;
		}

		// Apply rules configured in settings to raw counters, inserting results into bu.
		ConnectionState connection = networkType == NetworkType.ROAMING ? 
				ConnectionState.CONNECTED_ROAMING :
				ConnectionState.CONNECTED_LOCAL;
		// The COUNTERS_SET source makes package rules return false from appliesTo, although they
		// still consume any pending baselines.
		TrafficTotals totals = new TrafficTotals(rxRaw, txRaw, MonitorEvent.COUNTERS_SET, connection, connection);

		// These are the same rule objects that onUsageUpdate uses, so their internal state is
		// shared between both paths.
		for (Object ruleObj : this.rules) {
			Rule rule = (Rule) ruleObj;
			if (rule.appliesTo(bu, totals))
				rule.apply(bu, totals);
		}

		return bu;
	}

	/**
	 * Save current billed usage to the store.
	 */
	public final void saveBilled() {
		this.store.save(this.billed);
	}

	/**
	 * Apply billing in the store to the current billed usage.
	 */
	public final boolean applyBilling(final NetworkType when, final Calendar todayBc, final Calendar localPlanMidnightBc, final Calendar fromBc) {
		return this.store.isInPeriod(when, this.billed, todayBc, localPlanMidnightBc, fromBc);
	}

	/**
	 * @return the store
	 */
	public final UsageProvider getStore() {
		return store;
	}

	/**
	 * @return the current billed usage.
	 */
	public final BilledUsage getBilled() {
		return this.billed;
	}

	/**
	 * The totals array holds a usage in slot 0 and an addition in slot 1, and -1 in slot 0 means
	 * no data, giving 0. With a quota of 1,000 and totals {600, 150}, the result is 250; with
	 * totals {900, 150} it is clamped to 0.
	 */
	public final long getRemainingQuota() {
		long remaining = 0;
		final long[] usageWhen = this.store.getLimits();
		final long totalUsage = usageWhen[0];
		if (totalUsage != -1) {
		    final long maxQuota = this.settings.getQuota();
		    remaining = Math.max(maxQuota - (totalUsage + usageWhen[1]), 0);
		}

		return remaining;
	}

	public final long getRemainingRoamingQuota() {
		long remaining = 0;
		final long maxQuotaBytes = this.settings.getRoamingQuota();
		// A roaming quota of 0 means none is set, and the method then returns 0.
		if (maxQuotaBytes != 0) {
			final long[] usageWhen = this.store.getCounters();
			final long totalUsage = usageWhen[0];
		    if (totalUsage != -1)
			    remaining = Math.max(maxQuotaBytes - (totalUsage + usageWhen[1]), 0);
		}

		return remaining;
	}

	/**
	 * @param rules the rules to set
	 */
	public final synchronized void setRules(final List rules) {
		assert rules != null;
		// The list is replaced as a whole and never mutated, so a loop already iterating keeps the
		// list it started with.
		this.rules = rules;
	}

	/**
	 * Return the description string for all rules.
	 * Each rule description is split into lines at |, ; and line feeds.
	 * @return the description, possibly an empty String but not null.
	 */
	public final String getRulesDescription() {
		StringBuffer buf = new StringBuffer();
		for (Object ruleObj : this.rules) {
			Rule rule = (Rule) ruleObj;
			final String description = rule.getDescription();
			// Rules whose description is null or empty add nothing.
			if (description != null && description.length() > 0) {
				// Splits on '|', ';' or newline. "a|b;c" gives three lines "  - a", "  - b" and "
				// - c", each preceded by a newline, so a non-empty result starts with "\n".
				String[] lines = description.split("\\||;|\\n");
				for (final String line : lines) {
					buf.append("\n").append("  - ").append(line);
				}
			}
		}

		// The "none" text appears only when no rule produced any description line.
		if (buf.length() == 0) {
			buf.append(this.context.getString(R.string.billingRulesNone));
		}

		return buf.toString();
	}
}

package net.cyronor.android.g3watchdogpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.a.c;

import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.migration.ImportActivity;
import net.cyronor.android.g3watchdogpro.migration.ImportStatus;
import net.cyronor.android.g3watchdogpro.migration.Migrator;
import net.cyronor.android.g3watchdogpro.migration.ImportException;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdogpro.net.NetworkMonitor2;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Entry activity. It needs a SIM id, then runs the license check, then shows the disclaimer, the
 * what's new dialog or the usage reports.
 */
public class MainActivity extends Activity {

	private static final String LOGTAG = "3gwp.Main";

	SettingsManager settings;

	// Version of the running app, compared with the version last run
	String currentVersion;

	/** Set once the start-up has passed the licence check; the service then opens the reports directly. */
	public static boolean isActive = false;

	/** When set, widgets open the usage reports directly. */
	public static boolean detailedUsageMode = false;

	/**
	 * Read once when the class loads. The upgrade rules in continueStartup use these values to pick
	 * counter defaults.
	 */
	static int sdkVersion = PlatformCompat.getSdkVersion();
	static String deviceModel = Build.MODEL;

	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;
	ProgressDialog progressDialog;

	private static byte[] salt = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05,
			0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
			0x10, 0x11, 0x12, 0x13, 0x14 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
			Log.d(LOGTAG, "onCreate() called");
		}

		this.currentVersion = AppUtils.getAppVersion(this);

		// A SIM id of -1 skips the license check here. What happens next is left to the two dialog
		// listeners.
		long simId = SimCardHelper2.getImsi(this);
		if (simId == -1) {
			new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
					.setTitle(R.string.appName)
					.setMessage(R.string.migDevWithoutSim)
					.setPositiveButton(R.string.yes, new SimResetListener(this))
					.setNegativeButton(R.string.no, new NoSimCardListener(this)).show();
			// Return so that no license check or progress dialog starts while this dialog is up.
			return;
		}

		// Make sure this is a licensed version
		checkLicense();
	}

	final void checkLicense() {

		licenseCallback = new LicenseCallback(this);
		String deviceId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		c obfuscator = new c(this.salt,
				this.getPackageName(), deviceId);
		licenseChecker = new LicenseChecker(this,
				new ServerManagedPolicy(this, obfuscator),
				"REPLACE_WITH_BASE64_PUBLIC_KEY");

		// License check runs asynchronously; the results are delivered to
		// the callback.
		this.progressDialog = ProgressDialog.show(this,
				this.getString(R.string.appName), this
						.getString(R.string.pleaseWait), true);
		// checkAccess returns at once. The progress dialog stays on screen, and closing it is left
		// to the callback.
		licenseChecker.checkAccess(licenseCallback);

		// (We will continue in our callbacks when the results are ready.)
		licenseCheckStarted = true;
	}

	/**
	 * Static, so every MainActivity instance in the process shares it. Nothing shown here resets it.
	 */
	static boolean licenseCheckStarted = false;

	/**
	 * Loads the settings, then shows the disclaimer, the what's new dialog or
	 * the usage reports.
	 */
	void continueStartup() {
		// Must come first, because restartService and onActivityResult read this.settings.
		// Without it they would hit a null reference.
		settings = SettingsManager.getInstance(this);
		AppUtils.setLocale(this, settings.getLanguage());
		isActive = true;

		if (settings.isJustInstalled()) {
			View view = getLayoutInflater().inflate(R.layout.disclaimer,
					(ViewGroup) findViewById(R.id.root));
			new AlertDialog.Builder(this).setView(view)
					.setIcon(R.drawable.app_icon)
					.setTitle(getString(R.string.discReadThisFirst))
					.setPositiveButton(R.string.ok, new StartWelcomeListener(this))
					.setNegativeButton(R.string.cancel, new ExitClickListener(this))
					.create().show();
		} else {
			Bundle extras = getIntent().getExtras();
			String selectPeriodTypeName;
			if (extras != null) {
				selectPeriodTypeName = extras.getString("selectPeriodTypeName");
			} else {
				selectPeriodTypeName = null;
			}
			String lastRunVersion = settings.getWhatsNewLastRelease();
			// Covers an installed version equal to or older than the last one run. For example,
			// 1.12.2 against 1.12.2 compares to 0 and opens the reports directly. A null value
			// (never run) or a newer install shows what's new instead.
			if (lastRunVersion != null
					&& AppUtils.compareVersions(currentVersion, lastRunVersion) <= 0) {
				openUsageReports(selectPeriodTypeName);
				// Finish so that MainActivity does not stay under the reports in the back stack.
				finish();
			} else {
				// These rules run in order and later ones override earlier ones. For example, an
				// upgrade from 1.10.0 on SDK 15 gets true on an "HTC Velocity 4G" and false on
				// every other model. The 1.12.0 and 1.12.2 rules only apply below SDK 14, so they
				// never clash with the 1.11.1 rule.
				if (lastRunVersion != null) {
					// Device-specific counting defaults when upgrading from
					// older versions
					if (AppUtils.compareVersions(lastRunVersion, "1.8.0") < 0
							&& (deviceModel.startsWith("GT-S5360") || deviceModel.startsWith("GT-S5690"))
							&& NetworkMonitor2.trafficStatsAvailable()) {
						settings.setUseOldCountingInterface(false);
					}
					if (AppUtils.compareVersions(lastRunVersion, "1.11.1") < 0 && sdkVersion >= 14) {
						settings.setUseOldCountingInterface(deviceModel.startsWith("HTC Velocity 4G")
								|| deviceModel.startsWith("HTC PH-39100"));
					}
					if (AppUtils.compareVersions(lastRunVersion, "1.12.0") < 0 && sdkVersion < 14
							&& deviceModel.equals("SCH-R930")) {
						settings.setUseOldCountingInterface(true);
					}
					if (AppUtils.compareVersions(lastRunVersion, "1.12.2") < 0 && sdkVersion < 14
							&& deviceModel.startsWith("SCH-S720")) {
						settings.setUseOldCountingInterface(true);
					}
				}
				ApplyChoiceListener okListener = new ApplyChoiceListener(this, selectPeriodTypeName);
				View view = getLayoutInflater().inflate(R.layout.whats_new,
						(ViewGroup) findViewById(R.id.root));
				Linkify.addLinks((TextView) view.findViewById(R.id.versionHistory),
						Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				new AlertDialog.Builder(this).setView(view)
						.setIcon(R.drawable.app_icon)
						.setTitle(getString(R.string.whatsNewTitle))
						.setPositiveButton(R.string.ok, okListener).create().show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (Log.isLoggable(LOGTAG, Log.DEBUG))
			Log
					.d(LOGTAG, String.format(
							"onActivityResult(requestCode=%d, resultCode=%d) called", //$NON-NLS-1$
							requestCode, resultCode));

		switch (requestCode) {
		// Any result other than RESULT_OK cancels the app and closes it.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// Do we have a 3GW Free migration available?
				ImportStatus availability;
				try {
					// This object is built only to probe for an import source. Its constructor
					// throwing means no import is possible.
					new Migrator(getApplicationContext(), TimeZone.getDefault());
					availability = ImportStatus.AVAILABLE;
				} catch (ImportException importSourceUnavailable) {
					// The exception tells why the import is not available
					availability = importSourceUnavailable.getStatus();
				}

				if (Log.isLoggable(LOGTAG, Log.DEBUG))
					Log.d(LOGTAG, String.format("Availability of import from 3GW free: %s", availability));

				// The import screen opens for every availability except NO_3GWFREE, including the
				// unavailable reasons.
				if (availability != ImportStatus.NO_3GWFREE) {
					startActivityForResult(new Intent(this,
							ImportActivity.class),
							1);
				} else {
					runMigrationOrStart();
				}
			} else {
				Toast.makeText(this, R.string.mainCanceled, Toast.LENGTH_LONG)
						.show();
				finish();
			}
			return;

		// Result code 2 from ImportActivity continues startup. Any other code falls through to
		// finish().
		case 1:
			if (resultCode == 2) {
				// Record the current version as already run
				this.settings.setLastInstalledVersion(this.currentVersion);

				this.runMigrationOrStart();
				return;
			}
			break;

		default:
			// Unknown request codes return without finishing the activity.
			return;
		}

		finish();
	}

	/**
	 * The activity finishes here only in the direct branch. With per-app usage tracking on, the
	 * start goes through StartServiceTask instead.
	 */
	private void runMigrationOrStart() {
		if (AppUsageManager.isSupported())
			new InitTask(this, true, true).execute();
		else {
			restartService(true, true);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This is null when onCreate stopped at the no-SIM dialog before checkLicense ran.
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
		}
	}

	final void openUsageReports(String selectPeriodTypeName) {
		// Neither a first run nor a request for the settings screen.
		restartService(false, false);

		Intent reportsIntent = new Intent(this.getApplicationContext(),
				UsageReportsActivity.class);
		if (selectPeriodTypeName != null)
			reportsIntent.putExtra("selectPeriodTypeName", // 
					selectPeriodTypeName);
		startActivity(reportsIntent);
	}

	/**
	 * Start monitor service if needed (i.e. if not already running).
	 * 
	 * @param startSettingsActivity
	 *            open settings UI if true
	 */
	final void restartService(boolean firstRunAfterInstall,
			boolean startSettingsActivity) {

		// Requires settings to be loaded, because the life check flag is read below.
		if (Log.isLoggable(LOGTAG, Log.INFO))
			Log.i(LOGTAG, "(Re)Starting NetMonitorService");

		if (startSettingsActivity)
			// The following toast is the only immediate user feedback not to
			// miss
			Toast.makeText(this, R.string.pleaseWait, Toast.LENGTH_SHORT).show();

		Intent svcIntent = new Intent(this, NetMonitorService.class)
				.putExtra("firstRunAfterInstall", firstRunAfterInstall)
				.putExtra("startSettingsActivity", startSettingsActivity);
		startService(svcIntent);

		// Start the checker that restarts the service if it is not running
		if (!settings.isForegroundService())
			NetMonitorServiceLifeChecker.startChecking(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the purchase prompt. It cannot be cancelled, so the user has to pick one of the
		// two buttons.
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle(
					getString(R.string.licTitle)).setCancelable(false)
					.setMessage(R.string.licPurchase).setPositiveButton(
							R.string.licGotoMarket, new GoToMarketListener(this))
					.setNegativeButton(R.string.licNoThanks, new FinishDialogListener(this))
					.create();
		}
		return super.onCreateDialog(id);
	}
}

/*
 * Resets the counting engine between Robolectric tests. freshApp clears every listed singleton,
 * forces the test SIM and clears its cached IMSI, then opens the database, denies usage access and
 * brings up a local mobile connection. setActiveNetwork lets a test change the connection type or
 * roaming afterwards.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.app.AppOpsManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.cyronor.android.g3watchdogpro.backup.DbHistoryFixer;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.BilledUsageDaoDb;
import net.cyronor.android.g3watchdogpro.usage.RawUsageDaoImpl;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageDaoDbImpl;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageDao;
import net.cyronor.android.g3watchdogpro.usage.byapp.AppUsageManager;
import net.cyronor.android.g3watchdogpro.usage.byapp.LocalExcludedApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Fresh engine singletons on a fresh database, for the SIM under test, with a mobile connection up. */
public final class EngineTestSupport {

	/**
	 * IMSI forced for the engine tests; they key per-SIM settings and usage rows by it.
	 */
	public static final long SIM = 208150000000001L;

	private EngineTestSupport() {
	}

	/** Drops the process-wide singletons an earlier test left. */
	public static Application freshApp() throws Exception {
		// Each class listed keeps its singleton in a static field of its own type.
		Class<?>[] singletons = { NetworkMonitor2.class, SettingsManager.class, SettingsDao.class, DbOpenHelper.class,
				RawUsageDaoImpl.class, WifiUsageDaoDbImpl.class, BilledUsageDaoDb.class, BillingRules.class,
				DbHistoryFixer.class, AppUsageManager.class, AppUsageDao.class, LocalExcludedApps.class,
				TetherTracker.class, UsageSourceManager.class, MobileSource.class, WifiInterface.class,
				WimaxInterface.class };
		for (Class<?> c : singletons) {
			// Nulls every static field whose type is the class itself, whatever its name, so the
			// next getInstance builds a new object. Other static fields are left as they are.
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// An IMSI cached by an earlier test (for 1 s) would stand in for the test SIM.
		Field cachedImsi = SimCardHelper2.class.getDeclaredField("ourCachedImsi");
		cachedImsi.setAccessible(true);
		cachedImsi.set(null, -50L);
		Application app = RuntimeEnvironment.getApplication();
		// The forced IMSI, stored under key -2L, is the SIM the app counts for.
		SettingsDao.getInstance(app).put(-2L, "forcedImsi", SIM);
		// Opens the helper now, so the database exists before tests seed it.
		DbOpenHelper.getInstance(app);
		// No usage access: counting reads TrafficStats and the interfaces, not NetworkStats.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		// Each test starts on a connected, non-roaming mobile network.
		setActiveNetwork(app, ConnectivityManager.TYPE_MOBILE, false);
		return app;
	}

	public static void setActiveNetwork(Application app, int type, boolean roaming) {
		// Builds a connected NetworkInfo of the given type, with subtype 0 and marked available,
		// and installs it as the active network.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		info.setRoaming(roaming);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}
}

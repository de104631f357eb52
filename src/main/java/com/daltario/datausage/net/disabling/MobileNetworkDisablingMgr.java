/*
 * Keeps one shared manager that maps integer ids to mobile-network disablers: 1 and 2 are always
 * registered, and 3 (the built-in one) only on SDK levels below Lollipop. The constructor fills
 * the map through refreshDisablers, so createOrGetInstance must run before getInstance can
 * succeed. The map then serves lookups by id, availability checks and the settings-driven choice
 * in getDisablerToUse, and reloadSettings passes a reload on to every registered disabler.
 */
package com.daltario.datausage.net.disabling;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.settings.SettingsMgr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MobileNetworkDisablingMgr {
	private static final String TAG = "3gw.DisablingMgr";

	private SettingsMgr settingsMgr;
	/**
	 * Set once by the first createOrGetInstance call and shared by every later caller of either
	 * accessor.
	 */
	private static MobileNetworkDisablingMgr singleton = null;

	// The list of defined disablers.
	private Map<Integer, MobileNetworkDisabler> disablerMap = null;

	// ====== MobileNetworkDisablingMgr Constructor =============================================================

	private MobileNetworkDisablingMgr(Context context, SettingsMgr settingsMgr_) {
		settingsMgr = settingsMgr_;
		disablerMap = new HashMap<Integer, MobileNetworkDisabler>();
		refreshDisablers(context);
	}

	/**
	 * Only the first call's context and settings are used; later calls ignore their arguments and
	 * return the existing instance.
	 */
	public static synchronized MobileNetworkDisablingMgr createOrGetInstance(Context context, SettingsMgr settingsMgr_) {
		if (singleton == null)
			singleton = new MobileNetworkDisablingMgr(context, settingsMgr_);
		return singleton;
	}

	public static synchronized MobileNetworkDisablingMgr getInstance() {
		if (singleton == null)
			throw new G3WatchdogException(TAG, "Can't get MobileNetworkDisablingMgr singleton: not created yet.");
		return singleton;
	}

	// ========== Disabler registration =============================================================

	public void refreshDisablers(Context context) {
		// The built-in disabler, APNdroid and JuiceDefender are all registered.
		registerBuiltinDisabler(context);
		// Each registration puts a fresh object under a fixed key, so calling this again replaces
		// the previous disablers instead of adding duplicates.
		registerApnDroidDisabler(context);
		registerJuiceDefenderDisabler(context);
	}

	private void registerBuiltinDisabler(Context context) {
		// On Lollipop and above key 3 is never put, so getDisablerById(3) and getBuiltinDisabler
		// return null there.
		if (Constants.androidSdkLevel < Build.VERSION_CODES.LOLLIPOP) {
			MobileNetworkDisabler builtinDisabler = new G3WNetworkDisabler(context, settingsMgr);
			disablerMap.put(3, builtinDisabler);
			if (builtinDisabler.isAvailable())
				Log.i(TAG, "Built-in 3GW disabler is available");
		}
	}

	private void registerApnDroidDisabler(Context context) {
		MobileNetworkDisabler apnDroidDisabler = new ApnDroidNetworkDisabler(context, settingsMgr);
		disablerMap.put(1, apnDroidDisabler);
		if (apnDroidDisabler.isAvailable())
			Log.i(TAG, "APNdroid is available");
	}

	private void registerJuiceDefenderDisabler(Context context) {
		MobileNetworkDisabler juiceDefenderDisabler = new JuiceDefenderNetworkDisabler(context, settingsMgr);
		disablerMap.put(2, juiceDefenderDisabler);
		if (juiceDefenderDisabler.isAvailable())
			Log.i(TAG, "JuiceDefender is available");
	}

	public MobileNetworkDisabler getDisablerById(int id) {
		return disablerMap.get(id);
	}

	public G3WNetworkDisabler getBuiltinDisabler() {
		// The cast holds because key 3 is only ever filled with a G3WNetworkDisabler; the result
		// is null when that key is absent.
		return (G3WNetworkDisabler) getDisablerById(3);
	}

	/**
	 * Checks if at least one of the disabler is available.
	 */
	public boolean isDisablingPossible() {
		Collection<MobileNetworkDisabler> disablers = disablerMap.values();
		for (MobileNetworkDisabler disabler : disablers) {
			if (disabler.isAvailable())
				return true;
		}
		return false;
	}

	public boolean isDisablerAvailable(int id) {
		MobileNetworkDisabler disabler = disablerMap.get(id);
		// An id with no registered disabler counts as not available rather than failing.
		return disabler != null ? disabler.isAvailable() : false;
	}

	public MobileNetworkDisabler getDisablerToUse() {
		// The stored setting is used directly as a map key; if it names an unregistered id, or one
		// whose disabler reports unavailable, the result is null, so callers must handle null.
		int disablerIdToUse = settingsMgr.getAutoDisableTechnology();
		MobileNetworkDisabler disablerToUse = disablerMap.get(disablerIdToUse);
		if (disablerToUse == null || !disablerToUse.isAvailable())
			return null;
		return disablerToUse;
	}

	//====== Reloading ==========================================================================================

	public void reloadSettings() {
		// Have each registered disabler reload its settings.
		for (MobileNetworkDisabler disabler : disablerMap.values())
			disabler.reloadSettings();
	}
}

package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Wakes the interface finder threads waiting for a usable connection on each connectivity change.
 */
class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			InterfaceFinderThread.lock.lock();
			try {
				InterfaceFinderThread.connectivityChanged.signalAll();
			} finally {
				InterfaceFinderThread.lock.unlock();
			}
		}
	}
}

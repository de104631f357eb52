/*
 * Responds to each change it is notified of by reading the data-enabled setting through
 * DataEnabledWatcher.checkDataEnabled with the watcher's context and logging the value at debug
 * level. It changes no state, and the Handler given to it is passed on to ContentObserver.
 */
package net.cyronor.android.g3watchdogpro.net.disabling;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

final class DataEnabledObserver extends ContentObserver {
	final DataEnabledWatcher watcher; 

	public DataEnabledObserver(DataEnabledWatcher watcher, Handler handler) {
		super(handler);
		this.watcher = watcher;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		Boolean enabled = DataEnabledWatcher.checkDataEnabled(this.watcher.context);
		
		if (Log.isLoggable("3gwp.DataEnabledWatcher", Log.DEBUG)) {
			Log.d("3gwp.DataEnabledWatcher", String.format("Data Enabled setting change detected -> enabled=%s",
					enabled));
		}
	}
}

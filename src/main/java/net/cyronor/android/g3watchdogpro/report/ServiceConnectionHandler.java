/*
 * Service connection for the reports activity. On connect it stores the binder as
 * activity.monitorService, refreshes the options menu and starts the data refresh. On disconnect
 * it sets monitorService to null, so code using that field must handle null.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.cyronor.android.g3watchdogpro.service.ServiceBinder;

final class ServiceConnectionHandler implements ServiceConnection {

	ServiceConnectionHandler(UsageReportsActivity activity) {
		super();
		this.activity = activity;
	}

	final UsageReportsActivity activity;

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// The cast requires the bound service to return a ServiceBinder.
		activity.monitorService = (ServiceBinder) service;
		activity.invalidateOptionsMenu();
		activity.startDataRefresh();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.monitorService = null;
	}
}

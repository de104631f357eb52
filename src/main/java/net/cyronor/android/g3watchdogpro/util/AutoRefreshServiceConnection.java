/*
 * Tracks the AutoRefresher's binder: connecting stores the service's IBinder in owner.binder as a
 * ServiceBinder, and disconnecting sets it to null, so the refresh loop picks binder or broadcast.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.cyronor.android.g3watchdogpro.service.ServiceBinder;

/**
 * Keeps the {@link AutoRefresher}'s binder to NetMonitorService up to date.
 */
final class AutoRefreshServiceConnection implements ServiceConnection
{
	AutoRefreshServiceConnection(AutoRefresher owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// Fails with ClassCastException if the binder isn't a ServiceBinder.
		owner.binder = (ServiceBinder) service;
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		owner.binder = null;
	}

	final AutoRefresher owner;
}

package net.cyronor.android.g3watchdogpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service after the device boots, telling it so with the autoStartedFromBoot extra.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ctx.startService(new Intent(ctx, NetMonitorService.class)
					.putExtra("autoStartedFromBoot", true));
		}
	}
}

/*
 * Forwards each click on the bound view to the configurator activity's configure method, using the
 * activity given at construction; the clicked view is ignored.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.view.View;

/** Listener bound to the configure button. */
final class ConfigureClickListener implements View.OnClickListener {
	final DataWidgetConfiguratorActivity activity;	
	
	ConfigureClickListener(DataWidgetConfiguratorActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(View v) {
		activity.configure();
	} 
}

package net.cyronor.android.g3watchdogpro.widget;

import android.app.Activity;
import android.view.View;

/** Listener bound to the cancel button. */
final class CancelClickListener implements View.OnClickListener {
	final DataWidgetConfiguratorActivity activity;

	CancelClickListener(DataWidgetConfiguratorActivity activity) {
		this.activity = activity;		
	}
	
	public final void onClick(View v) {
		// User cancelled, therefore the widget's creation should be cancelled too.
		activity.setResult(Activity.RESULT_CANCELED);
		// The result must be set before finish(). A result set after finish() is not returned to
		// the caller.
		activity.finish();
	} 
}

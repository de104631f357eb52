package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Displays util_notif_dialog with the text of the intent's "text" extra.
 * <p>
 * The activity is finished if there is no "text" extra.
 */
public class UtilDialogActivityPreHolo extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Same dialog as the Holo variant, on a plain Activity.
		NotifDialogHelper.showNotification(this);
	}
}

package net.cyronor.android.g3watchdogpro.util;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Displays util_notif_dialog with the text of the intent's "text" extra.
 * <p>
 * The activity is finished if there is no "text" extra.
 */
public class UtilDialogActivityHolo extends SherlockActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets the content view, or finishes the activity when the "text" extra is missing.
		NotifDialogHelper.showNotification(this);
	}
}

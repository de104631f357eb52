/*
 * Click listener that finishes the given Activity when any view it is set on is clicked.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.view.View;

/* package */final class FinishOnClickListener implements View.OnClickListener
{
	FinishOnClickListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.finish();
	}

	final Activity activity;

}

/*
 * Frameless dialog fragment showing the hourglass_dialog layout; onCreate sets the style and
 * onCreateView inflates the layout.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

import net.cyronor.android.g3watchdogpro.R;

/**
 * A dialog fragment which displays an indeterminate hourglass, without frame.
 */
public final class HourglassDialogFragment extends SherlockDialogFragment
{

	public static HourglassDialogFragment newInstance()
	{
		return new HourglassDialogFragment();
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog is created, so the style applies; theme 0 picks the
		// style's default.
		setStyle(STYLE_NO_FRAME, 0);
	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached to container; the fragment adds the returned view itself.
		View view = inflater.inflate(R.layout.hourglass_dialog, container, false);
		return view;
	}

}

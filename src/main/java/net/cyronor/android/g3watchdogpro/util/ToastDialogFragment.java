package net.cyronor.android.g3watchdogpro.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import net.cyronor.android.g3watchdogpro.R;

/**
 * A dialog fragment without title which displays a text, like a toast.
 */
public final class ToastDialogFragment extends SherlockDialogFragment
{

	/**
	 * Creates a new toast-like dialog for the given text.
	 * 
	 * @param text  the text to be displayed. 
	 * @return the corresponding {@link ToastDialogFragment}
	 */
	public static ToastDialogFragment newInstance(String text)
	{
		ToastDialogFragment dialog = new ToastDialogFragment();
		Bundle bundle = new Bundle();
		// Kept in the arguments so the text survives the fragment being recreated from saved
		// state.
		bundle.putString("text", text);
		dialog.setArguments(bundle);
		return dialog;
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are only set by newInstance(); a fragment built any other way has none here.
		text = getArguments().getString("text");
		// Must run in onCreate, before the dialog is created.
		setStyle(STYLE_NO_TITLE, 0);
	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.toast_dialog, container, false);
		((TextView) view.findViewById(R.id.tvText)).setText(text);
		return view;
	}

	private String text;
}

package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * {@link Spinner} that intercepts item selection events with its own listener
 * before passing them on to the user listener, and that selects items
 * asynchronously.
 * <ul>
 * <li>{@code setOnItemSelectedListener()} is overridden to set the user
 * listener, while the {@link PatchedSpinner}'s own listener stays installed.
 * <li>Use {@code setSelectedItem(x)} rather than {@code setSelection(x)}; the
 * selection then happens later, through a {@link Handler}.
 * </ul>
 */
public class PatchedSpinner extends Spinner
{

	public PatchedSpinner(Context context)
	{
		super(context);
		initialize();
	}


	public PatchedSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}


	public PatchedSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}


	/**
	 * Sets the trace ID of this {@link PatchedSpinner}. The default trace ID is
	 * "@" followed by the spinner's ID in hexadecimal.
	 */
	public void setTraceId(String traceId)
	{
		this.traceId = traceId;
	}


	/**
	 * Sets the user OnItemSelectedListener, which receives the events passed on
	 * by this spinner's own listener.
	 */
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		// Only stores the listener; the internal listener from initialize() stays registered with
		// the superclass and forwards to this one.
		userItemSelectedListener = listener;
	}


	/**
	 * Forces the selected item for this {@link Spinner}.
	 * <p>
	 * The selection is posted to an Android {@link Handler}, so it occurs
	 * asynchronously.
	 * 
	 * @param position  same parameter as {@link Spinner#setSelection(int)}.
	 */
	public void setSelectedItem(int position)
	{
		// A new Handler binds to the calling thread's looper, so call this from a thread with a
		// looper, normally the UI thread.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				setSelection(position);
			}
		});
	}


	/**
	 * Initialization shared by the various constructors.
	 */
	private void initialize()
	{
		creationTime = System.currentTimeMillis();
		userItemSelectedListener = null;
		// Starting at 0 means a first selection event for position 0 is filtered out and never
		// reaches the user listener.
		lastSelectedPosition = 0;
		// getId() is read once at construction, so a later setId() does not change the default
		// trace ID.
		traceId = "@" + Integer.toHexString(this.getId());
		// Install our own listener to intercept any item selection events
		super.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Events selecting the same position again are filtered out
				if(position != lastSelectedPosition)
				{
					lastSelectedPosition = position;
					if(userItemSelectedListener != null)
						userItemSelectedListener.onItemSelected(parentView, selectedItemView, position, id);
				}
			}


			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
				// Forwarded without filtering; lastSelectedPosition is left unchanged.
				if(userItemSelectedListener != null)
					userItemSelectedListener.onNothingSelected(parentView);
			}
		});
	}

	OnItemSelectedListener userItemSelectedListener;
	/** Last selected position, to skip repeated selections of the same item. */
	int lastSelectedPosition;
	/** Creation time, in milliseconds. */
	long creationTime;
	/** Trace ID, by default "@" followed by the spinner's ID in hexadecimal. */
	private String traceId;

}

package net.cyronor.android.g3watchdogpro.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives tethering state changes and passes the active tethered
 * interfaces to a {@link TetherTracker}.
 */
final class TetherStateReceiver
	extends BroadcastReceiver
{
	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////
	final TetherTracker tracker;
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	TetherStateReceiver(TetherTracker tracker)
	{
		this.tracker = tracker;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	@SuppressWarnings({ "unchecked", "synthetic-access" })
	public final void onReceive(Context ctx, Intent i)
	{
		// The extra must hold an ArrayList of interface name strings. It is named "tetherArray" on
		// Android 8+.
		final List availableTethered = (ArrayList)i
			.getSerializableExtra(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "activeArray" : "tetherArray");
		if (availableTethered == null)
			return;
		// The array is sized to the list, so an empty list gives an empty array and reports both
		// kinds as not tethered.
		String[] tethered = (String[])availableTethered
			.toArray(new String[availableTethered.size()]);
		tracker.updateTethering(tethered);			
	} // onReceive()

} // END CLASS

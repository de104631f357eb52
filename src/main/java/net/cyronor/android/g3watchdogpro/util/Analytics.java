package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage tracking of screens and actions. No tracking service is bundled: events are written to the
 * debug log.
 */
public final class Analytics {

	private static final String TAG = "3gwp.Analytics";

	/** Tracks a screen view (action null) or a named action of the given context's screen. */
	public static void track(Context context, String action) {
		track(context, context.getClass().getSimpleName(), action, null);
	}

	public static void track(Context context, String category, String action, String label) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("%s/%s/%s", category, action, label));
		}
	}

	private Analytics() { /* Prevent instantiation */ }
}

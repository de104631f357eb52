package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver which forwards the received intents to its
 * {@link AppUsageManager}.
 *
 */
final class AppUsageReceiver extends BroadcastReceiver
{
    //==================================================================
    // Member fields
    //==================================================================

    private final AppUsageManager owner;

    //==================================================================
    // Constructors
    //==================================================================

    /**
     * @param owner
     *            The object that created the current instance.
     */
    AppUsageReceiver(AppUsageManager owner)
    {
        super();
        this.owner = owner;
    }

    //==================================================================
    // Public methods
    //==================================================================

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Every intent is forwarded unchanged, whatever its action. Which intents arrive depends
        // only on how this receiver is registered, and processing runs on the thread that calls
        // onReceive.
        owner.processAppEvent(intent);
    }
}

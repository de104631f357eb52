package net.cyronor.android.g3watchdogpro.util;

/**
 * Auto-refresh callback to be registered with {@link AutoRefresher#setCallback(AutoRefreshCallback)}.
 * It is notified on the auto-refresh thread when auto-refresh starts.
 */
public interface AutoRefreshCallback
{
	/**
	 * Called once per start(), on the auto-refresh thread, before the first refresh request.
	 */
	void onRefresh();
}

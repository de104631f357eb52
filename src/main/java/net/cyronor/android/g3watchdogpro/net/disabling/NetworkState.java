package net.cyronor.android.g3watchdogpro.net.disabling;

/**
 * Values are best guesses; nothing here confirms the real network state.
 */
public enum NetworkState
{
	/** Mobile Network state not known yet */
	UNKNOWN,
	/** Mobile Network most likely disabled */
	DISABLED,
	/** Mobile Network most likely enabled */
	ENABLED;
}

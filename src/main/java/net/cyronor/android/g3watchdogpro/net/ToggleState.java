package net.cyronor.android.g3watchdogpro.net;

/**
 * A toggle state: UNKNOWN, ON or OFF.
 */
public enum ToggleState
{
	UNKNOWN,
	ON,
	/**
	 * Ordinals: UNKNOWN 0, ON 1, OFF 2.
	 */
	OFF;
}

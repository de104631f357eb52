package net.cyronor.android.g3watchdogpro.net;

/**
 * Container for a traffic sample and its validity.
 */
public final class TrafficSample2
{
	/**
	 * The array is stored as given, not copied.
	 */
	public long[] values;
	
	public boolean valid;

	
	public TrafficSample2(long[] _values, boolean _valid)
	{
		values = _values;
		valid = _valid;
	}
} // END CLASS

package net.cyronor.android.g3watchdogpro.migration;

/**
 * Simple struct-like class holding the data of a usage record.<br/>
 * Implements <code>Comparable</code> to sort records by key, then by period type.
 */
public final class UsageRecord implements Comparable {

	PeriodType periodType;
	/** Record key. */
	String key;
	/** Range start. */
	long rangeStart;
	/** Range end. */
	long rangeEnd;

	@Override
	public final int compareTo(Object another) {
		// A non-UsageRecord argument throws ClassCastException.
		UsageRecord other = (UsageRecord) another;
		// Compare keys first, then period types.
		int cmp = this.key.compareTo(other.key);
		// Enum order decides ties, so for equal keys PLAN sorts before DAY.
		return cmp == 0 ? this.periodType.compareTo(other.periodType) : cmp;
	}

	/**
	 * Sole ctor. Parses the range based on the passed value.
	 * 
	 * @param periodType
	 * @param key
	 * @param range
	 *            <code>[start],[end]</code>
	 */
	public UsageRecord(PeriodType periodType, String key, String range) {
		this.periodType = periodType;
		this.key = key;
		// For "100,200" the start is 100 and the end is 200. Fewer than two fields or non-numeric
		// parts throw.
		String[] splrange = range.split(",");
		this.rangeStart = Long.parseLong(splrange[0]);
		this.rangeEnd = Long.parseLong(splrange[1]);
	}

}

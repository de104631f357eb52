/*
 * Groups three UsageStatusInfo values for one period (used, left, predicted) with the time at
 * which the quota reaches 100%, and carries them through JSON. Each part is written as its own
 * JSON string inside the outer object and read back with getString, so toJson and the String
 * constructor must stay in step. JSON failures in either direction surface as a LoggedException.
 */
package net.cyronor.android.g3watchdogpro.usage;

import net.cyronor.android.g3watchdogpro.error.LoggedException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used, left and predicted usage status of a period.
 */
public final class PeriodUsageStatusInfo {

	public UsageStatusInfo used;
	public UsageStatusInfo left;

	/**
	 * Predicted usage.
	 */
	public UsageStatusInfo predicted;

	/**
	 * Date when 100% of quota is reached.
	 */
	public long date100PercentMs;

	public PeriodUsageStatusInfo(final long totalAmount) {
		// Only used carries an amount, with status OK; left and predicted start undetermined at 0,
		// and the 100% date starts at 0.
		this.used = new UsageStatusInfo(totalAmount);
		this.left = new UsageStatusInfo();
		this.predicted = new UsageStatusInfo();
		this.date100PercentMs = 0;
	}

	public PeriodUsageStatusInfo(final UsageStatusInfo used,
			final UsageStatusInfo left, final UsageStatusInfo predicted,
            final long date100PercentMs) {
		this.used = used;
		this.left = left;
		this.predicted = predicted;
		this.date100PercentMs = date100PercentMs;
	}

	public String toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("used", used.toJson());
			json.put("left", left.toJson());
			json.put("predicted", predicted.toJson());
			// This key spells percent in lower case, unlike the field name; the String constructor
			// reads the same key.
			json.put("date100percentMs", date100PercentMs);
		} catch(final JSONException jex) {
			throw new LoggedException(jex, "3gwp.PeriodUsageStInfo",
					"Can't serialize PeriodUsageStatusInfo object via JSON");
		}
		return json.toString();
	}

	public PeriodUsageStatusInfo(final String json) {
		try {
			final JSONObject jobj = new JSONObject(json);
			this.used = new UsageStatusInfo(jobj.getString("used"));
			this.left = new UsageStatusInfo(jobj.getString("left"));
			this.predicted = new UsageStatusInfo(jobj.getString("predicted"));
			this.date100PercentMs = jobj.getLong("date100percentMs");
		} catch(final JSONException jex) {
			throw new LoggedException(jex, "3gwp.PeriodUsageStInfo",
					"Can't deserialize PeriodUsageStatusInfo object via JSON");
		}
	}

}

/*
 * Holds one usage figure with its percent, its alert level, and the label, color and icon resource
 * ids used to show it, and converts it to and from a flat JSON string. The JSON constructor reads
 * each key back with the type toJson wrote, except percent, which goes through parsePercent to
 * tolerate one trailing non-numeric character. Each parse failure ends in a LoggedException.
 */
package net.cyronor.android.g3watchdogpro.usage;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;

import org.json.JSONException;
import org.json.JSONObject;

public final class UsageStatusInfo {

	public long usage;
	public double percent;
	public AlertLevel status;
	public String statusLabel;
	public int statusColorRes;
	public int iconRes;

	public UsageStatusInfo() {
		this(0, AlertLevel.UNDETERMINED, "?",
				R.color.statusColorUndetermined, R.drawable.undetermined_gauge);
	}

	public UsageStatusInfo(final long usage) {
		// Both non-JSON constructors set percent to 0; this one marks the amount as OK with the
		// matching color and icon.
		this(usage, AlertLevel.OK, "OK", R.color.statusColorOk,
				R.drawable.ok_colored_gauge);
	}

	private UsageStatusInfo(final long usage, final AlertLevel status,
                            final String statusLabel, final int statusColor, final int iconResId) {
		this.usage = usage;
		this.percent = 0;
		this.status = status;
		this.statusLabel = statusLabel;
		this.statusColorRes = statusColor;
		this.iconRes = iconResId;
	}

	public UsageStatusInfo(final String json) {
		try {
			final JSONObject jobj = new JSONObject(json);
			this.usage = jobj.getLong("usage");
			this.percent = parsePercent(jobj, "percent");
			// status is stored as its ordinal, so reordering AlertLevel changes the meaning
			// of saved values. An ordinal out of range throws ArrayIndexOutOfBoundsException,
			// which is not caught here.
			this.status = AlertLevel.values()[jobj.getInt("status")];
			this.statusLabel = jobj.getString("statusLabel");
			this.statusColorRes = jobj.getInt("statusColorRes");
			this.iconRes = jobj.getInt("iconRes");
		} catch(final JSONException jex) {
			// fail always throws, so no half-filled object reaches the caller; the message uses
			// "?" as the field name because the failing key is not tracked here.
			fail(jex, "?");
		}
	}

	/**
	 * @return A JSON-serialized version (string) of this object.
	 */
	public String toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("usage", usage);
			json.put("percent", percent);
			json.put("status", status.ordinal());
			json.put("statusLabel", statusLabel);
			json.put("statusColorRes", statusColorRes);
			json.put("iconRes", iconRes);
		} catch(final JSONException jex) {
			throw new LoggedException(jex, "3gwp.UsageStatusInfo",
					"Can't serialize UsageStatusInfo object via JSON");
		}
		return json.toString();
	}

	private static double parsePercent(final JSONObject jobj, final String field) {
		NumberFormatException nfex = null;
		String value;
		try {
			value = jobj.getString(field);
		} catch(final JSONException jsonex) {
			fail(jsonex, field);
			// fail always throws, but the compiler cannot see that, so value needs this assignment
			// to count as definitely assigned.
			value = null;
		}
		double result;
		try {
			// Double.valueOf accepts forms such as "12.5", "1e3" and "NaN", and also a trailing d
			// or f.
			result = Double.valueOf(value);
		} catch(final NumberFormatException ex) {
			int length = value.length();
			if (length > 1) {
				final char lastChar = value.charAt(length-1);
				// For example, "42.5%" fails first, its last char '%' is neither a digit nor '.',
				// so "42.5" is retried and gives 42.5; "4x5" ends in a digit and fails at once. At
				// most one trailing character is ever dropped.
				if (!Character.isDigit(lastChar) && lastChar != '.') {
					// Try again without the trailing non-numeric character
					length--;
					result = 0;
					try {
						result = Double.valueOf(value.substring(0, length));
					} catch(final NumberFormatException retryEx) {
						nfex = retryEx; // Record latest exception
					}
				} else {
					nfex = ex;
					result = 0;
				}
			} else {
				nfex = ex;
				result = 0;
			}
			if (null != nfex) {
				throw new LoggedException(nfex, "3gwp.UsageStatusInfo",
					"Can't deserialize UsageStatusInfo (double field '%s' value '%s') via JSON",
					field, value);
			}
		}
		return result;
	}

	/** Throws a {@link LoggedException} for a JSON parsing failure on the given field. */
	private static void fail(final Exception ex, final String field) {
		throw new LoggedException(ex, "3gwp.UsageStatusInfo",
				"Can't deserialize UsageStatusInfo (field '%s') via JSON", field);
	}

}

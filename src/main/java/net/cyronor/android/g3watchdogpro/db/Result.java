/*
 * On success, t and h carry data; on failure, success is false, t holds the error and h is null.
 */
package net.cyronor.android.g3watchdogpro.db;

public final class Result {
	public boolean success = true;
	public String t;
	public UsageHistory h;

	public Result(String t, UsageHistory h) {
		this.t = t;
		this.h = h;
	}

	public Result(String error) {
		this.success = false;
		this.t = error;
		this.h = null;
	}

}

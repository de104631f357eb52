/*
 * Singly linked node holding a string; active marks membership in SpeedCache's list.
 */
package net.cyronor.android.g3watchdogpro.rtt;

public final class CacheEntry {
	String value;
	boolean active;
	CacheEntry next;
	
	public CacheEntry(String content) {
		super();
		value = content;
		active = false;
		next = null;
	}
}

package net.cyronor.android.g3watchdogpro.util;

import android.graphics.drawable.Drawable;

/**
 * DTO entry class for the {@link ThemeManager}.
 */
public final class ThemeEntry
{
	/**
	 * Fields are package-private and mutable, read directly by ThemeManager.
	 */
	public ThemeEntry(String name, int themeResId, Drawable preview)
	{
		this.name = name;
		this.themeResId = themeResId;
		this.preview = preview;
	}

	/**
	 * Theme name.
	 */
	String name;
	/**
	 * Associated theme resource ID for use with {@code Activity#setTheme(int)}.
	 */
	int themeResId;
	/**
	 * Preview drawable.
	 */
	Drawable preview;
}

package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Maps theme names to theme styles, and applies the theme chosen in the
 * settings to activities.
 */
public final class ThemeManager
{

	/**
	 * Returns the theme names, in table order.
	 */
	public static List getThemeNames()
	{
		List names = new ArrayList();
		for(ThemeEntry entry : themes)
			names.add(entry.name);
		return names;
	}


	/**
	 * Returns the name of the theme at the specified index.
	 */
	public static String getThemeName(int themeIndex)
	{
		// An index outside the table throws ArrayIndexOutOfBoundsException, e.g. -1 from
		// indexOfTheme().
		return themes[themeIndex].name;
	}


	/**
	 * Sets the theme from the settings on the activity; unknown themes leave it unchanged.
	 * @see {@link Activity#setTheme(int)}
	 */
	public static void applyTheme(Activity activity)
	{
		String theme = SettingsManager.getInstance(activity).getTheme();
		// A name not in the table gives null and keeps the current theme; setTheme must come
		// before setContentView to take effect.
		Object obj = themesByName.get(theme);
		if(obj != null)
		{
			ThemeEntry themeEntry = (ThemeEntry) obj;
			activity.setTheme(themeEntry.themeResId);
		}
	}


	public static int indexOfTheme(String themeName)
	{
		// Same order as getThemeNames(); a missing or null name gives -1.
		int i = 0;
		for(ThemeEntry entry : themes)
			if(entry.name.equals(themeName))
				return i;
			else
				i++;
		return -1;
	}


	//
	// Data
	//

	public static final Drawable lightPreview = null;
	/**
	 * Both previews are null, so every ThemeEntry is built with a null preview.
	 */
	public static final Drawable darkPreview = null;

	private static final ThemeEntry[] themes = new ThemeEntry[]
	{	new ThemeEntry("light", R.style.Theme_g3wp_light, lightPreview),
		new ThemeEntry("dark", R.style.Theme_g3wp_dark, darkPreview),
		};

	// Lookup table by theme name
	private static Map themesByName = new HashMap();
	/**
	 * Static initializers run in textual order, so themes is already filled here.
	 */
	static
	{
		for(ThemeEntry entry : themes)
			themesByName.put(entry.name, entry);
	}

}

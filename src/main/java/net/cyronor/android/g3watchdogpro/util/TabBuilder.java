package net.cyronor.android.g3watchdogpro.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Sets the title of a screen's action bar and makes the tabs of its navigation.
 */
public final class TabBuilder {

	private final ActionBar actionBar;

	private TabBuilder(ActionBar actionBar) {
		this.actionBar = actionBar;
		// The screens that build tabs set no navigation mode themselves; without tab mode the
		// action bar shows no tabs and getSelectedTab() stays null.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/** A builder for the tabs of the activity, leaving its title as it is. */
	public TabBuilder(SherlockFragmentActivity activity) {
		this(activity.getSupportActionBar());
	}

	/** Titles the activity with the given string and returns a builder for its tabs. */
	public static TabBuilder create(SherlockFragmentActivity activity, int titleResId) {
		applyTitle(activity, getTitle(activity, titleResId), true);
		return new TabBuilder(activity.getSupportActionBar());
	}

	public static CharSequence getTitle(Context context, int titleResId) {
		return context.getText(titleResId);
	}

	/** Shows the title; with homeAsUp the app icon leads back (android.R.id.home). */
	public static void applyTitle(SherlockFragmentActivity activity, CharSequence title, boolean homeAsUp) {
		ActionBar bar = activity.getSupportActionBar();
		bar.setTitle(title);
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public ActionBar.Tab newTab(CharSequence text, Drawable icon) {
		return actionBar.newTab().setText(text).setIcon(icon);
	}
}

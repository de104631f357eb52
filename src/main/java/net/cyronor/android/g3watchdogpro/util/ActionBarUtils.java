package net.cyronor.android.g3watchdogpro.util;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Action bar set-up shared by the screens.
 */
public final class ActionBarUtils {

	private ActionBarUtils() {
	}

	/**
	 * Sets the title of the activity's action bar.
	 * 
	 * @param homeAsUp
	 *            show the home icon as "up"
	 * @param homeEnabled
	 *            make the home icon clickable (it then reaches onOptionsItemSelected as
	 *            <code>android.R.id.home</code>)
	 */
	public static void setupActionBar(SherlockFragmentActivity activity, String title, boolean homeAsUp,
			boolean homeEnabled) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeEnabled);
	}
}

/*
 * Screen with Next and Cancel buttons. It finishes with RESULT_OK on Next, and with
 * RESULT_CANCELED on Cancel or the action bar home item.
 */
package net.cyronor.android.g3watchdogpro;

import android.os.Bundle;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import net.cyronor.android.g3watchdogpro.util.ActionBarUtils;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

public class WelcomeActivity extends SherlockFragmentActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.welcome);

		// Setup action bar title.
		final String version = AppUtils.getNormalizedAppVersion(this);
		// Title is the app name and the normalized version joined by a single space.
		final String title = String.format("%s %s", this.getString(R.string.appName), version);
		ActionBarUtils.setupActionBar(this, title, false, true);

		// Setup Next and Cancel button listeners.
		((Button) this.findViewById(R.id.bNext)).setOnClickListener(new NextClickListener(this));
		((Button) this.findViewById(R.id.bCancel)).setOnClickListener(new CancelClickListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		// The home item acts as Cancel. Every other item goes to the superclass, which decides the
		// return value.
		if (item.getItemId() == android.R.id.home) {
			this.cancelAndFinish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Shared by CancelClickListener and the home item, so both paths set the same cancel result
	 * before finishing.
	 */
	final void cancelAndFinish() {
		// Return cancel result and finish.
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
}

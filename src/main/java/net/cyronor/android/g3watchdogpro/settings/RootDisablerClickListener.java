/*
 * On click, starts the root disabler when the rooted flag given at construction is set; otherwise
 * shows a message joining two strings with a blank line between them.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.disabling.RootDisabler;

final class RootDisablerClickListener implements View.OnClickListener {

	public void onClick(final View v) {
		// rooted is fixed when the listener is built, so a later change in root access is not seen
		// by this instance.
		if (rooted) {
			rootDisabler.start(activity, 0);
		}
		else {
			RootDisabler.showMessage(activity, false, String.format("%s\n\n%s",
					activity.getString(R.string.bidRootDisablerUninstallOffer),
					activity.getString(R.string.bidSuperUserPromptInfo)));
		}
	}

	RootDisablerClickListener(final SettingsActivity activity, final boolean rooted, final RootDisabler rootDisabler) {
		this.activity = activity;
		this.rooted = rooted;
		this.rootDisabler = rootDisabler;
	}

	final SettingsActivity activity;
	final boolean rooted;
	final RootDisabler rootDisabler;
}

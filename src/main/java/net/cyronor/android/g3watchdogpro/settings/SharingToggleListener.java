/*
 * Click handler that shows either the root disabler's install offer, with 0 as second argument, or
 * the static uninstall offer.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;

import net.cyronor.android.g3watchdogpro.net.disabling.NetworkRootDisabler;

final class SharingToggleListener
    implements android.view.View.OnClickListener {
    final SettingsActivity activity;
    final boolean offerInstall;
    final NetworkRootDisabler rootDisabler;

    SharingToggleListener(SettingsActivity settingsActivity, boolean install, NetworkRootDisabler disabler) {
        activity = settingsActivity;
        offerInstall = install;
        rootDisabler = disabler;
    }

    public final void onClick(View view) {
        // The flag is final and set at construction, so a given listener always makes the same
        // choice.
        if(offerInstall)
            rootDisabler.showInstallOffer(activity, 0);
        else
            NetworkRootDisabler.showUninstallOffer(activity);
    }
}

/*
 * Sherlock-based activity shell that hands its whole screen setup to
 * DisableRestrictNotifDialog.setup after the superclass onCreate.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class DisableRestrictNotifDlgActivityHolo extends SherlockActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        DisableRestrictNotifDialog.setup(this);
    }

}

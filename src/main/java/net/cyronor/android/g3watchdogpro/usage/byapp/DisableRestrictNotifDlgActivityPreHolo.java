/*
 * Plain Activity counterpart of the Sherlock variant; onCreate likewise delegates all screen setup
 * to DisableRestrictNotifDialog.setup.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.Activity;
import android.os.Bundle;

public class DisableRestrictNotifDlgActivityPreHolo extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        DisableRestrictNotifDialog.setup(this);
    }
}

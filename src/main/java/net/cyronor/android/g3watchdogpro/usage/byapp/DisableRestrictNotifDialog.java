/*
 * Builds a dialog-style screen on a given activity with three parts: a checkbox bound to the
 * disable-unkillable-app-notifications setting, an explanatory text, and an OK button that
 * finishes the activity. setup replaces the activity's content view and looks up views in it, so
 * it must run after the superclass onCreate.
 */
package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

public final class DisableRestrictNotifDialog {

    public static void setup(Activity activity) {
        activity.setContentView(R.layout.disable_restrict_notif_dialog);
        SettingsManager settings = SettingsManager.getInstance(activity);
        CheckBox cb = (CheckBox) activity.findViewById(R.id.cbDisableUnkillableAppNotifs);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the setting back.
        cb.setChecked(settings.isDisableUnkillableAppNotifs());
        cb.setOnCheckedChangeListener(new NotifCheckListener(settings));
        // Comment text is filled with the settings title and the Misc section name.
        TextView view = (TextView) activity.findViewById(R.id.tvDisableUnkillableAppNotifs);
        view.setText(
                activity.getString(R.string.turnOffNotifsComment,
                activity.getString(R.string.settingsTitle),
                activity.getString(R.string.lMisc)));
        Button ok = (Button) activity.findViewById(R.id.bOk);
        ok.setOnClickListener(new FinishOnClickListener(activity));
    }
}

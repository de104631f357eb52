/*
 * Reacts to a usage-type spinner selection by saving the chosen network type in settings and
 * applying it to every period the activity holds. The spinner position maps straight to a
 * NetworkType constant, and only periods whose network differs are updated and rebuilt through the
 * activity's setupPeriodView.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

final class UsageTypeListener implements AdapterView.OnItemSelectedListener {
    final HistoriesActivity activity;
    final HistoryView historyView;

    UsageTypeListener(HistoriesActivity activity, HistoryView period) {
        this.activity = activity;
        this.historyView = period;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View view, int pos,
            long id) {
        // The spinner's entries must follow NetworkType's declaration order; a position past the
        // last constant throws ArrayIndexOutOfBoundsException.
        final NetworkType network = NetworkType.values()[pos];
        // Re-selecting the type this listener's own period already shows is a no-op, so settings
        // are not rewritten and no period is rebuilt.
        if (network != historyView.network) {
            // Remember the selected usage type and apply it to all periods
            activity.settings.setHistoryUsageType(network);
            for (HistoryView period : activity.periods) {
                if (network != period.getNetwork()) {
                    period.setNetwork(network);
                    activity.setupPeriodView(period);
                }
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}

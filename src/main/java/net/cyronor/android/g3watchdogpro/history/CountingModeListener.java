/*
 * Reacts to a counting-mode spinner selection by saving the chosen mode in settings and applying
 * it to every period the activity holds. The spinner position maps straight to a CountingMode
 * constant, and only periods whose source differs are updated and rebuilt through the activity's
 * setupPeriodView.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.view.View;
import android.widget.AdapterView;

import net.cyronor.android.g3watchdogpro.usage.CountingMode;

final class CountingModeListener implements AdapterView.OnItemSelectedListener {
    final HistoriesActivity activity;
    final HistoryView historyView;

    CountingModeListener(HistoriesActivity activity, HistoryView period) {
        this.activity = activity;
        this.historyView = period;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View view, int pos,
            long id) {
        // The spinner's entries must follow the enum's declaration order; a position past the last
        // constant throws ArrayIndexOutOfBoundsException.
        final CountingMode source = CountingMode.values()[pos];
        // Re-selecting the mode this listener's own period already shows is a no-op, so settings
        // are not rewritten and no period is rebuilt.
        if (source != historyView.source) {
            // Remember the selected counting mode and apply it to all periods
            activity.settings.setHistoryCountingMode(source);
            for (HistoryView period : activity.periods) {
                if (source != period.getSource()) {
                    period.setSource(source);
                    activity.setupPeriodView(period);
                }
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}

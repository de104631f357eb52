/*
 * Fragment that hosts one period's view, found by a tag that keys the activity's fragmentsByTag
 * map and is looked up again on each use rather than stored. onCreateView inflates the layout,
 * hands it to that period as its container and has the activity fill it. onDestroyView clears the
 * container again. The host must be a HistoriesActivity, and the arguments must carry KEY_PERIOD.
 */
package net.cyronor.android.g3watchdogpro.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cyronor.android.g3watchdogpro.R;

/**
 * A generic, simple fragment used as a container for a single period's
 * information.
 */
public class HistoryFragment extends Fragment {
    public static final String KEY_PERIOD = "tag";
    private String tag;

    @Override
    public void onCreate(Bundle savedState) {
        // If the fragment was created without arguments, getArguments() returns null and this line
        // throws.
        tag = getArguments().getString(KEY_PERIOD);
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        final View container_ = inflater.inflate(
                R.layout.history_period_fragment, container, false);
        final HistoriesActivity activity = (HistoriesActivity) getActivity();
        final HistoryView period = getPeriod();
        period.setContainer((ViewGroup) container_);
        activity.setupPeriodView(period);
        return container_;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            getPeriod();
            HistoryView.doNothing();
        }
    }

    @Override
    public void onDestroyView() {
        getPeriod().setContainer(null);
        super.onDestroyView();
    }

    private HistoryView getPeriod() {
        final HistoriesActivity activity = (HistoriesActivity) getActivity();
        // Returns null while the fragment has no activity; otherwise it casts whatever
        // fragmentsByTag holds under the tag to HistoryView.
        return activity == null ? null
                : (HistoryView) activity.fragmentsByTag.get(tag);
    }
}

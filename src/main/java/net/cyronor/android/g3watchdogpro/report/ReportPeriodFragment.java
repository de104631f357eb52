/*
 * Fragment hosting one period's report view, identified by the tag in its arguments. Its inflated
 * view becomes the container of the matching controller in activity.tabsByTag, and the activity
 * then updates that controller. The container is cleared when the view is destroyed, and on pause
 * the activity saves widget content for the tag.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cyronor.android.g3watchdogpro.R;

public class ReportPeriodFragment extends Fragment {
	private String reportTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments must hold a tag that is a key of tabsByTag; otherwise the lookups in
		// onCreateView and onDestroyView return null and setContainer fails.
		reportTag = getArguments().getString("tag"); //NOI18N
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		UsageReportsActivity activity = (UsageReportsActivity) getActivity();
		activity.saveWidgetContent(reportTag);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Execution at this point :
		// onCreate[Dialog]() -> onCreateView() -> onActivityCreated() ->
		// onStart() -> onResume()
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UsageReportsActivity activity = (UsageReportsActivity) getActivity();

		ReportViewController periodView = activity.tabsByTag.get(reportTag);
		View result = inflater.inflate(R.layout.report_period_fragment,
				container, false);
		// The controller keeps this view until onDestroyView clears it, which is how
		// FilterClickListener tells attached tabs from detached ones.
		periodView.setContainer((ViewGroup) result);
		activity.updatePeriodView(periodView);

		return result;
	}

	@Override
	public void onDestroyView() {
		UsageReportsActivity activity = (UsageReportsActivity) getActivity();
		ReportViewController periodView = activity.tabsByTag.get(reportTag);
		periodView.setContainer(null);
		super.onDestroyView();
	}
}

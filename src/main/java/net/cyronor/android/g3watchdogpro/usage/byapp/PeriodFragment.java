package net.cyronor.android.g3watchdogpro.usage.byapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cyronor.android.g3watchdogpro.R;

public class PeriodFragment extends Fragment {
	
	/**
	 * This key ties the fragment to its list of apps and its entry in pageViews.
	 */
	private String tag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// tag used to associate correct list of apps to given fragment
		tag = getArguments().getString("tag");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup l = (ViewGroup) inflater.inflate(
				R.layout.uba_period_fragment, container, false);
		// register the page view as soon as it is created
		UsageByAppActivity.pageViews.put(tag, l);
		// populate the page
		UsageByAppActivity activity = (UsageByAppActivity) getActivity(); 
		UsageByAppActivity.setupPeriodView(activity, tag);
		return l;
	}
	
	@Override
	public void onDestroyView() {
        // Removing the entry keeps pageViews from holding a destroyed view.
        UsageByAppActivity.pageViews.remove(tag);
        super.onDestroyView();
	}

}

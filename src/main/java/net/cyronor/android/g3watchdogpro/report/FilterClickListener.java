/*
 * Click handler for one connection-type header. It reads the activity's expanded flag for its
 * type, inverts it, and applies the new state to that section in every period view that currently
 * has a container.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

final class FilterClickListener implements OnClickListener {
	final UsageReportsActivity activity;
	final ConnectionType type;

	FilterClickListener(UsageReportsActivity activity,
			ConnectionType type) {
		super();
		this.activity = activity;
		this.type = type;
	}

	@Override
	public final void onClick(View v) {
		v.performHapticFeedback(0);
		// The flag is only read here and never written; the new value goes only to the section
		// setters below.
		boolean newExpanded = false;
		switch (type) {
		case LOCAL:
			newExpanded = !activity.localExpanded;
			break;
		case ROAMING:
			newExpanded = !activity.roamingExpanded;
			break;
		case WIFI:
			newExpanded = !activity.wifiExpanded;
			break;
		}
		// Expand or collapse all visible tabs
		for (ReportViewController periodView : activity.periodViews) {
			ViewGroup container = periodView.getContainer();
			// A period view whose fragment view was destroyed has a null container and is skipped.
			if (container == null)
				continue;
			switch (type) {
			case LOCAL:
				activity.setLocalSectionVisible(container, newExpanded);
				break;
			case ROAMING:
				activity.setRoamingSectionVisible(container,
						newExpanded);
				break;
			case WIFI:
				activity.setWifiSectionVisible(container, newExpanded);
				break;
			}
		}
	}
}

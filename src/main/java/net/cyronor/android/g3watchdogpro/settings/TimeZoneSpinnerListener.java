/*
 * Reacts to a new roaming time zone choice in the spinner. It updates the activity's zone ID and
 * label, then moves the four roaming calendars into the new zone while keeping their local
 * wall-clock times.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;

final class TimeZoneSpinnerListener implements AdapterView.OnItemSelectedListener {
  TimeZoneSpinnerListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
    // Only act when the selected time zone actually changed.
    String id1 = (String) activity.roamingTimeZoneSpinner.getSelectedItem();
    // The zone ID is taken as the text after the first ": " in the spinner label, so labels must
    // keep the form "<text>: <zone id>".
    String newTz = id1.substring(id1.indexOf(": ") + 2);
    // onItemSelected also fires when the selection is set without a real change. The ID check
    // keeps the calendars from being shifted twice.
    if (!newTz.equals(activity.roamingTimeZoneId)) {
      // The selected timezone *did change*, so update all timeZone objects!
      activity.roamingTimeZoneId = newTz;
      ((TextView) activity.findViewById(R.id.roamingTimeZoneDesc)).
          setText(activity.getString(R.string.roamingTimeZoneDesc, activity.roamingTimeZoneId));
      // The offset change is measured once, at referenceTimeMs, and then used for all four
      // calendars, not at each calendar's own instant.
      TimeZone tz = TimeZone.getTimeZone(activity.roamingTimeZoneId);
      // Keep the same local date/time in the new time zone.
      long deltaTz = tz.getOffset(activity.referenceTimeMs) -
          activity.roamingStartDate.getTimeZone().getOffset(activity.referenceTimeMs);
      activity.roamingStartDate.setTimeZone(tz);
      // Subtracting the offset change keeps the local time. For example, going from +1 h to +3 h
      // gives a delta of 7,200,000 ms, so 10:00 local becomes 07:00 UTC, which is still 10:00
      // local in the new zone.
      activity.roamingStartDate.setTimeInMillis(activity.roamingStartDate.getTimeInMillis() - deltaTz);
      activity.roamingStartTime.setTimeZone(tz);
      activity.roamingStartTime.setTimeInMillis(activity.roamingStartTime.getTimeInMillis() - deltaTz);
      activity.roamingEndDate.setTimeZone(tz);
      activity.roamingEndDate.setTimeInMillis(activity.roamingEndDate.getTimeInMillis() - deltaTz);
      activity.roamingEndTime.setTimeZone(tz);
      activity.roamingEndTime.setTimeInMillis(activity.roamingEndTime.getTimeInMillis() - deltaTz);
    }
  }

  @Override
  public final void onNothingSelected(AdapterView arg0) {
    // Nothing to do.
  }

  final SettingsActivity activity;
}

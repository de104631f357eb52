package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

/**
 * Text watcher that shows a linear layout while the watched field holds text and hides it while
 * the field is empty.
 */
final class SettingsActivity$61 implements TextWatcher {
  SettingsActivity$61(SettingsActivity settingsactivity, LinearLayout linearlayout) {
    activity = settingsactivity;
    clearButton = linearlayout;
  }

  @Override
  public final void afterTextChanged(Editable editable) {
  }

  @Override
  public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
  }

  @Override
  public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    byte byte0;
    // Any length above zero gives 0 (View.VISIBLE). An empty field gives 8 (View.GONE), so
    // clearing the text also hides the layout.
    if (charsequence.length() > 0)
      byte0 = 0;
    else
      byte0 = 8;
    clearButton.setVisibility(byte0);
  }

  final SettingsActivity activity;
  final LinearLayout clearButton;
}

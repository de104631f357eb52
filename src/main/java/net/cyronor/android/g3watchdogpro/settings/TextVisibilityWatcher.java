/*
 * Shows a layout while an edited text has any characters and hides it when the text is empty.
 */
package net.cyronor.android.g3watchdogpro.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

final class TextVisibilityWatcher implements TextWatcher {
	final SettingsActivity settings;
	final LinearLayout layout;

	TextVisibilityWatcher(SettingsActivity settings, LinearLayout layout) {
		this.settings = settings;
		this.layout = layout;
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// The new text s decides it, so deleting the last character gives GONE and typing one
		// gives VISIBLE; whitespace counts as content.
		layout.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public final void afterTextChanged(Editable s) {}
}

/*
 * Dialog button handler that reaches the activity through its NoSimCardListener parent and
 * finishes it on any click, ignoring the dialog and button index.
 */
package net.cyronor.android.g3watchdogpro;

import android.content.DialogInterface;

/** Internal class that implements the {@link DialogInterface.OnClickListener} interface. */
final class FinishActivityListener implements DialogInterface.OnClickListener {
	final NoSimCardListener parent;

	FinishActivityListener(final NoSimCardListener theParent) {
		this.parent = theParent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.parent.activity.finish();
	}
}

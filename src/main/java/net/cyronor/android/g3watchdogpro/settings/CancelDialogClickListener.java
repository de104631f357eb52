package net.cyronor.android.g3watchdogpro.settings;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the date/time dialog without calling DateTimeDialogFragment.listener, so whatever date
 * the caller holds stays as it was.
 */
final class CancelDialogClickListener implements View.OnClickListener {
  final DateTimeDialogFragment dialogFragment;
  final Dialog dialog;

  CancelDialogClickListener(DateTimeDialogFragment dialogFragment, Dialog dateTimeDialog) {
    this.dialogFragment = dialogFragment;
    this.dialog = dateTimeDialog;
    }

  @Override
    public final void onClick(View v) {
      dialog.dismiss();
    }
  }

package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Displays a dialog (rather than a Toast) containing a notification text.
 */
public final class NotifDialogHelper {

  /**
   * Expects to find the text to be notified in
   * an Intent extra named {@code text}.
   */
  public static void showNotification(final Activity activity) {

    // The text is read from the launching Intent, so this must be called after the activity has
    // been started with the "text" extra.
    Intent intent = activity.getIntent();
    CharSequence notifText = intent.getCharSequenceExtra("text");
    if (notifText == null) {
      activity.finish();
      return;
    }

    // The layout must contain tvText and bOk, which are looked up right after it is set.
    activity.setContentView(R.layout.util_notif_dialog);
    TextView textView = (TextView) activity.findViewById(R.id.tvText);
    textView.setText(notifText);

    Button oKButton = (Button) activity.findViewById(R.id.bOk);
    oKButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // OK closes the hosting activity, which dismisses the dialog.
        activity.finish();
      }
    });
  }

}

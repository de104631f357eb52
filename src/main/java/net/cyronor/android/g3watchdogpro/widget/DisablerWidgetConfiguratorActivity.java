/*
 * Decides whether a newly placed mobile data disabler widget can be kept. It reads the widget id
 * and asks NetworkDisablerManager for the built-in disabler. It finishes with RESULT_OK, after
 * starting DataEnabledWatcher, only when that disabler reports itself available. Otherwise it
 * finishes canceled, either right after the root disabler's install offer or once the user clicks
 * the alert. Every exit goes through finishWithResult, which always echoes the widget id back.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.disabling.DataEnabledWatcher;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkRootDisabler;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.util.Util2;

public class DisablerWidgetConfiguratorActivity extends SherlockFragmentActivity {

  @Override
  public void onCreate(Bundle icicle) {

    super.onCreate(icicle);

    Bundle extras = getIntent().getExtras();
    // 0 marks a missing id and equals AppWidgetManager.INVALID_APPWIDGET_ID.
    final int appWidgetId = (extras == null) ?
        0 :
        extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

    // No appWidgetId ?
    if (appWidgetId == 0) {
      finishWithResult(appWidgetId, RESULT_CANCELED);
      return;
    }

    // Create a DisablerFactory instance
    NetworkDisablerManager disablingFactory = NetworkDisablerManager.getInstance(this, SettingsManager.getInstance(this));

    // Get the disabler
    G3WNetworkDisabler disabler = disablingFactory.getBuiltInDisabler();

    // Check the disabler validity
    if (disabler.isAvailable()) {
      DataEnabledWatcher.start(this);
      finishWithResult(appWidgetId, RESULT_OK);
    }
    else {
      // In case of root connection disabler, let it tell the user first
      if (disabler instanceof NetworkRootDisabler) {
        ((NetworkRootDisabler)disabler).showInstallOffer(this, R.string.disablerWidgetNotAvail);
        // Returns here so the root disabler case skips the generic alert below.
        finishWithResult(appWidgetId, RESULT_CANCELED);
        return;
      }

      // Tell the user the widget is not available
      Util2.showAlertDialog(this,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The canceled result is set only when the alert's button is clicked; until then the
              // activity stays open.
              finishWithResult(appWidgetId, RESULT_CANCELED);
            }
          },
          getString(R.string.disablerWidgetNotAvail));
    }
  }

  private void finishWithResult(int appWidgetId, int resultCode) {
    // Make sure we pass back the original appWidgetId
    Intent intent = new Intent();
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(resultCode, intent);
    finish();
  }
}

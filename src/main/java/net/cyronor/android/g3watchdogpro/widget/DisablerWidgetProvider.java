package net.cyronor.android.g3watchdogpro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.compat.MobileDataResult;
import net.cyronor.android.g3watchdogpro.compat.MobileDataStatus;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkState;
import net.cyronor.android.g3watchdogpro.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * The Mobile data disabler App Widget's AppWidgetProvider.
 */
public class DisablerWidgetProvider extends AppWidgetProvider {

  private static final String TAG = "3gw.DisWidgetProvider";

  /**
   * Last created instance, whose state is carried over to new instances.
   */
  private static DisablerWidgetProvider sInstance = null;

  /** Result from last disabler check. */
  protected MobileDataResult state;
  /** Mobile data disabler. */
  protected G3WNetworkDisabler disabler;
  /** Mobile data disabling state. */
  protected NetworkState disablingState;
  /** Layout id of the subclass being used. */
  protected int layoutId;
  /** The id of the UI component on which click to disable/enable is enabled. */
  protected int widgetViewId;
  /** This provider's component name. */
  protected ComponentName componentName;

  /**
   * Default constructor.
   */
  public DisablerWidgetProvider() {

    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Constructor called");
    }
    // Only the first instance initialises the state. Later ones copy it, so the disabler check in
    // refreshWidgets runs once per process.
    if (sInstance == null) {
      this.state =  new MobileDataResult(MobileDataStatus.UNDETERMINED);
      this.disabler = null;
      this.disablingState = NetworkState.UNKNOWN;
      this.componentName = new ComponentName(
          "net.cyronor.android.g3watchdogpro", // the app's package name
          this.getClass().getName() // fully qualified name of this receiver class
          );
    }
    else {
      this.state = sInstance.state;
      this.disabler = sInstance.disabler;
      this.disablingState = sInstance.disablingState;
      // The component name is copied from the previous instance, whose class built it.
      this.componentName = sInstance.componentName;
    }
    // Layout and view ids are set on every construction, not copied.
    this.layoutId = R.layout.disabler_widget; //<-- this is used in refreshWidgets()
    this.widgetViewId = R.id.widget; // <-- this component widget view id
    // The most recently built instance becomes the source for the next one.
    sInstance = this;
  }


  /** Dedicated broadcast event reception, with dispatching to methods of various lifecycle. */
  @Override
  public synchronized void onReceive(Context context, Intent intent) {

    final String action = intent.getAction();
    // A broadcast without an action is ignored and is not passed to super either.
    if (action != null) {

      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format("Action %s received", action));
      }

      if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_MOBILE_DATA_ENABLED_CHANGED")) {
        refreshWidgets(context);
      }
      else if (action.equals("net.cyronor.android.g3watchdogpro.ACTION_DISABLER_WGT_ICON_STYLE_CHANGED")) {
        refreshWidgets(context);
      }
      else {
        // Any other action goes to the standard AppWidgetProvider dispatch (onUpdate, onDeleted,
        // onEnabled, onDisabled).
        super.onReceive(context, intent);
      }
    }
  }// onReceive()

  /**
   * Called when an instance of the AppWidget is created for the first time.
   * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
   */
  @Override
  public void onEnabled(Context context) {
    if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onEnabled called");
  }

  /**
   * Called when one or more instances of the AppWidget need an update.
   * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("onUpdate called --> %s widget instance ids=[%s]",
          getClass().getSimpleName(), formatIds(getWidgetIds(context))));
    }
    refreshWidgets(context);
  }

  /**
   * Called when instances of the widget are deleted.
   * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("onDeleted called --> remaining %s widget ids=[%s]",
          getClass().getSimpleName() , formatIds(getWidgetIds(context))));
    }
  }

  /**
   * Called when the LAST instance of the widget is removed.
   * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
   */
  @Override
  public void onDisabled(Context context) {
    if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onDisabled called");
  }


  /**
   * Updates widget's display consistently with the current disabling state.
   * Called in onUpdate() and onReceive() to cope of various events.
   * @param aContext Context
   */
  private void refreshWidgets(Context aContext) {

    long startTimeMs = System.currentTimeMillis();

    // If the disabler has not been checked yet, check it now
    if (state.status == MobileDataStatus.UNDETERMINED) {
      // Create a DisablerFactory instance
      NetworkDisablerManager disablingFactory = NetworkDisablerManager.getInstance(aContext, SettingsManager.getInstance(aContext));
      // Get the disabler
      disabler = disablingFactory.getBuiltInDisabler();
      // Check the disabler validity
      state = new MobileDataResult(disabler.isAvailable() ? MobileDataStatus.OK : MobileDataStatus.NOK_NOT_AVAILABLE);
    }

    // Don't update anything if disabler is not available
    if (state.status == MobileDataStatus.OK) {

      // Fetch the current disabling state
      NetworkState previousState = disablingState;
      // Inside this block state is OK, so the disabler's current state is what gets stored.
      disablingState = (state.status != MobileDataStatus.OK) ?
          NetworkState.UNKNOWN : disabler.getState();
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format("refresh: old disabling state=%s -> new state=%s", previousState, disablingState));
      }
      // If current state is not specified, don't bother
      if (disablingState != NetworkState.UNKNOWN && getWidgetIds(aContext).length != 0) {

        RemoteViews remoteViews = new RemoteViews(aContext.getPackageName(), layoutId);

        String actionName;
        // A click requests the opposite of the current state: DISABLED maps to enable, ENABLED
        // maps to disable.
        switch (disablingState) {
          case DISABLED:
            actionName = "net.cyronor.android.g3watchdogpro.ACTION_ENABLE_NETWORK";
            break;
          case ENABLED:
            actionName = "net.cyronor.android.g3watchdogpro.ACTION_DISABLE_NETWORK";
            break;
          default:
            // Any other state leaves the widgets untouched.
            return;
        }

        Intent intent = new Intent(actionName);

        // One request code per provider class
        int requestCode = getClass().hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, requestCode, intent, 0); //<-- broadcast case
        remoteViews.setOnClickPendingIntent(widgetViewId, pendingIntent);

        // set icon
        int iconStyle = SettingsManager.getInstance(aContext).getDisablerWgtIconStyle();
        // Two styles times two states give four drawables; any style other than PLAIN uses the
        // trans drawables.
        int iconId = (iconStyle == SettingsManager.WidgetIconStyle.ONE) ?
            (disablingState == NetworkState.DISABLED) ?
                R.drawable.widget_disabler_pro_plain_off :
                R.drawable.widget_disabler_pro_plain_on
                :

            (disablingState == NetworkState.DISABLED) ?
                R.drawable.widget_disabler_pro_trans_off :
                R.drawable.widget_disabler_pro_trans_on;
        remoteViews.setImageViewResource(R.id.image, iconId);

        // Request an update
        AppWidgetManager.getInstance(aContext).updateAppWidget(getWidgetIds(aContext), remoteViews);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, String.format("Time to refresh the widget(s): %d ms", System.currentTimeMillis() - startTimeMs));
        }
      }
    }
  }

  /**
   * Retrieves the App Widget IDs for the current provider.
   * @param context
   * @return Widget ids
   */
  private int[] getWidgetIds(Context context) {
    // componentName restricts the ids to this provider class only.
    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("%s: widget instance ids: [%s]", getClass().getSimpleName(), formatIds(appWidgetIds)));
    }
    return appWidgetIds;
  }

  /**
   * Format provided integer array to a string.
   * @param ids Integers to format
   * @return Formatted string: ids separated by commas
   */
  private static String formatIds(int[] ids) {

    StringBuffer sb = new StringBuffer();
    // For example, {3, 7} gives "3, 7", and an empty array gives an empty string.
    for (int id : ids) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(Integer.toString(id));
    }
    return sb.toString();
  }

} // class DisablerWidgetProvider

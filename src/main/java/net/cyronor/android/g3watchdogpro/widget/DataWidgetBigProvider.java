package net.cyronor.android.g3watchdogpro.widget;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;

/**
 * Large variant of the data usage widget provider.
 */
public class DataWidgetBigProvider extends DataWidgetProvider {

  private static final String TAG = "3gwp.DataWgtBigProvider";

  /** Constructor. */
  public DataWidgetBigProvider() {
    if (Log.isLoggable(TAG, Log.VERBOSE)) {
      Log.v(TAG, "Default Constructor called");
    }

    // set the layouts and view ids of the big widget
    this.layoutId = R.layout.widget_big;
    // This layout is presumably used when the widget is configured as vertically centered;
    // layoutId is the plain variant.
    this.centeredLayoutId = R.layout.widget_big_vcentered;
    this.clickViewId = R.id.widget;
    this.defaultViewId = R.id.widget;
    // The name is built from this.getClass(), so a subclass instance refers to its own receiver
    // rather than to this class.
    this.componentName = new ComponentName(
        "net.cyronor.android.g3watchdogpro", // the app's package name
        this.getClass().getName() // fully qualified name of this receiver class
        ); // <-- for referencing this provider explicitly
  }

  @Override
  protected final int getWhiteConnectedIcon() {
    return R.drawable.connected_white_big;
  }

  @Override
  protected final int getBlackConnectedIcon() {
    return R.drawable.connected_black_big;
  }

  /**
   * Big widget only: orange in the warning state, otherwise the given color.
   */
  @Override
  protected final int getDefaultColor(AlertLevel connectionStatus, int defaultColor) {
    switch (connectionStatus) {
      case WARNING:
        // Same orange as the warning status color, so text and status agree in the warning state.
        defaultColor = 0xffef9d0e;
        break;
      default:
        break;
    }
    return defaultColor;
  }

  /**
   * Green by default, orange in the warning state and red in the critical state;
   * the given color is not used.
   */
  @Override
  protected final int getStatusColor(AlertLevel connectionStatus, int defaultColor) {
    // Any status other than WARNING and CRITICAL falls through to this green.
    int color = 0xff18ba15;
    switch (connectionStatus) {
      case WARNING:
        color = 0xffef9d0e;
        break;
      case CRITICAL:
        color = 0xffff3f3f;
        break;
      default:
        break;
    }
    return color;
  }

  @Override
  protected final Bitmap createUsageBitmap(int width, int height) {
    // The usage bar and the time bar share the first argument and differ only in the second, 10.0
    // versus 4.5.
    return createProgressBarBitmap(100.0f, 10.0f, width, height);
  }

  @Override
  protected final Bitmap createTimeBitmap(int width, int height) {
    return createProgressBarBitmap(100.0f, 4.5f, width, height);
  }

}

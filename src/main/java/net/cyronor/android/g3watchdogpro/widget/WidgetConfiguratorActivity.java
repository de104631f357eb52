/*
 * Lets the user set up one app widget instance. onCreate takes the widget id from the launching
 * intent, fills three spinners from array resources, presets the checkboxes and wires the
 * listeners. saveConfiguration reads the choices, stores a WidgetConfig, redraws that widget and
 * returns RESULT_OK with the id. Spinner positions become enum constants by ordinal, so each array
 * resource must list its entries in the same order as its enum.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.AppUtils;
import net.cyronor.android.g3watchdogpro.settings.UsageDisplayMode;
import net.cyronor.android.g3watchdogpro.usage.PeriodType;

/**
 * Widget configurator activity.
 */
public class WidgetConfiguratorActivity extends Activity
{
    private static final String LOG_TAG = "3gwp.widgetConfigActiv";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries the id, and in that case OK
     * saves nothing.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    // only valid on OK click from configurator activity; OK creates
    // an Intent containing the widget id to update

    /**
     * Saves the configuration entered for the widget, refreshes the widget
     * and closes the activity. Does nothing without a widget id.
     * 
     * @param activity the configurator activity
     */
    static void saveConfiguration(WidgetConfiguratorActivity activity) {
        if (activity.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // An ArrayAdapter's item id is its position, so position 1 picks
            // PeriodType.values()[1]; the array resource must not hold more entries than the enum
            // has constants.
            final PeriodType periodType = PeriodType.values()[(int) ((Spinner) activity
                    .findViewById(R.id.spPeriodType)).getSelectedItemId()];
            final UsageDisplayMode usageDisplayMode = UsageDisplayMode.values()[(int) ((Spinner) activity
                    .findViewById(R.id.spUsageDisplayMode)).getSelectedItemId()];
            final WidgetStyle style = WidgetStyle.values()[(int) ((Spinner) activity
                    .findViewById(R.id.spWgtStyle)).getSelectedItemId()];
            boolean showTitle = ((CheckBox) activity.findViewById(R.id.cbWidgetShowTitle)).isChecked();
            boolean showPercent = ((CheckBox) activity.findViewById(R.id.cbWidgetShowPercent)).isChecked();
            boolean showVolume = ((CheckBox) activity.findViewById(R.id.cbWidgetShowVolume)).isChecked();
            boolean showBar = ((CheckBox) activity.findViewById(R.id.cbWidgetShowBar)).isChecked();
            boolean showTimeBar = ((CheckBox) activity.findViewById(R.id.cbWidgetShowTimeBar)).isChecked();
            boolean useColoredText = ((CheckBox) activity.findViewById(R.id.cbWidgetUseColoredText)).isChecked();
            boolean showCxStatus = ((CheckBox) activity.findViewById(R.id.cbWidgetShowConnectionStatus)).isChecked();
            boolean vCentered = ((CheckBox) activity.findViewById(R.id.cbWidgetVCentered)).isChecked();

            // percent, bars and colored text are disabled for roaming and wifi usage
            if (usageDisplayMode == UsageDisplayMode.ROAMING_USED
                    || usageDisplayMode == UsageDisplayMode.WIFI_USED) {
                // These four flags are cleared whatever the checkboxes show. For example,
                // WIFI_USED with only percent and bar checked ends with every display flag false
                // and gets the empty alert below.
                useColoredText = false;
                showTimeBar = false;
                showBar = false;
                showPercent = false;
            }

            // useColoredText and vCentered are left out because neither shows anything on its own.
            if (!showTitle && !showPercent && !showVolume && !showBar && !showTimeBar && !showCxStatus) {
                // nothing would be displayed
                AppUtils.showAlert(activity, R.string.widgetAlertEmpty);
            } else {
                // The constructor takes the display flags positionally, so their order here must
                // match WidgetConfig's parameter order.
                WidgetConfig widgetConfig = new WidgetConfig(activity.widgetId, periodType,
                        usageDisplayMode, style, showTitle, showPercent, showVolume, showBar,
                        showTimeBar, useColoredText, showCxStatus, vCentered);
                // Must come before onUpdate: onUpdate loads each id from the same store and skips
                // ids that are not stored, so the new widget would not be drawn.
                WidgetStorage.getStore(activity).save(widgetConfig);
                // A fresh provider instance is called directly, so only this widget id is drawn,
                // using the values just stored.
                new G3DogWidgetProvider().onUpdate(activity, AppWidgetManager.getInstance(activity),
                        new int[] { activity.widgetId });
                // Sent after the store is written, so any receiver of this action reads the new
                // configuration.
                activity.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW"));
                // The app widget host expects the widget id back with RESULT_OK. finish() is
                // called only on this path, so the activity stays open after the empty alert.
                activity.setResult(RESULT_OK,
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId));
                activity.finish();
            }
        }
    } // saveConfiguration

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass call comes first so the activity is set up before the layout and views
        // are used.
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate called");
        }

        // get the id of the widget to configure
        final Intent intent = getIntent();
        // Extras are null when the intent carries none; widgetId then keeps its invalid default.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                                     AppWidgetManager.EXTRA_APPWIDGET_ID,
                                     AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Must run before any findViewById call, which returns null until the layout is set.
        this.setContentView(R.layout.widget_config);

        // Find the spinner gui component
        final Spinner spUsageDisplayMode = (Spinner) findViewById(R.id.spUsageDisplayMode);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(
                                                    this,
                                                    R.array.wgtUsageDisplayModes,
                                                    android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spUsageDisplayMode.setAdapter(adapter);
        // The default is chosen by enum ordinal, the same mapping saveConfiguration uses to read
        // it back.
        spUsageDisplayMode.setSelection(WidgetConfig.DEFAULT_DISPLAY_MODE
                .ordinal());

        final Spinner spPeriodType = (Spinner) findViewById(R.id.spPeriodType);
        adapter = ArrayAdapter.createFromResource(
                                                  this,
                                                  R.array.wgtPeriodTypes,
                                                  android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPeriodType.setAdapter(adapter);
        // Same ordinal mapping as for the usage display mode spinner.
        spPeriodType.setSelection(WidgetConfig.DEFAULT_PERIOD_TYPE.ordinal());

        final Spinner spWgtStyle = (Spinner) findViewById(R.id.spWgtStyle);
        adapter = ArrayAdapter.createFromResource(
                                                  this,
                                                  R.array.wgtStyles,
                                                  android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWgtStyle.setAdapter(adapter);
        // Same ordinal mapping; the style later decides which root layout the provider shows.
        spWgtStyle.setSelection(WidgetConfig.DEFAULT_STYLE.ordinal());

        ((CheckBox) findViewById(R.id.cbWidgetShowTitle))
                .setChecked(true);

        final CheckBox cbShowPercent =
                                           (CheckBox) findViewById(R.id.cbWidgetShowPercent);
        // Together with title, volume and bar, this default leaves at least one display flag set,
        // so an immediate OK passes the empty check unless the selected mode clears flags.
        cbShowPercent.setChecked(true);

        ((CheckBox) findViewById(R.id.cbWidgetShowVolume))
                .setChecked(true);

        final CheckBox cbShowBar = (CheckBox) findViewById(R.id.cbWidgetShowBar);
        cbShowBar.setChecked(true);

        final CheckBox cbShowTimeBar = (CheckBox) findViewById(R.id.cbWidgetShowTimeBar);
        // Off by default, as are colored text and connection status below.
        cbShowTimeBar.setChecked(false);

        final CheckBox cbWidgetUseColoredText =
                                                (CheckBox) findViewById(R.id.cbWidgetUseColoredText);
        cbWidgetUseColoredText.setChecked(false);

        ((CheckBox) findViewById(R.id.cbWidgetShowConnectionStatus))
                .setChecked(false);

        ((CheckBox) findViewById(R.id.cbWidgetVCentered))
                .setChecked(true);

        // set listeners
        spUsageDisplayMode.setOnItemSelectedListener(new SpinnerListener(
                                                             cbShowPercent,
                                                             cbShowBar,
                                                             cbShowTimeBar,
                                                             cbWidgetUseColoredText));
        // The time bar checkbox is handed to the bar checkbox's listener, which is the only link
        // between these two options.
        cbShowBar.setOnCheckedChangeListener(new CheckBoxListener(cbShowTimeBar));
        ((Button) findViewById(R.id.bOK))
                .setOnClickListener(new OkClickListener(this));
        ((Button) findViewById(R.id.bCancel))
                .setOnClickListener(new CancelClickListener(this));
    } // onCreate
} // class WidgetConfiguratorActivity
// EOF

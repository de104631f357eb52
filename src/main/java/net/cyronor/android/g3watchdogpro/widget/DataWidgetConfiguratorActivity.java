/*
 * Builds the configuration form for a newly placed data usage widget, fills its spinners and
 * checkboxes with defaults, and on OK turns the selections into a DataWidget that is stored, drawn
 * once through a provider's onUpdate and followed by a refresh broadcast before the widget id is
 * returned as the result. The widget id read from the launching intent is shared state, and the OK
 * handler stores nothing while it is still invalid. Two listeners keep the time bar checkbox
 * enabled only when the bar checkbox is checked and the selected display mode is a non-wifi state.
 * A check for DataWidgetBigConfiguratorActivity decides both the text sizes offered and which
 * provider draws the first display.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Arrays;
import java.util.List;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Configuration screen shown when a data usage widget is added.
 */
public class DataWidgetConfiguratorActivity extends SherlockFragmentActivity {

  private static final String TAG = "3gwp.dataWgtConfigActiv";

  /**
   * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id extra; the OK handler then
   * returns without storing or finishing.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onCreate called");
    }

    /*
     * Specify which XML layout file will be the user interface for declaring
     * the widget configuration.
     */
    setContentView(R.layout.widget_config);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.appWidgetId = extras.getInt(
          AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    // Set values on the various form controls
    /*
     * Display mode fragment (the last two entries are left out)
     */
    String[] wgtUsageDisplayModes = getResources().getStringArray(R.array.wgtUsageDisplayModes_1);
    // subList drops the last two entries, so an array of 5 entries shows positions 0 to 2; the
    // array needs at least two entries, or the negative end index makes subList throw.
    List<String> wgtUsageDisplayModes_1 = Arrays.asList(wgtUsageDisplayModes).subList(0, wgtUsageDisplayModes.length-2);
    ArrayAdapter<String> displayModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wgtUsageDisplayModes_1);
    Spinner usageDisplayModeSpinner = (Spinner) findViewById(R.id.spUsageDisplayMode);
    displayModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    usageDisplayModeSpinner.setAdapter(displayModeAdapter);
    // select the default item
    usageDisplayModeSpinner.setSelection(DataWidget.DEFAULT_USAGE_DISPLAY_MODE.ordinal());

    /*
     * Period type fragment spinner
     */
    ArrayAdapter<CharSequence> periodTypeAdapter = ArrayAdapter.createFromResource(
        this, R.array.wgtPeriodTypes, android.R.layout.simple_spinner_item);
    periodTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner periodTypeSpinner = (Spinner) findViewById(R.id.spPeriodType);
    periodTypeSpinner.setAdapter(periodTypeAdapter);
    // select the default item
    periodTypeSpinner.setSelection(DataWidget.DEFAULT_PERIOD_TYPE.ordinal());

    /*
     * Style fragment
     */
    ArrayAdapter<CharSequence> styleAdapter  = ArrayAdapter.createFromResource(
        this, R.array.wgtStyles, android.R.layout.simple_spinner_item);
    styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner styleSpinner = (Spinner) findViewById(R.id.spWgtStyle);
    styleSpinner.setAdapter(styleAdapter);
    // Default selections use enum ordinals as spinner positions, and the OK handler maps positions
    // back through values(), so each resource array must list its items in the same order as its
    // enum.
    styleSpinner.setSelection(DataWidget.DEFAULT_STYLE.ordinal());

    /*
     * Text size fragment (the last two sizes are for the big widget only)
     */
    String[] wgtStyleSizes = getResources().getStringArray(R.array.wgtTextSizes);
    List<String> wgtTextSizes_1 = Arrays.asList(wgtStyleSizes);
    if (!(this instanceof DataWidgetBigConfiguratorActivity)) {
      // Only the big configurator keeps the last two sizes; for the other one, the ordinal from
      // getDefaultSize must fall within the shortened list.
      wgtTextSizes_1 = wgtTextSizes_1.subList(0, wgtStyleSizes.length-2);
    }
    ArrayAdapter<String> textSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wgtTextSizes_1);
    textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner textSizeSpinner = (Spinner) findViewById(R.id.spWgtTextSize);
    textSizeSpinner.setAdapter(textSizeAdapter);
    textSizeSpinner.setSelection(DataWidget.getDefaultSize(this).ordinal());

    /*
     * Various checkboxes
     */
    ((CheckBox)findViewById(R.id.cbWidgetShowTitle)).setChecked(true);
    final CheckBox showPercentBox = ((CheckBox)findViewById(R.id.cbWidgetShowPercent));
    showPercentBox.setChecked(true);
    ((CheckBox)findViewById(R.id.cbWidgetShowVolume)).setChecked(true);
    final CheckBox showBarBox = ((CheckBox)findViewById(R.id.cbWidgetShowBar));
    showBarBox.setChecked(true);
    final CheckBox showTimeBarBox = ((CheckBox)findViewById(R.id.cbWidgetShowTimeBar));
    // Starts unchecked; whether it can be ticked is decided by the two listeners below.
    showTimeBarBox.setChecked(false);
    final CheckBox useColoredTextBox =  ((CheckBox)findViewById(R.id.cbWidgetUseColoredText));
    useColoredTextBox.setChecked(false);
    ((CheckBox)findViewById(R.id.cbWidgetShowConnectionStatus)).setChecked(false);
    ((CheckBox)findViewById(R.id.cbWidgetVCentered)).setChecked(true);

    /* Add listener to state spinner in order to hide some components
     * in wifi case */
    usageDisplayModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      /** {@inheritDoc} */
      @Override
      public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

        // The position is used directly as an index into NetworkState.values(), so the shortened
        // display mode list must follow that enum's order.
        SettingsManager.NetworkState selectedState = SettingsManager.NetworkState.values()[pos];
        boolean isNonWifi = SettingsManager.isNonWifi(selectedState);
        int visibility = isNonWifi ? View.VISIBLE : View.GONE;
        showPercentBox.setVisibility(visibility);
        showBarBox.setVisibility(visibility);
        showTimeBarBox.setVisibility(visibility);
        // Enabled only when visible and the bar box is checked, matching the showBar && rule
        // applied when OK is pressed.
        showTimeBarBox.setEnabled(isNonWifi && showBarBox.isChecked());
        useColoredTextBox.setVisibility(visibility);
      }

      /** {@inheritDoc} */
      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    /* Keep the time bar choice in step with the bar checkbox */
    showBarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // getSelectedItemPosition gives -1 when nothing is selected; the pos >= 0 test keeps
        // values() from being indexed with -1.
        int pos = ((Spinner) findViewById(R.id.spUsageDisplayMode)).getSelectedItemPosition();
        showTimeBarBox.setEnabled(isChecked && pos >= 0
            && SettingsManager.isNonWifi(SettingsManager.NetworkState.values()[pos]));
      }
    });

    /* Add listener to OK button. */
    final Button okButton = (Button) findViewById(R.id.bOK);
    okButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            // Nothing to store without a widget id
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
              // The activity stays open and no result is set.
              return;
            }

            // ArrayAdapter reports an item's position as its id, so each cast id is a spinner
            // position used as an enum ordinal.
            Usage.Period periodType = Usage.Period.values()[(int)
                ((Spinner) findViewById(R.id.spPeriodType)).getSelectedItemId()];
            SettingsManager.NetworkState networkState = SettingsManager.NetworkState.values()[(int)
                ((Spinner) findViewById(R.id.spUsageDisplayMode)).getSelectedItemId()];
            DataWidget.ColorScheme colorScheme = DataWidget.ColorScheme.values()[(int)
                ((Spinner) findViewById(R.id.spWgtStyle)).getSelectedItemId()];
            DataWidget.WidgetSize size = DataWidget.WidgetSize.values()[(int)
                ((Spinner) findViewById(R.id.spWgtTextSize)).getSelectedItemId()];

            boolean showTitle = ((CheckBox)findViewById(R.id.cbWidgetShowTitle)).isChecked();
            boolean showPercent = ((CheckBox)findViewById(R.id.cbWidgetShowPercent)).isChecked();
            boolean showVolume = ((CheckBox)findViewById(R.id.cbWidgetShowVolume)).isChecked();
            boolean showBar = ((CheckBox)findViewById(R.id.cbWidgetShowBar)).isChecked();
            // A time bar box that was checked and then disabled by unticking the bar still counts
            // as false here.
            boolean showTimeBar = showBar && ((CheckBox)findViewById(R.id.cbWidgetShowTimeBar)).isChecked();
            boolean useColoredText = ((CheckBox)findViewById(R.id.cbWidgetUseColoredText)).isChecked();
            boolean showConnectionStatus = ((CheckBox)findViewById(R.id.cbWidgetShowConnectionStatus)).isChecked();
            boolean vCentered = ((CheckBox)findViewById(R.id.cbWidgetVCentered)).isChecked();

            // Wifi specific settings override
            if (!SettingsManager.isNonWifi(networkState)) {
              // Hidden options are ignored even if their boxes stayed checked; for example, the
              // percent box is checked by default but becomes false for a wifi mode.
              showPercent = false;
              showBar = false;
              showTimeBar = false;
              useColoredText = false;
            }

            // Only content flags are tested, not vCentered or useColoredText, which only style the
            // output; with nothing to show, a warning appears and the screen stays open for
            // another choice.
            if (showTitle == false
                && showPercent == false
                && showVolume == false
                && showBar == false
                && showTimeBar == false
                && showConnectionStatus == false) {
              Util2.showWarningDialog(DataWidgetConfiguratorActivity.this,
                  R.string.widgetAlertEmpty);
            }
            else {
              DataWidget wgt = new DataWidget(
                  appWidgetId,
                  periodType,
                  networkState,
                  colorScheme,
                  showTitle,
                  showPercent,
                  showVolume,
                  showBar,
                  showTimeBar,
                  useColoredText,
                  showConnectionStatus,
                  vCentered,
                  size
                  );
              // The configuration is stored before the first display is drawn and before the
              // refresh broadcast is sent.
              DataWidgetDaoDbImpl.getInstance(DataWidgetConfiguratorActivity.this).storeWidget(wgt);

              // Create the AppWidgetManager
              AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(DataWidgetConfiguratorActivity.this);

              // Make an explicit call to onUpdate, to perform a very first display
              (DataWidgetConfiguratorActivity.this instanceof DataWidgetBigConfiguratorActivity ? new DataWidgetBigProvider()
                  : new DataWidgetProvider()).onUpdate(DataWidgetConfiguratorActivity.this, appWidgetManager, new int[] { appWidgetId });

              // Request an immediate refresh of the values
              Intent intent = new Intent("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW");
              DataWidgetConfiguratorActivity.this.sendBroadcast(intent);

              // Make sure we pass back the original appWidgetId
              Intent resultValue = new Intent();
              resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
              // The widget host treats RESULT_OK carrying the same EXTRA_APPWIDGET_ID as a
              // completed configuration and keeps the widget.
              setResult(RESULT_OK, resultValue);
              finish();
            }
          } // onClick()
    });// setOnClickListener()

    /* Add listener to Cancel button. */
    final Button cancelButton = (Button) findViewById(R.id.bCancel);
    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Cancel without storing anything
            setResult(RESULT_CANCELED);
            // A canceled configuration leads the widget host to discard the widget; this result
            // carries no id extra.
            finish();
          }
        });

   }// onCreate()
}

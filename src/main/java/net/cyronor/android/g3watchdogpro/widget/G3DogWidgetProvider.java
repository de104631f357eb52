package net.cyronor.android.g3watchdogpro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Arrays;

import net.cyronor.android.g3watchdogpro.Main;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.AppUtils;
import net.cyronor.android.g3watchdogpro.exceptions.AppException;
import net.cyronor.android.g3watchdogpro.net.UsageStatus;
import net.cyronor.android.g3watchdogpro.settings.UsageDisplayMode;
import net.cyronor.android.g3watchdogpro.usage.BilledUsage;
import net.cyronor.android.g3watchdogpro.usage.PeriodType;
import net.cyronor.android.g3watchdogpro.usage.UsageDisplay;
import net.cyronor.android.g3watchdogpro.usage.UsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;

/**
 * Widget provider for the "G3Dog" application.<br>
 * Supports multiple instances of a widget.<br>
 * Handled broadcasts:<br>
 * <ul>
 * <li>android.appwidget.action.APPWIDGET_UPDATE</li>
 * <li>ACTION_NET_DATA_CHANGED</li>
 * <li>ACTION_SETTINGS_CHANGED</li>
 * <li>ACTION_MOBILE_CX_STATUS_CHANGED</li>
 * <li>ACTION_ROAMING_STATUS_CHANGED</li>
 * </ul>
 */
public class G3DogWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "3gwp.WidgetProvider";

    protected int layoutId;
    protected int layoutCenteredId;
    protected int widgetViewId;
    protected ComponentName componentName;

    Intent intent2;
    private static int pendingIntentCounter = 0;

    static DisplayMetrics displayMetrics = null;
    Context context2;

    /** Default constructor */
    public G3DogWidgetProvider() {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            Log.v(LOG_TAG, "Default Constructor called");

        layoutId = R.layout.widget;
        layoutCenteredId = R.layout.widget_vcentered;
        widgetViewId = R.id.widget;
        // getClass() gives each subclass its own component, so getWidgetIds returns only that
        // subclass's instances. The layout and view ids are protected fields so a subclass can set
        // its own.
        componentName = new ComponentName("net.cyronor.android.g3watchdogpro",
                                          getClass().getName());
    } // default constructor

    /**
     * Initializes (once) the display metrics used to size the progress bars.
     * 
     * @param context the context
     */
    static void initDisplayMetrics(Context context) {
        // Metrics are read once and cached in a static field shared by all provider instances.
        // Later calls keep the first values.
        if (displayMetrics == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    /**
     * Lets the standard app-widget processing handle an intent.
     */
    static void callSuperOnReceive(G3DogWidgetProvider provider, Context context, Intent intent) {
        // superOnReceive is private. This static helper lets other classes in this package run the
        // standard AppWidgetProvider dispatch (onUpdate, onEnabled and so on) for a given
        // provider.
        provider.superOnReceive(context, intent);
    }

    /**
     * Gets the store holding the widget configurations.
     */
    static WidgetConfigStore getWidgetStore(Context context) {
        return WidgetStorage.getStore(context);
    }

    /**
     * Called by the system <b>multiple times</b> (for every broadcast in fact!)
     * when different events occur. The actual processing is done in an
     * off-UI-thread.
     * 
     * @param context
     *            the context
     * @param intent
     *            holding action and data related to received event
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {

    	// Only storing the event and starting the thread are serialized here. The processing runs
    	// after this method returns, so the receiver gives the main thread back quickly.
    	context2 = context;
    	intent2 = intent;

        // process the event in a background thread
        final Thread receiveThread = new Thread(receiveRunnable, "widgetProviderOnReceiveThread");
        receiveThread.start();
    } // onReceive

    /**
     * Built once per provider instance; every thread started by onReceive runs this same object.
     */
    private Runnable receiveRunnable = new ReceiveTask(this);

    /**
     * Processes an event/intent for a widget instance
     * 
     * @param context the context
     * @param eventAction the action to process
     * @param dataBundle the data to process
     * @param widgetConfig the widget config
     * @param widgetConfigStore the store where the widget config is saved
     * @return <code>true</code> if the event has been handled, <code>false</code> otherwise
     */
    final boolean processEventForWidget(Context context,
    									String eventAction,
    									Bundle dataBundle,
    									WidgetConfig widgetConfig,
    									WidgetConfigStore widgetConfigStore) {
        
        boolean handled = false;

        if (eventAction.equals("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED")) {
            /*
             * A data change event may be handled for a specific widget
             * instance, depending on widget config !
             */
            handled = true;
           
            final UsageDisplay usageDisplay;

            /* Status info corresponding to time period of the current widget */
            final UsageStatusInfo statusInfo;
            // get "subbundle" corresponding to period time for current widget
            String bundleKey = null;
            // Only PLAN and DAY have a status sub-bundle. Any other period type raises
            // AppException before anything is saved.
            switch (widgetConfig.getPeriodType()) {
            case PLAN:
                bundleKey = "planUsageStatusInfo";
                break;
            case DAY:
                bundleKey = "dayUsageStatusInfo";
                break;
            default:
                throw new AppException(LOG_TAG,
                        "processEventForWidget: can't handle period %s, only PLAN and DAY are supported",
                        widgetConfig.getPeriodType());
            }
            // The sub-bundle arrives as a string and is parsed by UsageStatusInfo.
            statusInfo = new UsageStatusInfo(dataBundle.getString(bundleKey));

            long bytes = 0;
            switch (widgetConfig.getUsageDisplayMode()) {
            
            case MOBILE_USED:
                usageDisplay = statusInfo.usedDisplay;
                break;
            
            case MOBILE_LEFT:
                usageDisplay = statusInfo.leftDisplay;
                break;
            
            case MOBILE_PREDICTED:
                usageDisplay = statusInfo.predictedDisplay;
                break;
                
            // Wifi and roaming modes build their display from raw byte counters. The two counters
            // of the selected period are added, and the status is set to OK.
            case WIFI_USED: {
            	WifiUsage usage = new WifiUsage(dataBundle.getLongArray("wifiUsage"));
                switch (widgetConfig.getPeriodType()) {
	            case PLAN:
	                bytes = usage.planFirst + usage.planSecond;
	                break;
	            case DAY:
	                bytes = usage.dayFirst + usage.daySecond;
	                break;
	            default:
	                // should not happen
	            }
	            usageDisplay = new UsageDisplay(bytes);
	            usageDisplay.status = UsageStatus.OK;
            } break;
                
            case ROAMING_USED: {
            	BilledUsage usage = new BilledUsage(dataBundle.getLongArray("mobileBilledUsage"));
                switch (widgetConfig.getPeriodType()) {
	            case PLAN:
	                bytes = usage.planFirst + usage.planSecond;
	                break;
	            case DAY:
	                bytes = usage.dayFirst + usage.daySecond;
	                break;
	            default:
	                // should not happen
	            }
            	usageDisplay = new UsageDisplay(bytes);
            	usageDisplay.status = UsageStatus.OK;
            	} break;
            default:
            	usageDisplay = null;
            } // switch
           
            bytes = usageDisplay.value;
            UsageStatus usageStatus = usageDisplay.status;
            int usageStatusLevel = usageDisplay.level;
            String usageString;
            String usageText1;

            // An undetermined status shows "?" for both the volume text and the percent text.
            if (usageDisplay.status == UsageStatus.UNDETERMINED) {
            	usageText1 = usageString = "?";
            } else {
                // extended data
                usageString = AppUtils.formatUsage(bytes);
                // Strings longer than 9 characters switch to the short format so they fit the
                // widget.
                if (usageString.length() > 9)
                	usageString = AppUtils.formatUsageShort(bytes);
                usageText1 = String.format("%.1f", usageDisplay.percent);
            }

            final Double timePercent;
            final PeriodType periodType = widgetConfig.getPeriodType(); 
            switch (periodType) {
            case PLAN:
                timePercent = dataBundle.getDouble("planTimePercent");
               break;
                
            case DAY:
                // Share of the day elapsed, in percent, counted from the start of the day: 6 hours
                // gives 21,600,000 / 86,400,000 * 100 = 25.0.
                final long msPeriodTotal = 86400000L;
                final long msPeriodEllapsed = System.currentTimeMillis() - AppUtils.getDayStart().getTimeInMillis();
                timePercent = Double.valueOf(msPeriodEllapsed / (double) msPeriodTotal
                                             * 100.0);
                break;
                
            default:
            	throw new AppException(LOG_TAG, "processEventForWidget: invalid periodType (%s)", periodType);
            }  
            
            final boolean cxStatus = dataBundle.getBoolean("connected");

            // determine if this new data result in a different "resulting
            // display"
            boolean textChanged = !usageString.equals(widgetConfig.getUsageText())
                                  || usageStatus != widgetConfig.getUsageStatus()
                                  || usageStatusLevel != widgetConfig.getUsageStatusLevel();
            // Time is compared as rounded whole percents so small drifts don't force a redraw:
            // 24.6 and 25.4 both round to 25 and count as unchanged.
            boolean timeChanged = Math.round(timePercent) != Math.round(widgetConfig.getTimePercent());
            boolean cxChanged = cxStatus != widgetConfig.isConnected();
            // A change causes a redraw only when the element it affects is shown. The config is
            // saved either way, so the next comparison starts from the newest values.
            boolean contentChanged = ((widgetConfig.isShowVolume() || widgetConfig.isShowPercent()
                                       || widgetConfig.isShowBar()) && textChanged)
                                     || (widgetConfig.isShowTimeBar() && timeChanged)
                                     || (widgetConfig.isShowCxStatus() && cxChanged);

            // update config with new values
    		widgetConfig.setPercentText(usageText1);
    		widgetConfig.setUsageText(usageString); // NOTE: needed to compare old
                                                        // and new strings
    		widgetConfig.setUsageStatus(usageStatus);
    		widgetConfig.setUsageStatusLevel(usageStatusLevel);
    		widgetConfig.setTimePercent(timePercent.doubleValue());
    		widgetConfig.setConnected(cxStatus);
    		
    		widgetConfigStore.save(widgetConfig);
            
            if (contentChanged) {
                refreshWidget(context, widgetConfig);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG,
                          "No change in values displayed => no screen refresh needed");
            }        
        } else
        	if (eventAction.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED")) {
	            handled = true;
	        } else if (eventAction.equals("net.cyronor.android.g3watchdogpro.ACTION_MOBILE_CX_STATUS_CHANGED")) {
		                // Connection and roaming changes always save and redraw; they bypass the
		                // change check used for data events.
		                handled = true;
		                // refresh cx status in config + screen
		                widgetConfig.setConnected(dataBundle.getBoolean("connected"));
		                
		                widgetConfigStore.save(widgetConfig);
		                refreshWidget(context, widgetConfig);
		        } else if (eventAction.equals("net.cyronor.android.g3watchdogpro.ACTION_ROAMING_STATUS_CHANGED")) {
		                handled = true;
		                // refresh roaming status in config + screen
		                widgetConfig.setRoaming(dataBundle.getBoolean("roamingNewStatus"));
		                
		                widgetConfigStore.save(widgetConfig);
		                refreshWidget(context, widgetConfig);
		        } 	
        return handled;
    } // processEventForWidget

    @Override
    public void onEnabled(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onEnabled called");
    } // onEnabled

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG,
                  String.format("onUpdate called --> %s widget instance ids=[%s]",
                                getClass().getSimpleName(),
                                AppUtils.formatIds(getWidgetIds(context))));
        
        WidgetConfigStore widgetStore = WidgetStorage.getStore(context);
        
        // update all widgets managed by this provider
        for (int widgetId : appWidgetIds) {
            // Instances without a stored config are skipped rather than drawn with defaults, for
            // example one whose configurator was never confirmed.
            final WidgetConfig widgetConfig = widgetStore.load(widgetId);
            if (widgetConfig != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG,
                          String.format("onUpdate: widget id=%s FOUND on storage",
                                        widgetId));
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG,
                          String.format("onUpdate: widget id=%s not found on storage => Ignored",
                                        widgetId));
                continue;
            }
            refreshWidget(context, widgetConfig);
        }
    } // onUpdate

    /**
     * Display text information in the widget in specified context.
     * 
     * @param context the context to use
     * @param widgetConfig configuration
     */
    private void refreshWidget(final Context context, final WidgetConfig widgetConfig) {

        long startTime = System.currentTimeMillis();
        
    	int widgetId = widgetConfig.widgetId;
    	
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG,
                  String.format("refresh(widget id=%s) called", widgetId));
       
        // get views corresponding to widget
        RemoteViews views = new RemoteViews(context.getPackageName(),
                                widgetConfig.isVCentered() ? layoutCenteredId : layoutId);
        // set activity PendingIntent 
        Intent activIntent = new Intent(context, Main.class);
        activIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("selectPeriodTypeName", widgetConfig.getPeriodType().name())
                        ;
        // A new request code on every refresh keeps PendingIntent from handing back an earlier
        // one, because extras are not part of PendingIntent matching. Otherwise a click could open
        // Main with an old selectPeriodTypeName.
        PendingIntent activPendingIntent = PendingIntent.getActivity(context,
                                                                     ++pendingIntentCounter,
                                                                     activIntent, 0);
        views.setOnClickPendingIntent(widgetViewId, activPendingIntent);
        
        String[] periodTypes = context.getResources().getStringArray(R.array.wgtPeriodTypesShort);
        String[] usageModes = context.getResources().getStringArray(R.array.wgtUsageDisplayModesShort);
        // The short-name arrays are indexed by enum ordinal, so their entries must follow the
        // declaration order of PeriodType and UsageDisplayMode.
        final String periodTypeViewStr = periodTypes[widgetConfig.getPeriodType().ordinal()];
        final String usageModeViewStr = usageModes[widgetConfig.getUsageDisplayMode().ordinal()];        
        final UsageStatus usageStatus = widgetConfig.getUsageStatus();
        final int usageStatusLevel = widgetConfig.getUsageStatusLevel();
        final int statusColor = getUsageBarColor(usageStatus, usageStatusLevel);
        final int textColor = getStatusColor(usageStatus, usageStatusLevel);
        final String usageText0 = widgetConfig.getPercentText();
        final String usageText1 = widgetConfig.getUsageText();
        
        /*
         * Compute IDs of widget elements for current view (depends on
         * background type used for the current display)
         */

        int layoutCommonId = R.id.wgtRoot_0;
        int periodTypeViewId = R.id.wgtTitle_0;
        int usageInfoViewId = R.id.wgtText_0;
        int usageBarViewId = R.id.wgtUsageBar_0;
        int timeBarViewId = R.id.wgtTimeBar_0;
        int cxStatusViewId = R.id.wgtCxInfo_0;
        int cxStatusIconViewId = R.id.wgtConnected_0;
        int cxStatusConnectedId = getConnectedWhiteIcon();
        int roamingViewId = R.id.wgtRoaming_0;
        int texTitleColor = Color.WHITE; // color for views NOT impacted by
                                         // text-status colors

        // translucent background
        switch (widgetConfig.getStyle()) {
        case BLACK_ON_WHITE_TRANSP:
            layoutCommonId = R.id.wgtRoot_1;
            periodTypeViewId = R.id.wgtTitle_1;
            usageInfoViewId = R.id.wgtText_1;
            usageBarViewId = R.id.wgtUsageBar_1;
            timeBarViewId = R.id.wgtTimeBar_1;
            cxStatusViewId = R.id.wgtCxInfo_1;
            cxStatusIconViewId = R.id.wgtConnected_1;
            cxStatusConnectedId = getConnectedBlackIcon();
            roamingViewId = R.id.wgtRoaming_1;
            texTitleColor = Color.BLACK;
            break;
        case WHITE_ON_BLACK_SOLID:
            layoutCommonId = R.id.wgtRoot_2;
            periodTypeViewId = R.id.wgtTitle_2;
            usageInfoViewId = R.id.wgtText_2;
            usageBarViewId = R.id.wgtUsageBar_2;
            timeBarViewId = R.id.wgtTimeBar_2;
            cxStatusViewId = R.id.wgtCxInfo_2;
            cxStatusIconViewId = R.id.wgtConnected_2;
            roamingViewId = R.id.wgtRoaming_2;
            break;
        case WHITE_ON_TRANSP:
            layoutCommonId = R.id.wgtRoot_3;
            periodTypeViewId = R.id.wgtTitle_3;
            usageInfoViewId = R.id.wgtText_3;
            usageBarViewId = R.id.wgtUsageBar_3;
            timeBarViewId = R.id.wgtTimeBar_3;
            cxStatusViewId = R.id.wgtCxInfo_3;
            cxStatusIconViewId = R.id.wgtConnected_3;
            roamingViewId = R.id.wgtRoaming_3;
            break;
        case BLACK_ON_TRANSP:
            layoutCommonId = R.id.wgtRoot_4;
            periodTypeViewId = R.id.wgtTitle_4;
            usageInfoViewId = R.id.wgtText_4;
            usageBarViewId = R.id.wgtUsageBar_4;
            timeBarViewId = R.id.wgtTimeBar_4;
            cxStatusViewId = R.id.wgtCxInfo_4;
            cxStatusIconViewId = R.id.wgtConnected_4;
            cxStatusConnectedId = getConnectedBlackIcon();
            roamingViewId = R.id.wgtRoaming_4;
            texTitleColor = Color.BLACK;
            break;
        }// switch background type

        /*
         * Hide all root layouts, except the one corresponding to the current
         * style.
         */
        final int layoutIds[] = { R.id.wgtRoot_0, R.id.wgtRoot_1,
                R.id.wgtRoot_2, R.id.wgtRoot_3, R.id.wgtRoot_4, };
        // All five style roots live in one layout. Only the root of the current style stays
        // visible; the others are GONE so they take no space.
        for (int viewId : layoutIds)
        	views.setViewVisibility(viewId, viewId == layoutCommonId ? View.VISIBLE : View.GONE);
        
        final boolean showTitle = widgetConfig.isShowTitle();
        // set views to display (texts OK, bars NOK)
        if (showTitle) {
            views.setTextViewText(periodTypeViewId,
                                  String.format("%s/%s", periodTypeViewStr,
                                                usageModeViewStr));
            views.setTextColor(periodTypeViewId, texTitleColor);
        }
        views.setViewVisibility(periodTypeViewId, showTitle ? View.VISIBLE : View.GONE);
        String usageText = null;
        // determine text view1
        boolean displayTextView = widgetConfig.isShowPercent() || widgetConfig.isShowVolume();
        if (displayTextView) {
            final String usageViewStr = "%";
            usageText = null;
            if (widgetConfig.isShowVolume()) {
                usageText = usageText1;
            }
            // When both are shown, the volume comes first and the percent goes on a second line,
            // followed by " %".
            if (widgetConfig.isShowPercent()) {
                if (usageText == null)
                    usageText = String.format("%s %s", usageText0, usageViewStr);
                else
                    usageText = String.format("%s\n%s %s", usageText, usageText0,
                                              usageViewStr);
            }
        }

        // set content text for views1 (info or not)
        if (displayTextView) {
            views.setTextViewText(usageInfoViewId, usageText);
            // color text if requested
            if (widgetConfig.isUseColoredText())
                views.setTextColor(usageInfoViewId, textColor);
            else
                views.setTextColor(usageInfoViewId, texTitleColor);
        }
        
        views.setViewVisibility(usageInfoViewId, displayTextView ? View.VISIBLE : View.GONE);

        // set content for bars (images)
        if (widgetConfig.isShowBar()) {
            
            // determine current percentage
            int percent = 0;

            try {
                // The percent text came from String.format("%.1f"), which uses the default locale
                // and may write a comma as decimal separator. It is turned into a dot for
                // Float.valueOf. The "?" of an undetermined status fails to parse and leaves the
                // bar at 0.
                percent = Math.round(Float.valueOf(usageText0.replace(',', '.')));
            } catch (NumberFormatException e) {
                // do nothing
            }

            final Bitmap bitmap = createUsageBitmap(percent,
                                                        statusColor);
            // update UI
            views.setImageViewBitmap(usageBarViewId, bitmap);
        } // if show usage bar

        if (widgetConfig.isShowTimeBar()) {
            double timePercent = widgetConfig.getTimePercent();
            // In MOBILE_LEFT mode the time bar shows time remaining instead of time elapsed,
            // floored at 0: 30% elapsed draws a 70% bar.
            final Bitmap timeBmp = createTimeBitmap(
                                                    (int) Math
                                                            .round(widgetConfig.getUsageDisplayMode() == UsageDisplayMode.MOBILE_LEFT ? Math
                                                                    .max(100 - timePercent, 0)
                                                                    : timePercent),
                                                    statusColor);
            // update UI
            views.setImageViewBitmap(timeBarViewId, timeBmp);
        }

        // cx status icon(connected)
        boolean visible = widgetConfig.isShowCxStatus();
        if (visible) {
            views.setImageViewResource(
                                       cxStatusIconViewId,
                                       cxStatusConnectedId);

            // INVISIBLE rather than GONE keeps the icon's space, so the status row keeps its shape
            // while disconnected.
            views.setViewVisibility(
                                    cxStatusIconViewId,
                                    widgetConfig.isConnected() ? View.VISIBLE : View.INVISIBLE);

            // roaming indicator
            views.setTextViewText(
                                  roamingViewId,
                                  widgetConfig.isRoaming() ? context.getText(R.string.roaming)
                                                       : "");
        } // if showConnected status
        views.setViewVisibility(cxStatusViewId, visible ? View.VISIBLE : View.GONE);

        // update UI of widget instance in current context
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            final long timeToRefresh = System.currentTimeMillis() - startTime;
            Log.d(LOG_TAG,
                    String.format("Time to refresh widget(id=%s): %d ms",
                                  widgetId, timeToRefresh));
        }
    } // refreshWidget

    /**
     * Returns specific icon for cxStatus (white)
     */
    protected int getConnectedWhiteIcon() {
        return R.drawable.connected_white;
    }

    /**
     * Returns specific icon for cxStatus (black)
     */
    protected int getConnectedBlackIcon() {
        return R.drawable.connected_black;
    }

    /**
     * @param usageStatus
     *            the usage status (state)
     * @param usageStatusLevel
     *            the level of the usage status
     * @return the color of the usage bar, i.e. the level of the status
     */
    protected int getUsageBarColor(final UsageStatus usageStatus,
                                          final int usageStatusLevel) {
        // The status level is returned unchanged and used directly as the ARGB bar color.
        int percentColor = usageStatusLevel;
        return percentColor;
    } // getUsageBarColor

    /**
     * Returns the color associated to a status.
     * 
     * @param status the state
     * @param level level of the status, returned for states without own color
     * @return the color
     */
    protected int getStatusColor(UsageStatus status, int level) {
            // States other than UNDETERMINED, OK and CRITICAL fall back to the level, which is
            // therefore taken as an ARGB color.
            int result = level;
            switch(status) {
            case UNDETERMINED:
        	result = Color.WHITE;
            break;
            case OK:
        	result = Color.GREEN;
            break;
            case CRITICAL:
        	result = Color.RED;
            break;
            default:
            break;
            }
        return result;
    } // getStatusColor

    /**
     * Creates a bitmap to represent a percent of usage, using colors for
     * foreground/background and status color
     * 
     * @param percent the usage percent
     * @param statusColor the color for usage
     * @return the Bitmap to use as widget background
     */
    protected Bitmap createUsageBitmap(int percent, int statusColor) {
        // The usage bar is 60 x 7 dp; the time bar uses the same width at half the height.
        return createProgressBarBitmap(60.0f,
                                       7.0f,
                                       percent, statusColor, Color.DKGRAY,
                                       Color.BLACK);
    } // createUsageBitmap

    /**
     * Creates a bitmap to represent time period passed, using colors for
     * foreground/background and status color
     * 
     * @param percent the percent of time passed
     * @param statusColor the color for time passed
     * @return the Bitmap to use as widget background
     */
    protected Bitmap createTimeBitmap(int percent, int statusColor) {
        return createProgressBarBitmap(60.0f,
                                       3.5f,
                                       percent, statusColor, Color.DKGRAY,
                                       Color.BLACK);
    } // createTimeBitmap

    /**
     * Creates a Bitmap, using specified ARGB colors
     * 
     * @param widthDp width in device-independent pixel
     * @param heightDp height in device-independent pixel
     * @param percent the percent value represented by the bar
     * @param colorChecked color for the bar area corresponding to percent
     * @param colorUnchecked the color for the area not in percent
     * @param colorOutline the color of the outline
     * @return the resulting Bitmap
     */
    protected static Bitmap createProgressBarBitmap(float widthDp, float heightDp,
                                             int percent, int colorChecked,
                                             int colorUnchecked, int colorOutline) {
        
        final float density;
        // The real density is known only after initDisplayMetrics has run. Otherwise bars are
        // drawn at 1 px per dp.
        if (displayMetrics != null) {
            density = displayMetrics.density;
        } else {
        	if (Log.isLoggable(LOG_TAG, Log.WARN))
        		Log.w(LOG_TAG, "displayMetrics is null => assume density=1.0");
        	density = 1.0f;
        }
        
        // determine final size with actual resolution
        final int finalWidthPx = (int) (widthDp * density);
        final int finalHeightPx = (int) (heightDp * density);

        // compute x pixels horizontal progress --> may be 1/10th
        // of progress bar widget
        int percentMax = 100;
        // Percent is clamped to 0..100 so the checked width never exceeds a row and both fills
        // stay inside the array.
        if (percent < 0) {
            Log.w(LOG_TAG,
                  String.format("createProgressBarBitmap: percent (%d) < 0 => use 0",
                                percent));
            percent = 0;
        }
        percent = Math.min(percent, percentMax);
        // The checked width scales percent to pixels and rounds down. For example, 42% of 90 px is
        // 37.8, so 37 px get colorChecked and the other 53 px get colorUnchecked.
        final int checkedWidthPx = (int) Math.floor(percent
                                                    * ((finalWidthPx / (double) percentMax)));

        // prepare array of pixels, top to bottom / left to right
        final int[] pixels = new int[(finalWidthPx + 1) * (finalHeightPx + 1)];
        int offset = 0;
        for (int y = 0; y < finalHeightPx; y++) {
            Arrays.fill(pixels, offset, offset + checkedWidthPx, colorChecked);
            Arrays.fill(pixels, offset + checkedWidthPx, offset + finalWidthPx,
                        colorUnchecked);
            pixels[offset + finalWidthPx] = colorOutline;
            offset += finalWidthPx + 1;
        }
        // final outline
        Arrays.fill(pixels, offset, offset + finalWidthPx + 1, colorOutline);

        // create resulting bitmap to be used for a view background
        final Bitmap bitmap = Bitmap.createBitmap(finalWidthPx + 2, finalHeightPx + 2,
                                                  Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, finalWidthPx + 1, 0, 0,
                         finalWidthPx + 1, finalHeightPx + 1);
        return bitmap;
    } // createProgressBarBitmap

    /**
     * Gets the widget ids belonging to this app-widget provider
     * @param context the context to use
     * @return the array of integers
     */
    final int[] getWidgetIds(Context context) {
        final int[] result = 
            AppWidgetManager.getInstance(context).
                    getAppWidgetIds(componentName); 
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG,
                          String.format("%s: widget instance ids: [%s]", 
                                                                                          getClass().getSimpleName(),
                                                                                          AppUtils.formatIds(result))
                     );
        return result;
    }

    private void superOnReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
} // class G3DogWidgetProvider
// EOF

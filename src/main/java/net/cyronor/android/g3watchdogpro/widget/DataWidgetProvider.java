/*
 * Draws the data-usage home-screen widget and keeps its stored state up to date from the app's
 * broadcasts. onReceive hands each intent to a background thread, which runs receiveTask. That
 * task deletes stored widgets when instances go away, and otherwise passes the event to
 * processEvent once per configured widget. processEvent works out caption, percent, colors and
 * connection flags, stores them through the DataWidgetDao and calls refresh. refresh rebuilds the
 * RemoteViews, including progress-bar bitmaps sized from the display metrics cached in a static
 * field. Subclasses change the layout, view ids and icons through the protected fields and
 * overridable methods.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.MainActivity;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.net.NetInterfaces;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.service.NetMonitorService;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NetworkState;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.UsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.WifiUsage;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** Classe principale AppWidgetProvider pour le widget consommation ou comptage. */
public class DataWidgetProvider extends AppWidgetProvider {

  // -------------------------------------------------------------------------------------------
  // Static fields
  //
  private static int requestCodeCounter = 0 ;
  /**
   * Filled lazily by the first receiveTask run and then shared by every provider instance.
   * createProgressBarBitmap reads it to turn dp into pixels and falls back to density 1 while it
   * is still null.
   */
  private static volatile DisplayMetrics displayMetrics = null ;

  // ---------------------------------------------------------------------------------------------
  // Instance fields
  //
  protected int layoutId ;
  /**
   * Used instead of layoutId when the widget's vCentered flag is set.
   */
  protected int centeredLayoutId ;
  protected int clickViewId ;
  protected int defaultViewId ;
  /**
   * Built from the runtime class, so getWidgetIds returns only the instances of the concrete
   * provider, for example a subclass, and not those of its parent.
   */
  protected ComponentName componentName ;

  /**
   * Set by onReceive just before the worker thread starts, and read by receiveTask on that thread.
   */
  private Context context ;
  private Intent intent ;

  // ---------------------------------------------------------------------------------------------
  // Constructor & methods
  //

  public DataWidgetProvider() {
    // Subclasses can reassign the protected layout and view ids after this constructor has run.
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.VERBOSE ) )
      Log.v( "3gwp.WidgetProvider", "Default Constructor called" ) ;
    this.layoutId = R.layout.widget ;
    this.centeredLayoutId = R.layout.widget_vcentered ;
    this.clickViewId = R.id.widget ;
    this.defaultViewId = R.id.widget ;
    // The package name is fixed here rather than taken from a Context, because no Context exists
    // at construction time.
    this.componentName = new ComponentName( "net.cyronor.android.g3watchdogpro", this.getClass().getName() ) ;
  }

  @Override
  public synchronized void onReceive( final Context context, final Intent intent ) {
    // Both fields must be assigned before the thread starts, because receiveTask reads them
    // instead of taking parameters.
    this.context = context ;
    this.intent = intent ;
    new Thread( this.receiveTask, "dataWidgetProviderOnReceiveThread" ).start() ; // $codepro.audit.disable threadGroupName
  }

  private Runnable receiveTask = new Runnable() {
    @Override
    public void run () {
      // A null action skips all processing, including the delegation to the superclass.
      String action = intent.getAction() ;
      if( action != null ) {
        if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
          Log.d( "3gwp.WidgetProvider", String.format( "Action %s received", action ) ) ;
        Bundle extras = intent.getExtras() ;
        // The returned instance is not kept here; refresh and processEvent ask for it again.
        SettingsManager.getInstance( context ) ;
        if( displayMetrics == null ) {
          // Initialize static field displayMetrics, used later to compute the size of the bar bitmaps
          WindowManager wm =(WindowManager)(context.getSystemService( Context.WINDOW_SERVICE )) ;
          final DisplayMetrics metrics = new DisplayMetrics() ;
          Display defaultDisplay = wm.getDefaultDisplay() ;
          defaultDisplay.getMetrics( metrics ) ;
          // The metrics object is fully filled before it is published to the volatile field, so
          // other threads never see a half-filled object.
          DataWidgetProvider.displayMetrics = metrics ;
        }
        DataWidgetDao dataWidgetDao = DataWidgetDaoDbImpl.getInstance( context ) ;
        // DISABLED removes every id the manager still reports for this component, then clears the
        // whole DAO storage.
        if( action.equals( AppWidgetManager.ACTION_APPWIDGET_DISABLED ) ) {
          // Last widget instance removed: delete all remaining widgets from storage
          for( int widgetId : getWidgetIds( context ) ) {
            dataWidgetDao.deleteWidget( widgetId ) ;
            DataWidget.removeInstance( widgetId ) ;
            if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
              Log.d( "3gwp.WidgetProvider", String.format( "Deleted widget id = %d", widgetId ) ) ;
          }
          dataWidgetDao.clear() ;
        } else if( action.equals( AppWidgetManager.ACTION_APPWIDGET_DELETED ) ) {
          // An id missing from the extras gives INVALID_APPWIDGET_ID, and then nothing is deleted.
          int widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID ) ;
          if( widgetId != AppWidgetManager.INVALID_APPWIDGET_ID ) {
            dataWidgetDao.deleteWidget( widgetId ) ;
            DataWidget.removeInstance( widgetId ) ;
            if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
              Log.d( "3gwp.WidgetProvider", String.format( "Deleted widget id = %d", widgetId ) ) ;
          }
        } else {
          // Apply the same event to all widgets stored in database
          int[] widgetIds = getWidgetIds( context ) ;
          // Each configured widget gets the event in turn. The first widget for which processEvent
          // returns false sends the whole intent to the superclass and ends the loop, so that
          // delegation happens at most once per intent. If no widget is configured, the intent is
          // never delegated.
          for( int widgetId : widgetIds ) {
            DataWidget widget = dataWidgetDao.loadWidget( widgetId ) ;
            if( widget == null ) {
              // Must be a widget added but not yet configured  => ignore event
              if( Log.isLoggable( "3gwp.WidgetProvider", Log.VERBOSE ) )
                Log.v( "3gwp.WidgetProvider", String.format( "Ignoring event %s for unconfigured widget (id=%d)", action, widgetId ) ) ;
            } else if( ! processEvent( context, action, extras, widget, dataWidgetDao ) ) {
              // AppWidgetProvider.onReceive dispatches framework actions such as APPWIDGET_UPDATE
              // to onUpdate, which refreshes every stored id itself.
              DataWidgetProvider.super.onReceive( context, intent ) ;
              return ;
            }
          }
        }
      }

    }
  } ;

  /**
   * Process an event, on behalf of a widget.
   *
   * @param context Context used to read settings and network state
   * @param intentAction Name of the event received
   * @param extras Data used for widget updates
   * @param widget Widget data to be updated
   * @param dataWidgetDao DAO used to store the updated widget data
   * @return true if the event was processed, false if we want to delegate the processing to the "super" method.
   */
  private boolean processEvent( final Context context, final String intentAction, final Bundle extras,
                                final DataWidget widget, DataWidgetDao dataWidgetDao ) {
    // The return value is true when the action belongs to this app and has been handled, and false
    // for any other action.
    boolean rc ;
    if( intentAction.equals( "net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED" ) ) {
      String periodUsageStatusInfoKey ;
      String roamingPeriodUsageStatusInfoKey ;
      // The extras key names depend on the period: PLAN reads the plan-wide figures and DAY reads
      // today's figures. Any other period type throws before any extras are read.
      switch( widget.periodType ) {
      case PLAN:
        periodUsageStatusInfoKey = "planUsageStatusInfo" ;
        roamingPeriodUsageStatusInfoKey = "planRoamingUsageStatusInfo" ;
        break ;
      case DAY:
        periodUsageStatusInfoKey = "dayUsageStatusInfo" ;
        roamingPeriodUsageStatusInfoKey = "dayRoamingUsageStatusInfo"  ;
        break ;
      default:
        throw new LoggedException( "3gwp.WidgetProvider", "processEventForWidget: can't handle period %s, only PLAN and DAY are supported", widget.periodType ) ;
      }
      final PeriodUsageStatusInfo planUsageStatusInfo = new PeriodUsageStatusInfo(
          extras.getString( periodUsageStatusInfoKey )
      ) ;
      final PeriodUsageStatusInfo roamingUsageStatusInfo = new PeriodUsageStatusInfo( 
          extras.getString( roamingPeriodUsageStatusInfoKey )
      ) ;
      // us ends up holding the used, left or predicted figures of either the local or the roaming
      // period. isRoamingState decides which time zone and time-percent key are used below.
      UsageStatusInfo us = null ;
      boolean isRoamingState = false ;
      switch( widget.usageDisplayMode ) {
      case MOBILE_USED:
        us = planUsageStatusInfo.used ;
        break ;

      case MOBILE_LEFT:
        us = planUsageStatusInfo.left ;
        break ;

      case MOBILE_PREDICTED:
        us = planUsageStatusInfo.predicted ;
        break ;

      case ROAMING_USED:
        isRoamingState = true ;
        us = roamingUsageStatusInfo.used ;
        break ;

      case ROAMING_LEFT:
        isRoamingState = true ;
        us = roamingUsageStatusInfo.left ;
        break ;

      case ROAMING_PREDICTED:
        isRoamingState = true ;
        us = roamingUsageStatusInfo.predicted ;
        break ;

      case WIFI_USED:
        // WiFi has no quota, so the figure is the sum of received and sent bytes for the period,
        // with a fixed OK status.
        WifiUsage wifiUsage = new WifiUsage( extras.getLongArray( "wifiUsage" ) ) ;
        long bytes = 0 ;
        switch( widget.periodType ) {
        case PLAN:
          bytes = wifiUsage.rxPlan + wifiUsage.txPlan ;
          break ;
        case DAY:
          bytes = wifiUsage.rxDay + wifiUsage.txDay ;
          break ;
        }
        // For a period type other than PLAN or DAY, bytes stays 0.
        us = new UsageStatusInfo( bytes ) ;
        us.status = AlertLevel.OK ;
        break ;

      default:
        // No usage figures for this display mode: nothing to update
        return true ;
      }

      SettingsManager settings = SettingsManager.getInstance( context ) ;
      TimeZone mobileTimezone =
          isRoamingState?
              settings.getRoamingTimeZone() :
                settings.getPlanTimeZone() ;

      long bytes = us.usage ;
      String caption ;
      String title ;
      AlertLevel status = us.status ;
      // getColor turns the status color resource into the actual color value. That value, and not
      // a resource id, is what gets stored and compared below.
      int colorResId = context.getResources().getColor( us.statusColorRes ) ;
      if( us.status == AlertLevel.UNDETERMINED ) {
        caption = "?" ;
        title = "?" ;
      } else {
        // OK ou WARNING ou CRITICAL
        caption = Util2.formatFileSizeWithWidth( bytes, 7 ) ;
        final double percentSpent = us.percent ;
        // Values below 0.05 show as "0" instead of "0.0". Otherwise one decimal is kept, for
        // example 37.26 becomes "37.3". String.format uses the default locale, so the decimal
        // separator may be a comma, which refresh takes into account.
        title = percentSpent < 0.05 ? "0" : String.format( "%.1f", percentSpent ) ;
      }

      // Compute the percentage of elapsed time
      double percentTime ;
      switch( widget.periodType ) {
      case PLAN:
        // For PLAN the elapsed-time percentage comes already computed in the extras, in the
        // roaming or the local variant.
        percentTime = extras.getDouble(
            isRoamingState ?
                "planRoamingTimePercent" :
                  "planTimePercent"
        ) ;
        break ;
      case DAY:
        final Calendar now = Calendar.getInstance( mobileTimezone ) ;
        final long nowTimeMs = now.getTimeInMillis() ;
        // DAY computes the percentage locally from the start of the current day in the plan or
        // roaming time zone. For example, at 06:00 the elapsed time is 21600000 ms out of
        // 86400000, which gives 25.0.
        final Calendar beginning = Util2.truncateToDay( mobileTimezone ) ;
        final long beginningTimeMs = beginning.getTimeInMillis() ;
        final long elapsedTimeMs = nowTimeMs - beginningTimeMs ;
        final long dayEndTimeMs = 86400000L ;
        percentTime = 100.0 * ( elapsedTimeMs / (double) dayEndTimeMs ) ;
        break ;
      // Should already be validated above
      default:
        throw new LoggedException( "3gwp.WidgetProvider", "processEventForWidget: invalid periodType (%s)", widget.periodType ) ;
      }

      // Mobile connection state is saved as the bold flag and roaming as the italic flag. refresh
      // uses these flags to choose the connection icon or the roaming label.
      final boolean connected = NetInterfaces.isCxActive( context ) ;

      // Each flag compares a freshly computed value with the value stored from the previous event,
      // before the setters below overwrite it.
      final boolean topTextChanged = ! caption.equals( widget.getCaption() ) || ! title.equals( widget.getTitle() ) ;
      // Comparing rounded values ignores drifts smaller than the displayed precision. For example,
      // 42.3 and 42.4 both round to 42, so no repaint is triggered.
      final boolean percentChanged = Math.round( percentTime ) != Math.round( widget.getPercent() ) ;
      final boolean connectionStatusChanged = status != widget.getConnectionStatus() ;
      final boolean connectionColorChanged =  colorResId != widget.getTimePercent() ;
      final boolean connectionStyleChanged = connected != widget.isUseBoldText() ;
      // A changed value only counts when the section that shows it is enabled. Hidden data, a
      // hidden time bar or a hidden connection section never causes a repaint.
      final boolean dataSectionVisibilityChanged =
          (
              widget.showData || widget.showPercent || widget.showBar ) &&
              (
                  topTextChanged ||
                  connectionStatusChanged ||
                  connectionColorChanged
              )
      ;
      final boolean percentSectionVisibilityChanged =
          widget.showTimeBar &&
              percentChanged
      ;
      final boolean connectionStatusSectionVisibilityChanged =
          widget.showConnectionStatus &&
              connectionStyleChanged
      ;

      boolean valuesChanged =
          dataSectionVisibilityChanged ||
          percentSectionVisibilityChanged ||
          connectionStatusSectionVisibilityChanged ;

      // Refresh values stored for the widget
      widget.setTitle( title ) ;
      // The widget is stored on every data event, even when nothing visible changed, so the next
      // comparison starts from the latest values.
      widget.setCaption( caption ) ;
      widget.setConnectionStatus( status ) ;
      // The colorResId value is kept through setTimePercent. refresh reads it back through
      // getTimePercent and passes it as the timePercent argument of getDefaultColor and
      // getStatusColor.
      widget.setTimePercent( colorResId ) ;
      widget.setPercent( percentTime ) ;
      widget.setUseBoldText( connected ) ;
      widget.setUseItalicText( NetInterfaces.isUsingRoam( context ) ) ;

      dataWidgetDao.storeWidget( widget ) ;

      // Recreate the widget content only if the displayed values have changed
      if( valuesChanged ) {
        refresh( context, widget ) ;
      } else if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) ) {
        Log.d( "3gwp.WidgetProvider", "No change in values displayed => no screen refresh needed" ) ;
      }
      rc = true ;

    } else if( intentAction.equals( "net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED" ) ) {
      // Settings can change labels, quotas or which sections are available, so the widget is
      // redrawn without recomputing or storing its values.
      refresh( context, widget ) ;
      rc = true ;

    } else if( intentAction.equals( "net.cyronor.android.g3watchdogpro.ACTION_MOBILE_CX_STATUS_CHANGED" ) ) {
      // Only the bold flag, which means mobile-connected, is updated. Caption and percent keep
      // their stored values until the next data event.
      widget.setUseBoldText( extras.getBoolean( "connected" ) ) ;
      dataWidgetDao.storeWidget( widget ) ;
      refresh( context, widget ) ;
      rc = true ;

    } else if( intentAction.equals( "net.cyronor.android.g3watchdogpro.ACTION_ROAMING_STATUS_CHANGED" ) ) {
      // The italic flag means roaming. refresh uses it to choose between the roaming label and the
      // connection icon.
      widget.setUseItalicText( extras.getBoolean( "roamingNewStatus" ) ) ;
      dataWidgetDao.storeWidget( widget ) ;
      refresh( context, widget ) ;
      rc = true ;

    } else {
      // Any other action, for example the framework's update broadcasts, goes back to receiveTask,
      // which hands it to the superclass.
      rc = false ;
    }
    return rc ;
  }

  @Override
  public void onEnabled( Context context ) {
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
      Log.d( "3gwp.WidgetProvider", "onEnabled called" ) ;
  }

  @Override
  public void onUpdate(
      final Context context,
      final AppWidgetManager appWidgetManager,
      final int[] appWidgetIds ) {
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
      Log.d(
          "3gwp.WidgetProvider",
          String.format(
              "onUpdate called --> %s widget instance ids=[%s]",
              this.getClass().getSimpleName(), 
              Util2.intArrayToString( getWidgetIds( context ) )
          )
      ) ;
    DataWidgetDao dataWidgetDao = DataWidgetDaoDbImpl.getInstance( context ) ;
    // Only the ids passed in are refreshed. Ids with nothing in storage are skipped, because they
    // belong to widgets that have been added but not yet configured.
    for( int widgetId : appWidgetIds ) {
      final DataWidget widget = dataWidgetDao.loadWidget( widgetId ) ;
      if( widget == null ) {
        if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
          Log.d( "3gwp.WidgetProvider", String.format( "onUpdate: widget id=%s not found on storage => Ignored", widgetId ) ) ;
      } else {
        if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
          Log.d( "3gwp.WidgetProvider", String.format( "onUpdate: widget id=%s FOUND on storage", widgetId ) ) ;
        refresh( context, widget ) ;
      }
    }
  }

  /**
   * Rebuilds the whole RemoteViews from the widget's stored fields alone, except for the WiFi
   * connection icon, which checks the live interface state. It then pushes the result to the
   * AppWidgetManager.
   */
  private void refresh( final Context context, final DataWidget widget ) {
    final long t1 = System.currentTimeMillis() ;
    final int widgetId = widget.getId() ;
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
      Log.d( "3gwp.WidgetProvider", String.format( "refresh(widget id=%s) called", widgetId ) ) ;

    SettingsManager settings = SettingsManager.getInstance( context ) ;

    final boolean b = widget.vCentered ;
    RemoteViews remoteViews =
        new RemoteViews(
            context.getPackageName(),
            b ? this.centeredLayoutId : this.layoutId
      ) ;

    // Create an Intent to launch MainActivity or UsageReportsActivity when clicked
    final boolean detailedUsageMode = MainActivity.detailedUsageMode ;
    final Class<?> activityClass = detailedUsageMode ? UsageReportsActivity.class : MainActivity.class ;
    final int flags = detailedUsageMode ? Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_NEW_TASK ;
    final Intent intent = new Intent( context, activityClass ) ;
    intent.setFlags( flags ) ;
    intent.putExtra( "selectPeriodTypeName", widget.periodType.name() ) ;
    // PendingIntents that differ only in their extras would match an existing one. A new request
    // code on each refresh gives every widget its own intent with its own selectPeriodTypeName.
    final PendingIntent pendingIntent = PendingIntent.getActivity( context, ++DataWidgetProvider.requestCodeCounter, intent, 0 ) ;
    remoteViews.setOnClickPendingIntent( this.clickViewId, pendingIntent ) ;

    final String[] periodTypesLabels = context.getResources().getStringArray( R.array.wgtPeriodTypesShort ) ;
    final String[] usageDisplayModesLabels = context.getResources().getStringArray( R.array.wgtUsageDisplayModesShort_1 ) ;

    // Both label arrays are indexed by enum ordinal, so their entries must follow the declaration
    // order of the period type and display mode enums.
    final String periodTypeLabel = periodTypesLabels[ widget.periodType.ordinal() ] ;
    final String usageDisplayModeLabel = usageDisplayModesLabels[ widget.usageDisplayMode.ordinal() ] ;

    final AlertLevel currentStatus = widget.getConnectionStatus() ;
    final int currentTimePercent = widget.getTimePercent() ;
    // currentTimePercent holds the color value stored by processEvent, so both helpers receive
    // that color as their second argument.
    final int defaultColor = getDefaultColor( currentStatus, currentTimePercent ) ;
    final int currentStatusColor = getStatusColor( currentStatus, currentTimePercent ) ;

    final String title = widget.getTitle() ;
    final String caption = widget.getCaption() ;

    int rootView = R.id.wgtRoot_0 ;
    int titleView = R.id.wgtTitle_0 ;
    int numbersView = R.id.wgtNumbers_0 ;
    int usageBarView = R.id.wgtUsageBar_0 ;
    int timeBarView = R.id.wgtTimeBar_0 ;
    int cxInfoView = R.id.wgtCxInfo_0 ;
    int cxView = R.id.wgtConnected_0 ;
    int cxViewDrawable = getWhiteConnectedIcon() ;
    int roamingView = R.id.wgtRoaming_0 ;

    // The large variant is recognised by its subclass type, and only its font dimensions differ
    // here.
    final boolean big = this instanceof DataWidgetBigProvider ;
    final float fontScale ; // Can be modified by user settings
    switch( widget.fontScaling ) {
    case NORMAL:
      fontScale = 1.0f ;
      break ;
    case SMALL:
      fontScale = 0.85f ;
      break ;
    case XSMALL:
      fontScale = 0.6f ;
      break ;
    case LARGE:
      fontScale = 1.2f ;
      break ;
    default:
      // Every font scaling not listed above, for example an unknown or extra large value, uses
      // 1.5.
      fontScale = 1.5f ;
    }

    final Resources res = context.getResources() ;
    final float titleFontSize ; 
    final float numbersFontSize ;
    final float roamingFontSize ;
    if( big ) {
      titleFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtBigTitleTextSize ) ) ;
      numbersFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtBigNumbersTextSize ) ) ;
      roamingFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtBigRoamingTextSize ) ) ;
    } else {
      titleFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtTitleTextSize ) ) ;
      numbersFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtNumbersTextSize ) ) ;
      roamingFontSize = Util2.pxToDp( context, res.getDimension( R.dimen.wgtRoamingTextSize ) ) ;
    }

    int baseColor = Color.WHITE ;
    // Each style has its own copy of the view tree in the layout, with suffixes _1 to _4. Styles
    // not listed keep the _0 views, white text and the white icon.
    switch( widget.style ) {
    case BLACK_ON_WHITE_TRANSP:
      rootView = R.id.wgtRoot_1 ;
      titleView = R.id.wgtTitle_1 ;
      numbersView = R.id.wgtNumbers_1 ;
      usageBarView = R.id.wgtUsageBar_1 ;
      timeBarView = R.id.wgtTimeBar_1 ;
      cxInfoView = R.id.wgtCxInfo_1 ;
      cxView = R.id.wgtConnected_1 ;
      cxViewDrawable = getBlackConnectedIcon() ;
      roamingView = R.id.wgtRoaming_1 ;
      baseColor = Color.BLACK ;
      break ;

    case WHITE_ON_BLACK_SOLID:
      rootView = R.id.wgtRoot_2 ;
      titleView = R.id.wgtTitle_2 ;
      numbersView = R.id.wgtNumbers_2 ;
      usageBarView = R.id.wgtUsageBar_2 ;
      timeBarView = R.id.wgtTimeBar_2 ;
      cxInfoView = R.id.wgtCxInfo_2 ;
      cxView = R.id.wgtConnected_2 ;
      roamingView = R.id.wgtRoaming_2 ;
      break ;

    case WHITE_ON_TRANSP:
      rootView = R.id.wgtRoot_3 ;
      titleView = R.id.wgtTitle_3 ;
      numbersView = R.id.wgtNumbers_3 ;
      usageBarView = R.id.wgtUsageBar_3 ;
      timeBarView = R.id.wgtTimeBar_3 ;
      cxInfoView = R.id.wgtCxInfo_3 ;
      cxView = R.id.wgtConnected_3 ;
      roamingView = R.id.wgtRoaming_3 ;
      break ;

    case BLACK_ON_TRANSP:
      rootView = R.id.wgtRoot_4 ;
      titleView = R.id.wgtTitle_4 ;
      numbersView = R.id.wgtNumbers_4 ;
      usageBarView = R.id.wgtUsageBar_4 ;
      timeBarView = R.id.wgtTimeBar_4 ;
      cxInfoView = R.id.wgtCxInfo_4 ;
      cxView = R.id.wgtConnected_4 ;
      cxViewDrawable = getBlackConnectedIcon() ;
      roamingView = R.id.wgtRoaming_4 ;
      baseColor = Color.BLACK ;
      break ;

    default:
      break ;
    }

    // Set background
    int versViews[] = {
        R.id.wgtRoot_0,
        R.id.wgtRoot_1,
        R.id.wgtRoot_2,
        R.id.wgtRoot_3,
        R.id.wgtRoot_4,
    } ;
    // Exactly one root view is visible. All other style variants are hidden, so the ids chosen
    // above are the only ones shown.
    for( int vv : versViews ) {
      remoteViews.setViewVisibility( vv, vv == rootView ? View.VISIBLE : View.GONE ) ;
    }

    // Top text (label)
    final boolean showTopLine = widget.showTitle ;
    if( showTopLine ) {
      // The label is padded with spaces so that it looks centered. For example, with 12 characters
      // per line, a 5-character period label and an 8-character mode label need 14, so they are
      // split: 3 spaces go before the first line and 2 before the second.
      final int charsPerLine = big ? 18 : 12 ;
      String labelFormatString ;
      if(
          periodTypeLabel.length() + 1 + usageDisplayModeLabel.length() > charsPerLine
      ) {
        // The label does not fit on a line => split it upon 2 lines
        StringBuffer sb = new StringBuffer() ;
        int halfCharsCount = ( charsPerLine - ( periodTypeLabel.length() + 1 ) ) / 2 ;
        for( int i = 0 ; i < halfCharsCount ; i++ ) sb.append( ' ' ) ;
        sb.append( periodTypeLabel ).append( " /\n" ) ;
        halfCharsCount = ( charsPerLine - ( usageDisplayModeLabel.length() ) ) / 2 ;
        for( int i = 0 ; i < halfCharsCount ; i++ ) sb.append( ' ' ) ;
        sb.append( usageDisplayModeLabel ) ;
        labelFormatString = sb.toString() ;
      } else {
        labelFormatString = String.format( "%s/%s", periodTypeLabel, usageDisplayModeLabel ) ;
      }

      remoteViews.setTextViewText( titleView, labelFormatString ) ;
      remoteViews.setTextColor( titleView, baseColor ) ;
      remoteViews.setFloat( titleView, "setTextSize", titleFontSize * fontScale ) ;
    }
    remoteViews.setViewVisibility( titleView, showTopLine ? View.VISIBLE : View.GONE ) ;

    // Texte "XXX Mo" et/ou "xx %" et/ou barre de progression.
    // First determine if the widget must show this section and (or) the time progress bar.
    final NetworkState usageDisplayMode = widget.usageDisplayMode ;
    final boolean isUsageInfoAvailable ;
    switch( usageDisplayMode ) {
    case ROAMING_USED:
    case ROAMING_LEFT:
    case ROAMING_PREDICTED:
      // Roaming figures only make sense when roaming is counted apart from local usage and a
      // roaming quota is set. Otherwise the percent and usage bar are suppressed.
      isUsageInfoAvailable = ! settings.isCountRoamingUsageAsLocal() && settings.getRoamingQuota() != 0 ;
      break ;
    case MOBILE_USED:
    case MOBILE_LEFT:
    case MOBILE_PREDICTED:
      isUsageInfoAvailable = true ;
      break ;
    default:
      isUsageInfoAvailable = false ;
    }
    final boolean isTimeInfoAvailable =
        isUsageInfoAvailable
        || SettingsManager.isWifi( widget.usageDisplayMode ) // Widget displays WIFI data => it also displays the time progress bar
    ;

    // Middle section
    final boolean showData = widget.showData ;
    // The byte caption is always allowed, while the percent needs usage info. For WiFi, this means
    // only the data line can appear.
    final boolean showPercent = isUsageInfoAvailable && widget.showPercent ;
    final boolean showMiddleLine = showData || showPercent ;
    if( showMiddleLine ) {
      String sLabel = null ;
      if( showData ) sLabel = caption ;
      if( showPercent ) {
        if( sLabel == null )
          sLabel =  String.format( "%s %%", title ) ;
        else
          sLabel = String.format( "%s\n%s %%", sLabel, title ) ;
      }
      remoteViews.setTextViewText( numbersView, sLabel ) ;
      remoteViews.setTextColor( numbersView, widget.useColoredText ? currentStatusColor : baseColor ) ;
      remoteViews.setFloat( numbersView, "setTextSize", numbersFontSize * fontScale ) ;
    }
    remoteViews.setViewVisibility( numbersView, showMiddleLine ? View.VISIBLE : View.GONE ) ;

    // Bottom section
    final boolean showUsageBar = isUsageInfoAvailable && widget.showBar ;
    final boolean showTimeBar = isTimeInfoAvailable && widget.showTimeBar ;
    // Usage bar
    if( showUsageBar ) {
      int bitmapIntValue = 0 ;
      try {
        // A decimal comma is turned into a point so that Float.valueOf can parse the
        // locale-formatted title, for example "37,3" becomes 37. The "?" title of an undetermined
        // status fails parsing, and the bar is then drawn empty.
        bitmapIntValue = Math.round( Float.valueOf( title.replace( ',', '.' ) ) ) ;
      } catch( NumberFormatException nfe ) {
        // ignore
      }
      final Bitmap bitmap = createUsageBitmap( bitmapIntValue,  defaultColor ) ;
      remoteViews.setImageViewBitmap( usageBarView, bitmap ) ;
    }
    // View.INVISIBLE => Keep reserved space in layout (to keep the bar time at bottom)
    int visibility = View.GONE ;
    if( showUsageBar ) visibility = View.VISIBLE ;
    else if( showTimeBar ) visibility = View.INVISIBLE ;
    remoteViews.setViewVisibility( usageBarView, visibility ) ;

    // Time bar
    if( showTimeBar ) {
      double topPercent = widget.getPercent() ;
      // For "left" modes, show the remaining time instead of the elapsed time
      if(
          usageDisplayMode == NetworkState.MOBILE_LEFT ||
          usageDisplayMode == NetworkState.ROAMING_LEFT ||
          usageDisplayMode == NetworkState.WIFI_LEFT
      ) {
        // In "left" modes the bar shows remaining time. For example, 30% elapsed is drawn as 70,
        // and values above 100 are floored at 0.
        topPercent = Math.max( 100.0d - topPercent, 0.0d ) ;
      }
      int percentTimeInt = (int) Math.round( topPercent ) ;
      final Bitmap bitmap2 = createTimeBitmap( percentTimeInt, defaultColor ) ;
      remoteViews.setImageViewBitmap( timeBarView, bitmap2 ) ;
    }
    remoteViews.setViewVisibility( timeBarView, showTimeBar ? View.VISIBLE : View.GONE ) ;

    // Connection state section
    int atLeastOneVisibleCx = View.GONE ;
    if( widget.showConnectionStatus ) {
      int cxVisible = View.GONE ;
      int roamingVisible = View.GONE ;

      // Mobile: shown while connected, as "roaming" if currently roaming
      if( SettingsManager.isMobile( usageDisplayMode ) ) {
        if( widget.isUseBoldText() ) {
          if( widget.isUseItalicText() )
            roamingVisible = View.VISIBLE ;
          else
            cxVisible = View.VISIBLE ;
        }

      // Roaming: shown while roaming
      } else if( SettingsManager.isRoaming( usageDisplayMode ) )  {
        if( widget.isUseItalicText() ) {
          cxVisible = View.VISIBLE ;
        }

      // WiFi: shown while using Wifi
      } else if( NetInterfaces.isUsingWifi( context ) )  {
        cxVisible = View.VISIBLE ;
      }

      if( cxVisible == View.VISIBLE ) {
        remoteViews.setImageViewResource( cxView, cxViewDrawable ) ;
        atLeastOneVisibleCx = View.VISIBLE ;
      }
      remoteViews.setViewVisibility( cxView, cxVisible ) ;
      if( roamingVisible == View.VISIBLE ) {
        final CharSequence roamingLabel = context.getText( R.string.roaming ) ;
        remoteViews.setTextViewText( roamingView, roamingLabel ) ;
        remoteViews.setFloat( roamingView, "setTextSize", roamingFontSize * fontScale ) ;
        atLeastOneVisibleCx = View.VISIBLE ;
      }
      remoteViews.setViewVisibility( roamingView, roamingVisible ) ;
    }

    // The container is hidden when neither the icon nor the roaming label is visible, which also
    // covers the case where the connection section is turned off.
    remoteViews.setViewVisibility( cxInfoView, atLeastOneVisibleCx ) ;

    // Ask the AppWidgetManager to perform an update on the current widget
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context ) ;
    appWidgetManager.updateAppWidget( widgetId, remoteViews ) ;

    final long t2 = System.currentTimeMillis() ;
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
      Log.d( "3gwp.WidgetProvider", String.format( "Time to refresh widget(id=%s): %d ms", widgetId, t2 - t1 ) ) ;
  }

  // Can be overridden by subclasses
  protected int getWhiteConnectedIcon() {
    return R.drawable.connected_white ;
  }

  // Can be overridden by subclasses
  protected int getBlackConnectedIcon() {
    return R.drawable.connected_black ;
  }

  protected int getDefaultColor( AlertLevel status, int timePercent ) {
    // Returns its second argument for every status. refresh passes the stored status color there,
    // so both bars use that color.
    return status == AlertLevel.WARNING ? timePercent : timePercent ;
  }

  /**
   * Green for OK, red for CRITICAL and white for UNDETERMINED. WARNING, or any other level, keeps
   * the color passed in as timePercent.
   */
  protected int getStatusColor( AlertLevel status, int timePercent ) {
    int color = timePercent ;
    switch( status ) {
    case OK:
      color = Color.GREEN ;
      break ;
    case WARNING:
      break ;
    case CRITICAL:
      color = Color.RED ;
      break ;
    case UNDETERMINED:
      color = Color.WHITE ;
      break ;
    }
    return color ;
  }

  // Can be overridden by subclasses
  protected Bitmap createUsageBitmap( int percent, int usageColor ) {
    // The usage bar is 60 dp wide and 7 dp high, twice as high as the time bar.
    return createProgressBarBitmap( 60f, 7f, percent, usageColor ) ;
  }
  
  // Can be overridden by subclasses
  protected Bitmap createTimeBitmap( int percent, int timeColor ) {
    return createProgressBarBitmap( 60f, 3.5f, percent, timeColor ) ;
  }
  
  /**
   * Builds the bar row by row as ARGB pixels: a used part, a dark gray rest and one black pixel at
   * the right edge, followed by a black bottom row. For example, density 2.0 and 60x7 dp give
   * w=120 and h=14. At 45 percent, the used part is floor(45*1.2)=54 pixels, the rest is 66, and
   * each row holds 121 pixels.
   */
  protected static Bitmap createProgressBarBitmap( float dpWidth, float dpHeight, int percent, int usedColor ) {
    float density ;
    if( DataWidgetProvider.displayMetrics != null ) {
      density = DataWidgetProvider.displayMetrics.density ;
    } else {
      if( Log.isLoggable( "3gwp.WidgetProvider", Log.WARN ) )
        Log.w( "3gwp.WidgetProvider", "displayMetrics is null => assume density=1.0" ) ;
      density = 1 ;
    }
    final int w = (int) ( dpWidth * density ) ;  // Bitmap width in pixels
    final int h = (int) ( dpHeight * density ) ; // Bitmap height in pixels
    // Percent is clamped to the range 0 to 100, so an overflowing value draws a full bar instead
    // of indexing past the row.
    if( percent < 0 ) {
      Log.w( "3gwp.WidgetProvider", String.format( "createProgressBarBitmap: percent (%d) < 0 => use 0", percent ) ) ;
      percent = 0 ;
    }
    final int maxUsedSpace = Math.min( percent, 100 ) ;
    final int usedSpace = (int) Math.floor( maxUsedSpace * ( w / 100d ) ) ; // used pixels
    final int leftSpace = w - usedSpace ;           // Left pixels

    // The array holds h rows of w+1 pixels, plus the w+1 pixels of the bottom border, which is
    // exactly (w+1)*(h+1).
    final int[] data = new int[ ( w + 1 ) * ( h + 1 ) ] ; // One pixel added in each direction (right, down)
    int ofs = 0 ;
    for( int row = 0 ; row < h ; row++ ) {
      Arrays.fill( data, ofs, ofs + usedSpace, usedColor ) ;
      ofs += usedSpace ;

      Arrays.fill( data, ofs, ofs + leftSpace, Color.DKGRAY ) ;
      ofs += leftSpace ;

      // Right border pixel
      data[ ofs ] = Color.BLACK ;
      ofs++ ;
    }
    // Bottom border
    Arrays.fill( data, ofs, ofs + w + 1, Color.BLACK ) ;

    // The bitmap is one pixel wider and taller than the painted area. setPixels uses a stride of
    // w+1 and only fills the top-left (w+1) by (h+1) block.
    Bitmap bitmap = Bitmap.createBitmap( w + 2, h + 2, Bitmap.Config.ARGB_8888 ) ;
    bitmap.setPixels( data, 0, w + 1, 0, 0, w + 1, h + 1 ) ;
    return bitmap ;
  }

  private int[] getWidgetIds( Context context ) {
    // The ids come from the AppWidgetManager for this provider's component, not from the DAO, so
    // unconfigured instances are included too.
    final int[] appWidgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds( this.componentName ) ;
    if( Log.isLoggable( "3gwp.WidgetProvider", Log.DEBUG ) )
      Log.d( "3gwp.WidgetProvider", String.format( "%s: widget instance ids: [%s]", getClass().getSimpleName(), Util2.intArrayToString( appWidgetIds ) ) ) ;
    return appWidgetIds ;
  }
}

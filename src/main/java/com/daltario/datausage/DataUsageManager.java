/*
 * Gives app code one shared access point to a background NetMonitorService. getInstance creates
 * the instance once and, before Android 8.0, starts and binds the service, loads settings and
 * builds per-period usage histories. The service reference arrives asynchronously in
 * onServiceConnected and is cleared in onServiceDisconnected. While it is null, the counter
 * getters catch the failure and return empty counters, and setPollInterval returns false. On
 * Android 8.0 and later nothing is started, so the settings managers, the histories and the
 * service all stay null.
 */
package com.daltario.datausage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.daltario.datausage.history.CountersHistory;
import com.daltario.datausage.history.DayCountersHistory;
import com.daltario.datausage.history.MonthCountersHistory;
import com.daltario.datausage.history.PlanCountersHistory;
import com.daltario.datausage.history.WeekCountersHistory;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceLifeChecker;
import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.MobileUsageCounters;
import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DataUsageManager implements ServiceConnection {

    /**
     * Created lazily by getInstance; later calls ignore their context and return this same object.
     */
    private static DataUsageManager singletonInstance = null;

    private SettingsMgr settingsMgr = null;
    private DataUsageSettingsMgr dataUsageSettingsMgr = null;
    private String TAG = DataUsageManager.class.getName();
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every reader
     * must cope with null.
     */
    private NetMonitorService netMonitorService = null;
    /**
     * One history per period type (PLAN, DAY, WEEK, MONTH), filled once by createHistoryCounters;
     * it stays null on Android 8.0 and later, which makes getHistoryByType return null.
     */
    private HashMap<UsageCounters.PeriodType, CountersHistory> historyCounters = null;


    DataUsageManager(){}

    /**
     * Only the first call, with its context, starts the monitor service; the returned instance is
     * shared by all later callers.
     */
    public static DataUsageManager getInstance(Context context) {
        if (singletonInstance == null) {
            singletonInstance = new DataUsageManager();
            singletonInstance.startMonitorService(context);
        }
        return singletonInstance;
    }


    /**
     * Returns the bindService result, or false on Android 8.0 and later without touching any
     * field. Binding only requests the connection, so netMonitorService is still null when this
     * returns and is filled later by onServiceConnected.
     */
    boolean startMonitorService(Context context) {
        boolean bindingResult = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service is neither started nor bound on Android 8.0 and later
        } else {
            Intent service = new Intent(context, NetMonitorService.class);
            // Starting the service before binding keeps it running after the binding ends, whereas
            // a service that is only bound with BIND_AUTO_CREATE lives only as long as its
            // bindings.
            context.startService(service);
            bindingResult = context.bindService(service, this, Context.BIND_AUTO_CREATE);

            if(settingsMgr == null) {
                settingsMgr = SettingsMgr.getInstance(context);
            }
            // History counters are built whether or not binding succeeded, but the
            // DataUsageSettingsMgr below is created only after a successful bind. So
            // getDataUsageSettingsMgr can return null even when histories exist.
            createHistoryCounters(context);

            if (bindingResult) {
                if (!settingsMgr.getForegroundService()) {
                    NetMonitorServiceLifeChecker.start(context);
                }
                if(dataUsageSettingsMgr == null) {
                    dataUsageSettingsMgr = new DataUsageSettingsMgr(settingsMgr);
                }
            } else {
                Log.e(TAG, "Failed to bind to service");
            }
        }
        return bindingResult;
    }

    private void createHistoryCounters(Context context) {
        if(historyCounters == null) {
            historyCounters = new HashMap<>();
            // The PLAN history receives a getter rather than a date. The getter reads settingsMgr
            // each time it is called, so a changed plan start date is seen without rebuilding the
            // history.
            historyCounters.put(UsageCounters.PeriodType.PLAN, new PlanCountersHistory(context, new PlanStartDateGetter() {
                @Override
                public Calendar getPlanStartDate() {
                    return settingsMgr.getPlanCurrentStartDate();
                }
            }));
            historyCounters.put(UsageCounters.PeriodType.DAY, new DayCountersHistory(context));
            historyCounters.put(UsageCounters.PeriodType.WEEK, new WeekCountersHistory(context));
            historyCounters.put(UsageCounters.PeriodType.MONTH, new MonthCountersHistory(context));
        }

    }
    /**
     * @return mobile counters, or empty counters if they can't be read from the service
     */
    public MobileUsageCounters getMobileDataUsageOverview() {
        MobileUsageCounters rv;
        try {
            // While the service is not connected, netMonitorService is null and this line throws;
            // the catch turns that, or any failure inside the service, into fresh empty counters.
            rv = netMonitorService.getNetworkMonitor().getMobileCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            rv = new MobileUsageCounters();
        }

        return rv;
    }

    /**
     * @return wifi counters, or empty counters if they can't be read from the service
     */
    public UsageCounters getWifiDataUsageOverview() {
        UsageCounters rv;
        try {
            rv = netMonitorService.getNetworkMonitor().getWifiCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            rv = new UsageCounters();
        }

        return rv;
    }


    /**
     * @return Roaming counters, or empty counters if they can't be read from the service
     */
    public UsageCounters getRoamingDataUsageOverView() {
        UsageCounters rv;
        try {

            rv = netMonitorService.getNetworkMonitor().getRoamingCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            rv = new UsageCounters();
        }

        return rv;
    }

    /**
     * @return true if success, false if the service is not connected.
     */
    public boolean setPollInterval(long timeout, TimeUnit unit) {
        if (netMonitorService == null) return false;
        // The timeout is converted to milliseconds first, e.g. 2 MINUTES becomes 120000 passed to
        // the service.
        netMonitorService.setPollInterval(unit.toMillis(timeout));
        return true;
    }


    public CountersHistory getHistoryByType(UsageCounters.PeriodType pType) {
        return (historyCounters == null ? null : historyCounters.get(pType));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binders of any other type are ignored, so netMonitorService is set only from a
        // NetMonitorService.ServiceBinder.
        if (service instanceof NetMonitorService.ServiceBinder) {
            NetMonitorService.ServiceBinder binder = (NetMonitorService.ServiceBinder) service;
            netMonitorService = binder.getService();
            Log.i(TAG, "onServiceConnected: " + name);

            // Announces that the service is now available, sent through the service's own context.
            Intent broadcastIntent = new Intent("com.daltario.datausage.ACTION_SERVICE_CONNECTED");
            netMonitorService.sendBroadcast(broadcastIntent);
        } else {
            Log.i(TAG, "onServiceConnected: skip for " + service.getClass().getName());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the connection to the service is lost; the getters above then fall back to
        // empty counters until onServiceConnected runs again.
        netMonitorService = null;
    }

    /**
     * Null on Android 8.0 and later, and when binding failed.
     */
    public DataUsageSettingsMgr getDataUsageSettingsMgr() {
        return dataUsageSettingsMgr;
    }
}

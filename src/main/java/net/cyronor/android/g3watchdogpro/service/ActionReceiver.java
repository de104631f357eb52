/*
 * Dispatches broadcasts sent to the monitoring service: the action string picks one branch of
 * onReceive, and that branch calls into the NetMonitorService the receiver was built with, while
 * the service's monitor lock is held. Settings, SIM, database and date/time actions end in
 * refreshNetData or reloadForSim. Midnight and plan-end alarms go through handleMidnightAlarm,
 * which records traffic and wakes the monitor. Counter-setting actions start a Runnable task on a
 * new thread. The shown tasks call back the static helpers updateDisablerCounters and
 * finishCountersSet, which push usage to the network disabler and announce completion by
 * broadcast.
 */
package net.cyronor.android.g3watchdogpro.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.util.Random;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;

/**
 * Receiver for the service's broadcast actions: settings changes, connectivity changes,
 * midnight and plan period alarms, counter setting requests and date/time changes.
 */
final class ActionReceiver extends BroadcastReceiver
{
    /**
     * Service that every branch acts on; the counter tasks built in onReceive reach the counters,
     * predictor and disabler through this field of their owner.
     */
    final NetMonitorService service;
    private int initCount;
    private Random random;

    // Pushes the current plan and roaming usage to the network disabler, if any
    static void updateDisablerCounters(ActionReceiver receiver)
    {
        // getDisablingHandler may return null, and then nothing is pushed, so counter setting
        // still works when no disabler is configured.
        NetworkDisabler networkDisabler = receiver.service.getDisablingHandler();
        if (networkDisabler != null) {
            // Sums rx and tx of the billed usage for the plan, the roaming plan and the day. For
            // example, rxPlan 300 and txPlan 50 give 350, which is passed as the first argument
            // both here and to setUsageLimits.
            Usage usage = receiver.service.usageCounter.usageAggregator.getBilled();
            long limit = usage.rxPlan + usage.txPlan;
            long roamingLimit = usage.rxRoamingPlan + usage.txRoamingPlan;
            // The snapshot combines these plan totals with the remaining quotas from the settings.
            // Only its planUsedValue and dayUsedValue are handed on.
            CounterSnapshot counterSnapshot = receiver.service.computeDayPredictions(
                    limit,
                    receiver.service.appSettings.getQuotaRemaining(),
                    roamingLimit,
                    receiver.service.appSettings.getRoamingQuotaRemaining()
            );
            // Argument order is plan total, roaming plan total, day total, roaming day total, then
            // the two snapshot values; swapping any of them mixes local and roaming figures.
            networkDisabler.setUsageLimits(limit, roamingLimit,
                    usage.rxDay + usage.txDay,
                    usage.rxRoamingDay + usage.txRoamingDay,
                    counterSnapshot.planUsedValue, counterSnapshot.dayUsedValue);
        }
    }

    // Refreshes after a successful counter update, then reports completion
    static void finishCountersSet(ActionReceiver receiver, boolean isOk)
    {
        // A refresh runs only on success, so a failed assignment leaves the monitor alone.
        if(isOk)
            receiver.service.triggerMonitor(false);
        // The completion broadcast goes out on success and on failure alike; the "ok" extra tells
        // listeners which.
        receiver.service.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_SET_CTRS_COMPLETED").putExtra("ok", isOk));
    }

    /**
     * Seeds the random generator from the wall clock; only the service reference is used by the
     * shown code.
     */
    public ActionReceiver(NetMonitorService service)
    {
        random = new Random(System.currentTimeMillis());
        initCount = 0;
        this.service = service;
    }

    // Handle incoming intents
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Every action is handled while holding the service's monitor lock, so a branch never runs
        // at the same time as other code that holds that lock. The counter tasks started below run
        // on their own threads and are not covered by this lock.
        synchronized(NetMonitorService.getMonitorLock())
        {
            boolean mustSetStartCountingDate = false, mustSetRoamingStartCountingDate = false;
            // The counter stops at 2, so it cannot grow however many broadcasts arrive.
            if(initCount < 2)
            {
                initCount++;
            }
            // Both values are read for every action and default to 0 when the extra is absent.
            // Only the SET_*_CTRS branches pass them on.
            long rxValue = intent.getLongExtra("rxValue", 0L);
            long txValue = intent.getLongExtra("txValue", 0L);
            String s = intent.getAction();
            Bundle bundle = intent.getExtras();
            // An intent without an action is ignored before any branch runs.
            if(s == null)
                return;
            // The settings action carries flags in its extras that say which parts of the setup to
            // rebuild. Each flag is forwarded to refreshNetData.
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SETTINGS_CHANGED"))
            {
                // The engine re-reads its own settings on the same broadcast.
                service.loadWarnLevel();
                boolean wifiFilteringChanged = false;
                boolean disablerWgtIconStyleChanged = false;
                boolean mustSetSmsReportsAlarms = false;
                boolean globalMobileMethodChanged = false;
                boolean mustChangeUsagePredictor = false;
                boolean ubaMethodChanged = false;
                int firstDayOfWeekChanged = -1;
                // When the intent has no extras, every flag stays false and the refresh still runs
                // with those defaults.
                if(bundle != null)
                {
                    mustSetStartCountingDate = bundle.getBoolean("mustSetStartCountingDate", false);
                    mustSetRoamingStartCountingDate = bundle.getBoolean("mustSetRoamingStartCountingDate", false);
                    wifiFilteringChanged = bundle.getBoolean("wifiFilteringChanged",  false);
                    globalMobileMethodChanged = bundle.getBoolean("globalMobileMethodChanged", false);
                    ubaMethodChanged = bundle.getBoolean("ubaMethodChanged", false);
                    mustSetSmsReportsAlarms = bundle.getBoolean("mustSetSmsReportsAlarms", false);
                    disablerWgtIconStyleChanged = bundle.getBoolean("disablerWgtIconStyleChanged", false);
                    mustChangeUsagePredictor = bundle.getBoolean("mustChangeUsagePredictor", false);
                    firstDayOfWeekChanged = bundle.getInt("firstDayOfWeekChanged", -1);
                }
                // The argument order matches the flag names: counting dates, global mobile method,
                // SMS report alarms, widget icon style, -1, usage predictor, Wi-Fi filtering, UBA
                // method.
                service.refreshNetData(mustSetStartCountingDate,
                        mustSetRoamingStartCountingDate,
                        globalMobileMethodChanged,
                        mustSetSmsReportsAlarms,
                        disablerWgtIconStyleChanged,
                        -1 /* warn level: saved by the settings screen; the new first day of week is in the settings too */,
                        mustChangeUsagePredictor,
                        wifiFilteringChanged,
                        ubaMethodChanged);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_MIGRATED"))
            {
                // A SIM migration, a SIM switch and a database restore are all handled by
                // reloading the service for the IMSI currently reported for the device.
                service.reloadForSim(SimCardHelper2.getImsi(context));
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SIM_SWITCHED"))
            {
                service.reloadForSim(SimCardHelper2.getImsi(context));
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_DATABASE_RESTORED"))
            {
                service.reloadForSim(SimCardHelper2.getImsi(context));
            } else
            if(s.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Connectivity changed on some network (not necessarily a mobile one)
                if (Log.isLoggable("3gwp.Service", Log.INFO)) {
                    // The network info is read only when INFO logging is enabled; the connectivity
                    // check below runs either way.
                    NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.i("3gwp.Service", String.format("Received CONNECTIVITY_ACTION: %s network %s (type %d)",
                            ni.isConnected() ? "Connected to" : "Disconnected from",
                            ni.getTypeName(), ni.getType()));
                }
                // The check runs for every connectivity change, whether the network is mobile or
                // not.
                service.checkConnectivity(true, true);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_DISABLE_NETWORK")) {
                // Disable Mobile networks
                G3WNetworkDisabler disabler = NetworkDisablerManager.getInstance(service, service.appSettings).getBuiltInDisabler();
                // When the built-in disabler is not available, the manual disable request is
                // dropped without any feedback.
                if (disabler.isAvailable())
                    disabler.setNetworkRule(
                            service.getString(R.string.mobileManuallyDisabled),
                            false, false);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_ENABLE_NETWORK")) {
                // Re-enable Mobile networks
                G3WNetworkDisabler disabler = NetworkDisablerManager.getInstance(service, service.appSettings).getBuiltInDisabler();
                // Same availability rule as the disable action; the message shown comes from the
                // mobileManuallyEnabled string.
                if (disabler.isAvailable())
                    disabler.notifyEnabled(
                            service.getString(R.string.mobileManuallyEnabled),
                            false);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_LOCAL_MIDNIGHT_REACHED")) {
                // Local midnight alarm went off
                handleMidnightAlarm(context, NetworkType.LOCAL);
                // Traffic is recorded under the midnight event first, then the next midnight alarm
                // is scheduled for the same network type.
                service.scheduleMidnightAlarm(NetworkType.LOCAL);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_ROAMING_MIDNIGHT_REACHED")) {
                // Same as above for Roaming
                handleMidnightAlarm(context, NetworkType.ROAMING);
                service.scheduleMidnightAlarm(NetworkType.ROAMING);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_END_PLAN_PERIOD_REACHED")) {
                // The Local Plan period has elapsed
                handleMidnightAlarm(context, NetworkType.LOCAL);
                // Traffic is recorded under the local midnight event before the service is told
                // that the plan period ended, so the old period's usage is counted first.
                service.onPlanPeriodEnded();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_END_ROAMING_PLAN_PERIOD_REACHED")) {
                // The Roaming Plan period has elapsed
                handleMidnightAlarm(context, NetworkType.ROAMING);
                // Same order as the local plan end, using the roaming type.
                service.onRoamingPlanPeriodEnded();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_REFRESH_NOW"))
            {
                if(Log.isLoggable("3gwp.Service", Log.DEBUG))
                    Log.d("3gwp.Service", "Refresh Now requested.");
                boolean isAutoRefreshing = intent.getBooleanExtra("isAutoRefreshing", false);
                // When the extra is missing, isAutoRefreshing is false.
                service.triggerMonitor(isAutoRefreshing);
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_PAUSE_USAGE_COUNTING")) {
                if (Log.isLoggable("3gwp.Service", Log.DEBUG))
                    Log.d("3gwp.Service", "Pause usage counting requested.");
                // The pause and resume actions delegate to the service; their boolean results are
                // dropped here.
                service.pauseUsageCounting();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_RESUME_USAGE_COUNTING")) {
                if (Log.isLoggable("3gwp.Service", Log.DEBUG))
                    Log.d("3gwp.Service", "Resume usage counting requested.");
                service.resumeUsageCounting();
            }

            else if (s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_PLAN_CTRS"))
            {
                // Each SET_*_CTRS action creates a task with the rx/tx extras and starts it on a
                // new thread, so onReceive returns without waiting for the counters to be written.
                // The shown tasks report the outcome with the ACTION_SET_CTRS_COMPLETED broadcast.
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set Plan Counters requested.");
                // Counters are set in a background thread
                new Thread(new PlanCountersTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_DAY_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set today's counter requested.");
                new Thread(new CounterCheckTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_WEEK_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set week's counter requested.");
                new Thread(new CounterQueryTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_MOBILE_MONTH_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set month's counter requested.");
                new Thread(new CounterJudgeTask(this, rxValue, txValue)).start();
            }
            else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_PLAN_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set Plan Roaming counters requested.");
                new Thread(new CounterRolloverTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_DAY_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set today's Roaming counters requested.");
                new Thread(new CounterResetTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_WEEK_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set week's Roaming counters requested.");
                new Thread(new CounterFlushTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_ROAMING_MONTH_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set month's Roaming counters requested.");
                new Thread(new CounterSyncTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_PLAN_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set Plan Wifi counters requested.");
                new Thread(new CounterCommitTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_DAY_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set today's Wifi counters requested.");
                // Today's Wi-Fi counters are assigned by WifiDayCountersTask, which always reports
                // success.
                new Thread(new WifiDayCountersTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_WEEK_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set week's Wifi counters requested.");
                new Thread(new CounterIncrementTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_SET_WIFI_MONTH_CTRS"))
            {
                if (Log.isLoggable("3gwp.Service", Log.INFO))
                    Log.i("3gwp.Service", "Set month's Wifi counters requested.");
                new Thread(new CounterDecrementTask(this, rxValue, txValue)).start();
            } else
            if(s.equals("net.cyronor.android.g3watchdogpro.ACTION_AUTO_BACKUP"))
            {
                // The auto-backup alarm is handled entirely by the service's backup manager.
                service.backupManager.runAutoBackup();
            } else
            if(s.equals(Intent.ACTION_DATE_CHANGED))
            {
                Log.i("3gwp.Service", "Received ACTION_DATE_CHANGED");
                // A date change passes true only for the seventh argument, the usage-predictor
                // flag; the counting dates, alarms and methods are left as they are.
                service.refreshNetData(false, false, false, false, false, -1, true, false, false);
            } else
            if(s.equals(Intent.ACTION_TIME_CHANGED))
            {
                Log.i("3gwp.Service", "Received ACTION_TIME_CHANGED");
                // A time change uses the same refresh as a date change.
                service.refreshNetData(false, false, false, false, false, -1, true, false, false);
            } else
            if(s.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                Log.i("3gwp.Service", "Received ACTION_TIMEZONE_CHANGED");
                // A time zone change also uses the date-change refresh.
                service.refreshNetData(false, false, false, false, false, -1, true, false, false);
            }
        }
    }

    /**
     * Handles a midnight or plan-end alarm. It keeps the CPU awake, records traffic for the given
     * network type, then wakes the monitor.
     */
    @SuppressLint("Wakelock")
    private void handleMidnightAlarm(Context context, NetworkType type)
    {
        if(Log.isLoggable("3gwp.Service", Log.INFO))
            Log.i("3gwp.Service", "Midnight or Plan end period alarm went off.");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "3gwp.Service");
        // The timed acquire releases the wake lock by itself after 15000 ms, so this method never
        // releases it.
        wakeLock.acquire(15000L);
        // ROAMING maps to ROAMING_MIDNIGHT; any other type, LOCAL included, maps to
        // LOCAL_MIDNIGHT.
        MonitorEvent monitorEvent = type==NetworkType.ROAMING ?
                MonitorEvent.ROAMING_MIDNIGHT : MonitorEvent.LOCAL_MIDNIGHT;
        // The current mobile connection state is passed as both the previous and the new state, so
        // the update records the boundary without reporting a connection change.
        service.usageCounter.updateTraffic(monitorEvent, service.mobileConnectionState, service.mobileConnectionState);
        // The monitor is then triggered as a non-auto refresh, with false, as after a counter
        // update.
        service.triggerMonitor(false);
    }
}

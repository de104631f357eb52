package com.daltario.datausage.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.analytics.AnalyticsMgr;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Makes an operation being repeatedly executed during one day, until it's successful or until the end of the day.<br>
 * The first execution is scheduled at a random time within the first hours after midnight.
 */
public class OnceTodayExecutor implements ParamsMgr.ParamsUpdateListener, OpExecConditionsMatchedListener
{
    // Operation to be executed once a day.
    // Note: the corresponding exec number (one per day) is persisted to storage
    public interface Operation
    {
        /**
         * isAsynchronous picks the path: when true, executeAsync is called and the result must
         * come back through the given listener with the same attempt number; when false, execute's
         * return value is reported at once.
         */
        boolean isAsynchronous();
        /**
         * Receives this executor as listener, so onConditionsMatched can run the op as soon as its
         * conditions are met instead of waiting for the next alarm.
         */
        boolean canExecute(OpExecConditionsMatchedListener listener);
        ExecAttemptStatus execute();
        /**
         * Returning false means the attempt did not start; it is then reported as a FAILURE under
         * the attempt number already counted.
         */
        boolean executeAsync(int execAttemptNumber, ExecStatusListener statusListener);
        String getId();
        String getName();
        /**
         * Any value of 0 or below means no watchdog is started.
         */
        int getMaxExecTime(); // Max execution time allowed for the operation, in # of seconds - or 0 if no limit.
    }

    // Possible operation execution status
    public enum ExecStatus
    {
        NOT_YET_EXECUTED,
        RUNNING,
        SUCCESS,
        FAILURE_SO_FAR,
        DEFINITIVE_FAILURE, // Operation tried and failed for too many times on the day
        ABANDONED           // Attempts to execute the operation have been given up on the day
    }
    // Operation execution status
    public enum ExecAttemptStatus { SUCCESS, FAILURE, DEFINITIVE_FAILURE } // Note: the other states aren't relevant in the context of an unique exec attempt

    // Listener for the status of an operation
    public interface ExecStatusListener
    {
        void reportExecStatus(final int execNumber, final ExecAttemptStatus execStatus);
    }

    /**
     * Pairs the persisted exec number with the status derived from it at load time.
     */
    private static class OpExecState
    {
        public OpExecState(final ExecNumber execNumber, final ExecStatus status) { this.execNumber = execNumber; this.status = status; }
        ExecNumber execNumber;
        ExecStatus status;
    }

    // Operation exec number saved on storage, and associated with current date
    private class ExecNumber
    {
        /**
         * Encoding of the stored number: 0 means no attempt yet, n > 0 means n attempts started
         * today, and EXEC_NUM_SUCCESS / EXEC_NUM_ABANDONED are negative pseudo values. RUNNING is
         * never stored, so after a restart a started attempt reads back as FAILURE_SO_FAR or
         * DEFINITIVE_FAILURE.
         */
        final static int INITIAL_VALUE = 0;
        /**
         * One storage key per operation id, e.g. id "x" gives key "xExecNumber".
         */
        final static String ID_ON_STORAGE = "%sExecNumber";

        private Context context;
        private int number;
        private String idOnStorage; // Id of storage item where exec number is stored
        private String todayStr;

        public ExecNumber(final Context context, final String operationId, final Calendar today)
        {
            this.context = context;
            this.idOnStorage = String.format(ID_ON_STORAGE, operationId);
            this.todayStr = Util.formatIso8601DateString(today);
            Integer oldValue = loadFromStorage();
            // No usable value for today (missing, from another day or unparsable) writes 0; this
            // is what resets the counter each day.
            if (oldValue == null) { set(INITIAL_VALUE); } else { number = oldValue; }
        }

        public synchronized int get() { return number; }

        /**
         * The value is read back after writing, so a write that did not persist is detected rather
         * than trusted.
         */
        public synchronized void set(final int newValue) {
            boolean ok = true;
            try {
                writeToStorage(newValue);
                Integer storedValue = loadFromStorage();
                ok = storedValue != null && storedValue == newValue;
            } catch (Exception ex) { ok = false; }

            // Update the internal exec number (else, give up):
            if (ok) { number = newValue; }
            else
            {
                log("Can't write exec number (%s) on storage => consider op abandoned.", newValue);
                // A negative number makes increment() a no-op, so no further attempt can start
                // today even if this storage write also fails.
                number = EXEC_NUM_ABANDONED;
                try { writeToStorage(number); } catch (Exception ex2) {} // update storage negatively - if it will work....
            }
        }

        /**
         * Returns the value after the call; EXEC_NUM_ABANDONED here tells the caller the new count
         * could not be saved.
         */
        public synchronized int increment() {
            if (number < 0) { log("Attempt to increment a pseudo exec number (%s) => ignored", number); }
            else { set(number + 1); } // note: only increment 'normal' exec number, in [0, +inf)
            return number;
        }

        // Returns null if no found matching current day.
        private synchronized Integer loadFromStorage() {
            Integer res = null;
            try {
                // Stored form is today's ISO date string, a '/', then the number; e.g. "<date>/2"
                // means two attempts started on that date.
                String str = TechParamsHelper.loadStringParam(context, idOnStorage);
                if (str != null) {
                    // Limit 2 keeps everything after the first '/' in the number token; a date
                    // other than today yields null.
                    String[] tokens = str.split("/", 2);
                    if (tokens.length == 2 && todayStr.equals(tokens[0])) { res = Integer.valueOf(tokens[1]); } // found exec number is from same day => keep it
                }
            }
            catch (Exception ex) {} // => res = null
            return res;
        }

        private void writeToStorage(final int number) { TechParamsHelper.storeStringParam(context, idOnStorage, String.format("%s/%s", todayStr, number)); }
    }

    private static final String TAG = "3gw.OnceTodayExecutor";
    private static final String ACTION_OTE_ALARM_OFF = "com.daltario.datausage.ACTION_OTE_ALARM_OFF"; // Action used by generated alarms to wake up the operation execution
    /**
     * Each scheduled alarm carries a fresh request number; the receiver acts only on the latest
     * one.
     */
    private static final String EXTRA_REQUEST_NUMBER = "requestNumber"; // Key of the extra data included in the intent used by exec mechanism (to identify in BroadcastReceiver)
    private static final int DEFAULT_AFTER_MIDNIGHT_HOURS = 5; // Default longest period (in hours) starting from midnight during which operation can be executed
    private static final int DEFAULT_MAX_TRIES = 5;  // Default max number of times the operation can be tried before giving up for the day
    private static final int DEFAULT_BASE_TIME_BETWEEN_TRIES_MN = 15;  // Default time (in minutes) scheduled between two successive operation execution attempts
    private static final int DEFAULT_TIME_VARIATION_MN = 5;  // Default max variation of time between two successive attempts (cf. DEFAULT_BASE_TIME_BETWEEN_TRIES above) => actual value is random

    // Values for exec state indicated by the exec number (instead of # of attempts) - which are negative, to be easily distinguished from upper values
    private static final int EXEC_NUM_NOT_YET_EXECUTED = 0;
    /**
     * Pseudo exec numbers must stay negative and distinct from each other so they never collide
     * with an attempt count (0 or more).
     */
    private static final int EXEC_NUM_ABANDONED = -3;
    private static final int EXEC_NUM_SUCCESS = -2;

    private int maxTries;               // Param: max number of times the operation can be tried before giving up
    private int afterMidnightHours;     // Param: longest period (in hours) starting from midnight during which can be scheduled an execution of the operation
    private long baseTimeBetweenTriesMs;       // Param: time (in ms) nominally scheduled between two successive operation execution attempts
    private long timeVariationMs;       // Param: max variation of time (in ms) between two successive trials (as compared to baseTimeBetweenTriesMs)
    private Context context;
    private Params params;
    private Operation operation;
    private ExecNumber execNumber;      // Current exec number for the op (whatever the status is)
    private ExecStatus execStatus;      // Current op exec status
    private long nextScheduledExecTimeMs;      // Next time (UTC) of op execution, if an attempt is scheduled (corresponding alarm set)
    private long endOfTodayMs;          // End of today (UTC), in ms - i.e., 'midnight - 1ms' of the day after
    private PendingIntent pendingAlarmIntent;   // PendingIntent to wake up the application when an execution of the operation is scheduled
    /**
     * Static, so the counter is shared by every instance in the process and only grows.
     */
    private static int alarmRequestNumber = 0;  // Most recent # for request code associated with 'exec operation' alarm (can only be incremented - helps removing old alarms...)
    private int ownAlarmRequestNumber = 0;      // Request # of the most recent alarm set by this object
    private Random random;
    private Timer watchdogTimer;        // Timer to watch the execution of the operation
    private TimerTask watchdogTimerTask;//   ...and associated timer task
    private boolean giveUpRequested;    // If exec status is RUNNING, indicates if a give-up was request during exec; if true, after exec we don't try again
    private AnalyticsMgr.Logger logger;

    /**
     * Constructor - reads the today's exec state of the operation from storage and schedules an execution if needed.
     *
     * @param context Context to work with
     * @param paramsMgr Optional parameters manager to read exec params from; if null, default exec params are used.
     * A listener is registered with params manager, so changes in parameter values are taken into account.
     * @param operation The operation to be executed
     * @param logger Logger
     */
    public OnceTodayExecutor(final Context context, final ParamsMgr paramsMgr, final Operation operation,
                             final AnalyticsMgr.Logger logger)
    {
        this.context = context;
        this.logger = logger;
        if (paramsMgr != null)
        {
            this.params = new Params(paramsMgr);
            setExecParamsFromParamsMgr();
            paramsMgr.registerListener(this);
        }
        else
        {   // Use default exec params
            this.params = null;
            setExecParams(DEFAULT_AFTER_MIDNIGHT_HOURS, DEFAULT_MAX_TRIES, DEFAULT_BASE_TIME_BETWEEN_TRIES_MN, DEFAULT_TIME_VARIATION_MN);
        }
        this.operation = operation;

        // Read today's exec state for this operation:
        Calendar today = Util.getTodayAt00h00();
        // Order matters: this.operation and the exec params must be set before this call, since it
        // reads this.operation.getId() and compares against maxTries.
        OpExecState execState = getOpExecState(operation, today);
        this.execNumber = execState.execNumber;
        this.execStatus = execState.status;
        this.nextScheduledExecTimeMs = 0;
        long startOfTodayMs = today.getTimeInMillis();
        // Subtracting 1 ms keeps endOfTodayMs inside today, so any time up to it still counts as
        // today.
        this.endOfTodayMs = Util.getTonightAt24h00Ms() - 1; // End of today = midnight of the day after - 1ms, so included in range
        if (isOpInFinalState())
        {   log("constructor: op %s already in final state (%s), nothing to do.", operation.getName(), execStatus); }
        else // Initialize other members required for op exec
        {
            // Random, receiver and timer are only created here; when the op is already final they
            // stay null.
            this.random = new Random();
            this.pendingAlarmIntent = null;
            // Register to alarm to know when the operation has to be executed:
            context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_OTE_ALARM_OFF)); // Callback invoked when alarm occurs
            // Set up the timer used to watch the exec of the op (to stop it if it takes too long...):
            this.watchdogTimer = new Timer();
            this.watchdogTimerTask = null;

            this.giveUpRequested = false;

            // Compute time range to execute operation: from now until 'afterMidnightHours' after midnight
            long currentTimeMs = System.currentTimeMillis();
            // E.g. afterMidnightHours = 5 and now = 01:00 gives 4 h left = 14,400,000 ms, so the
            // first run lands at a random point in [01:00, 05:00].
            long maxExecTimeMs = startOfTodayMs + (long) afterMidnightHours * 3600000L;
            long leftTimeBeforeMaxTimeMs = maxExecTimeMs - currentTimeMs; // Left time between now and latest exec time (of the day)
            // Once the window has passed, the alarm is still used but set for the current time.
            long nextExecTimeMs = currentTimeMs; // By default, exec right now...
            // ...but if max exec time not yet reached, exec it a bit later within allowed range:
            if (leftTimeBeforeMaxTimeMs > 0) { nextExecTimeMs += random.nextInt((int) leftTimeBeforeMaxTimeMs + 1); } // Schedule a bit later - anyway in range
            execOpAt(nextExecTimeMs);  // Schedule how and when op has to be done...
        }
    }

    private OpExecState getOpExecState(final Operation operation, final Calendar today)
    {
        // Uses this.operation rather than the parameter; both refer to the same op when called
        // from the constructor.
        ExecNumber execNumber = new ExecNumber(context, this.operation.getId(), today);
        ExecStatus status = null;
        switch (execNumber.get())
        { // Neither a 'normal' exec number...:
            case EXEC_NUM_SUCCESS: { status = ExecStatus.SUCCESS; } break;
            case EXEC_NUM_NOT_YET_EXECUTED: { status = ExecStatus.NOT_YET_EXECUTED; } break;
            case EXEC_NUM_ABANDONED: { status = ExecStatus.ABANDONED; } break;
            // A positive count below maxTries can still be retried; at or above it the day is
            // over.
            default: // ...'normal' exec number
            { status =  execNumber.get() < maxTries ? ExecStatus.FAILURE_SO_FAR : ExecStatus.DEFINITIVE_FAILURE; } break;
        }
        return new OpExecState(execNumber, status);
    }

    public ExecStatus getExecStatus() { return execStatus; }

    public boolean isOpInFinalState()
    {
        switch (execStatus)
        {   case SUCCESS: case DEFINITIVE_FAILURE: case ABANDONED: return true;
            default: break;
        }
        return false;
    }

    /** Indicates if the operation is in an executable state: not yet executed (-> no try) or failed (-> one or more tries). */
    public boolean isOpInExecutableState() { switch (execStatus) { case NOT_YET_EXECUTED: case FAILURE_SO_FAR: return true; default: break; } return false; }

    /** Returns next time of execution (for alarm), or 0 if there is no specific scheduled execution. */
    public long getNextScheduledExecTimeMs() { return nextScheduledExecTimeMs; }

    /** Indicates if 'today' has changed (= end of today reached). */
    public boolean hasDayChanged() { return (System.currentTimeMillis() > endOfTodayMs); }

    /** Give up for today - no more tries. */
    public void giveUp()
    {
        synchronized (listener)
        {
            if (!isOpInFinalState())
            {
                // Status changes are deferred while running so the pending attempt result is not
                // overwritten.
                if (execStatus == ExecStatus.RUNNING) { giveUpRequested = true; } // Don't 'give up' actually until report exec result in reportExecStatus()
                else // Not running => safe to remove any ongoing / scheduled exec:
                { cancelAnyScheduledExec(); execStatus = ExecStatus.ABANDONED; execNumber.set(EXEC_NUM_ABANDONED); releaseExecResources(); }
            }
        }
    }

    private void setExecParams(final int afterMidnightHours, final int maxTries, final int baseTimeBetweenTriesMn,
                               final int timeVariationMn)
    {
        this.afterMidnightHours = afterMidnightHours;
        this.maxTries = maxTries;
        // timeVariationMn must also be at least 1: random.nextInt() in
        // scheduleNextExecAttemptIfPossible throws on a bound of 0.
        assert(timeVariationMn < baseTimeBetweenTriesMn);
        // E.g. 15 minutes gives 900,000 ms.
        this.baseTimeBetweenTriesMs = (long) baseTimeBetweenTriesMn * 60000L;
        this.timeVariationMs = (long) timeVariationMn * 60000L;
    }

    private void setExecParamsFromParamsMgr()
    {
        assert(params != null); // setExecParams() can be called only when params != null
        setExecParams(params.getOteAfterMidnightHours(), params.getOteMaxTries(),
                      params.getOteMinutesBetweenTries(), params.getOteVariationInMinutes());
    }

    private void cancelAnyScheduledExec()
    {
        // nextScheduledExecTimeMs == 0 is the marker for "no alarm pending".
        if (nextScheduledExecTimeMs != 0) // Something is scheduled
        {
            if (pendingAlarmIntent != null) // Not supposed to be null...
            {
                // Important: not to forget to cancel the alarm, as it's based on the pending intent (we're "keeping" it!)
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm is matched through this PendingIntent, so it has to be the same
                // instance that was used in set().
                alarmManager.cancel(pendingAlarmIntent);
                pendingAlarmIntent = null;
            }
            nextScheduledExecTimeMs = 0;
        }
        //NB: even when exec is running, it's not canceled (as the operation is already under way...);
        // next execution attempt isn't scheduled in that case anyway
    }

    private void execOpAt(final long execTimeMs)
    {   // Operation to be done...later! Program an alarm to remind doing it
        log("execOpAt: %s: next exec scheduled @ %s", operation.getName(), Util.formatDateTimeShort(execTimeMs));
        nextScheduledExecTimeMs = execTimeMs;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent wakeUpIntent = new Intent(ACTION_OTE_ALARM_OFF);
        // A distinct request code per alarm keeps the system from matching this PendingIntent to
        // an earlier one.
        ownAlarmRequestNumber = ++alarmRequestNumber;
        wakeUpIntent.putExtra(EXTRA_REQUEST_NUMBER, ownAlarmRequestNumber); // Associate an identifier to request: this way only *this* alarm will be received...
        pendingAlarmIntent = PendingIntent.getBroadcast(context, ownAlarmRequestNumber, wakeUpIntent, 0);
        // Wake up the device at exec time:
        alarmManager.set(AlarmManager.RTC_WAKEUP, execTimeMs, pendingAlarmIntent);
    }

    private void startExecWatchdogTimer(final long maxExecTimeMs, final int execNumber) {
        watchdogTimerTask = new TimerTask() {
            @Override
            public void run() {
                log("Exec of op '%s' timed out => considered failed.", operation.getName());
                // Runs on the Timer thread and reports through the same synchronized listener as a
                // normal result, using the attempt number captured at start.
                listener.reportExecStatus(execNumber, OnceTodayExecutor.ExecAttemptStatus.FAILURE);
            }
        };
        watchdogTimer.schedule(watchdogTimerTask, maxExecTimeMs);
    }

    private void stopExecWatchdogTimer() {
        if (watchdogTimerTask != null) { watchdogTimerTask.cancel(); watchdogTimerTask = null; }
        // Removes canceled tasks from the timer queue so they can be collected.
        watchdogTimer.purge(); // Necessary to ensure GC of the canceled task
    }

    /** Stops alarm monitoring and the watchdog timer once the op has reached a final state for today. */
    private void releaseExecResources() {
        try { context.unregisterReceiver(alarmReceiver); } catch (IllegalArgumentException ex) { /* not registered */ }
        if (watchdogTimer != null) { watchdogTimer.cancel(); }
    }

    /** Executes the operation now, if it is in an executable state */
    private void executeOp()
    {
        if (isOpInExecutableState())
        {
            // The counter is saved before the op runs, so an attempt that never reports back still
            // counts toward maxTries.
            int execNumber = this.execNumber.increment();
            // Without a saved count no status could be persisted, so the day is given up.
            if (execNumber == EXEC_NUM_ABANDONED) { execStatus = ExecStatus.ABANDONED; releaseExecResources(); } // Couldn't increment exec number => abandon exec: we'll never be able to save exec status!
            else
            {   execStatus = ExecStatus.RUNNING;
                int maxExecTime = operation.getMaxExecTime();
                // getMaxExecTime() is in seconds; e.g. 30 becomes a 30,000 ms timeout.
                if (maxExecTime > 0) { startExecWatchdogTimer(maxExecTime * 1000L, execNumber); } // Set a timeout to give up exec, if op hasn't returned by that time
                String opName = operation.getName();
                boolean isAsync = operation.isAsynchronous();
                log("Start %s exec #%d of op '%s'", isAsync ? "async." : "sync.", execNumber, opName);
                try {
                    // Any exception from either path is turned into a FAILURE report for this
                    // attempt.
                    if (isAsync) // Asynchronous exec:
                    { if (!operation.executeAsync(execNumber, listener)) { log("Failed to start async. exec #%d of op '%s'", execNumber, opName); listener.reportExecStatus(execNumber, OnceTodayExecutor.ExecAttemptStatus.FAILURE); } }
                    else { listener.reportExecStatus(execNumber, operation.execute()); } // Synchronous exec:
                } catch (Exception ex) { log("Exec #%d of op '%s' crashed: %s", execNumber, opName, ex); listener.reportExecStatus(execNumber, OnceTodayExecutor.ExecAttemptStatus.FAILURE); }
            }
        }
    }

    // Listener to be called when status of the exec is available - to continue the process at end of exec
    private ExecStatusListener listener = new ExecStatusListener()
    {
        @Override
        synchronized
        public void reportExecStatus(final int execNumber, final ExecAttemptStatus attemptStatus)
        {
            int currentExecNumber = OnceTodayExecutor.this.execNumber.get();
            // Only the current attempt is handled: a count of 0 or a negative pseudo value
            // (already final) rejects every report, as do attempt numbers lower than the current
            // one.
            if ((currentExecNumber > 0) && (execNumber >= currentExecNumber)) // Ignore reports for other exec attempts (e.g. obsolete one...)
            {
               try { stopExecWatchdogTimer(); } catch (Exception ex) { /* ignored */ }
               switch (attemptStatus)
               {
                   case SUCCESS:
                   {   // Success: operation completed - stop here.
                       // Persisting EXEC_NUM_SUCCESS makes a restart the same day load SUCCESS and
                       // do nothing.
                       execStatus = OnceTodayExecutor.ExecStatus.SUCCESS; OnceTodayExecutor.this.execNumber.set(EXEC_NUM_SUCCESS); nextScheduledExecTimeMs = 0;
                       releaseExecResources(); // don't monitor alarms anymore...
                       log("Operation successfully executed.");
                   } break;
                   case FAILURE:
                   {   // Failure + no give up requested => schedule next attempt, if possible
                       // Applies a give-up that arrived while the attempt was running.
                       if (giveUpRequested) { execStatus = ExecStatus.ABANDONED; OnceTodayExecutor.this.execNumber.set(EXEC_NUM_ABANDONED); nextScheduledExecTimeMs = 0; releaseExecResources(); } // Give up requested during exec => apply it now
                       else
                       {   execStatus = ExecStatus.FAILURE_SO_FAR; // Even if can't schedule next attempt => transitory status: operation not 'really failed' yet...
                           scheduleNextExecAttemptIfPossible(true);
                       }
                   } break;
                   case DEFINITIVE_FAILURE:
                   {   // Definitive failure => done for today, not to be retried
                       // Storing maxTries makes a reload the same day derive DEFINITIVE_FAILURE.
                       execStatus = ExecStatus.DEFINITIVE_FAILURE; OnceTodayExecutor.this.execNumber.set(OnceTodayExecutor.this.maxTries); nextScheduledExecTimeMs = 0; releaseExecResources();
                   } break;
               }
            }
            else { log("Ignored obsolete op exec attempt #%d (current is #%d).", execNumber, currentExecNumber); }
        }
    };

    /**
     * Schedule next attempt for execution of op, if there is some nb of attempts left and the end of the day isn't reached.
     * @return true if a new exec has been scheduled, false if no more exec attempts scheduled (e.g. too many tries...).
     */
    private boolean scheduleNextExecAttemptIfPossible(final boolean isRetry)
    {
        boolean success = true;
        int currentExecNumber = execNumber.get();
        // Negative means SUCCESS or ABANDONED was already recorded.
        if( currentExecNumber < 0 ) { success = false; } // Pseudo exec number (success or abandoned) => nothing more to do today
        else if (currentExecNumber >= maxTries) {
            log("Op '%s': max nb of exec attempts (%d) reached => give up for today.", operation.getName(), maxTries);
            execStatus = ExecStatus.DEFINITIVE_FAILURE;
            nextScheduledExecTimeMs = 0;
            releaseExecResources();
            success = false;
        }
        else
        {
            // Delay is base ± a random value in [0, variation). With the defaults, 900,000 ± [0,
            // 300,000) ms gives a delay in (10 min, 20 min).
            long timeAroundScheduledTimeMs = random.nextInt((int) timeVariationMs); // Randomize time around scheduled time
            if (random.nextBoolean()) { timeAroundScheduledTimeMs += baseTimeBetweenTriesMs; } // As variation is less than base time between tries: offset stays positive
            else { timeAroundScheduledTimeMs = baseTimeBetweenTriesMs - timeAroundScheduledTimeMs; }
            long scheduledExecTimeMs = System.currentTimeMillis() + timeAroundScheduledTimeMs;
            // An attempt that would start after endOfTodayMs belongs to the next day and is not
            // scheduled.
            if (scheduledExecTimeMs < endOfTodayMs)
            {   // Time left before the end of day: schedule an execution attempt ...
                // Only a retry after a failure sets the status; a postponed first run keeps
                // NOT_YET_EXECUTED.
                if (isRetry) { log("Op '%s' failed, schedule next attempt...", operation.getName()); execStatus = ExecStatus.FAILURE_SO_FAR; }
                execOpAt(scheduledExecTimeMs);
            }
            else
            {   // End of today reached => Give up for today:
                log("Op '%s': no time left for another exec attempt today => give up.", operation.getName());
                // The status here is NOT_YET_EXECUTED or FAILURE_SO_FAR, so giveUp() records
                // ABANDONED and persists it.
                giveUp();
                nextScheduledExecTimeMs = 0;
                success = false;
            }
        }
        return success;
    }

    /** Operation is executed as soon as receiving the "time-out" alarm => if conditions to execute the operation are OK according to op definition */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {   // Check that this alarm was generated by this object (request # is same as local attribute):
            int reqNum = intent.getIntExtra(EXTRA_REQUEST_NUMBER, -1);
            // Intents carrying an older request number, or none (-1), are dropped.
            if (reqNum == ownAlarmRequestNumber)
            {   // Generated by current object and relevant to current iteration => proceed
                if (isOpInExecutableState()) // Check that operation is still executable
                {   if (operation.canExecute(OnceTodayExecutor.this)) { executeOp(); }
                    else
                    {   // If op can't be executed now: schedule another attempt, if possible
                        log("Conditions NOK to execute op '%s' now", operation.getName());
                        // Conditions not met is a postponement, not a failed attempt, so no
                        // attempt is counted.
                        scheduleNextExecAttemptIfPossible(false);
                    }
                }
            } // else: silently ignored obsolete requests
        }
    };

    private void log(final String pattern, final Object... args) { logger.log("OnceTodayExecutor: " + pattern, args); }

    //region CHECK PARAMS CHANGES
    @Override
    public void onParamsUpdated(final Context context, final Map<String, String> oldValues, final Map<String, String> newValues)
    {
        // New limits apply from the next check; the status already derived is not recomputed.
        setExecParamsFromParamsMgr(); // Ignore actual params changes: re-read all potentially changed ones
    }
    //endregion

    @Override
    public void onConditionsMatched()
    {   // Conditions for op execution are now OK:
        // If we had scheduled a next exec attempt, cancel it as a better opportunity arises (conditions now matched):
        cancelAnyScheduledExec();
        // The pending alarm is canceled first so the op cannot also run from that alarm.
        if (System.currentTimeMillis() >= endOfTodayMs) // If too late for today: give up
        { log("Pre-condition now matched, but end of day reached => ignored"); giveUp(); }
        else if (isOpInExecutableState()) // If op in executable state => execute it, right now!
        { log("Pre-condition now matched, execute op '%s' right now", operation.getName()); executeOp(); }
        else { log("Pre-condition now matched, but op '%s' state (%s) not executable => ignored", operation.getName(), execStatus); }
    }
}

/*
 * Wraps a ParamsMgr with named keys and typed getters for tuning values, and manages two one-time
 * messages. A message of the day and an alert message are read from the parameters and shown
 * through Util.alert. Each is then marked as shown with a local boolean flag kept by
 * TechParamsHelper. When parameters are updated, onParamsUpdated compares the old and new texts
 * and clears a flag whose text changed. The alert is then shown again at once, while the message
 * of the day waits for the next showMsgOfTheDayIfAny call.
 */
package com.daltario.datausage;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.Map;

public class Params implements ParamsMgr.ParamsUpdateListener {

    private static final String TAG = "3gw.Params";

    public static final int VERSION = 3;

    /**
     * Both operands are fixed strings that differ, so this is always "prod".
     */
    public static final String        DOMAIN = "prod".equals("dev")?"dev":"prod";

    /**
     * Parameter keys looked up in ParamsMgr by the typed getters below.
     */
    public static final String ALIX_OTE_VARIATION_IN_MINUTES    = "alix.ote.variationInMinutes";
    public static final String ALIX_OTE_AFTER_MIDNIGHT_HOURS    = "alix.ote.afterMidnightHours";
    public static final int    DEFAULT_ALIX_OTE_AFTER_MIDNIGHT_HOURS    = 5;
    public static final String ALIX_OTE_MAX_TRIES               = "alix.ote.maxTries";
    public static final String ALIX_OTE_MINUTES_BETWEEN_TRIES   = "alix.ote.minutesBetweenTries";
    public static final String ALIX_RDO_MAX_EXEC_TIME_SECS      = "alix.rdo.maxExecTimeSecs";
    public static final String ALIX_DC_BACKUP_INTERVAL_SECS     = "alix.dc.backupIntervalSecs";
    public static final String ALIX_AW_CHECK_INTERVAL_PL_SECS   = "alix.aw.checkIntervalPlSecs";
    public static final String ALIX_AW_CHECK_INTERVAL_AUS_SECS  = "alix.aw.checkIntervalAusSecs";
    public static final String ALIX_AW_MIN_SIGNIFICANT_CHECK_INTERVAL_MS  = "alix.aw.minSignificantCheckIntervalMs";
    public static final String ALIX_LOG_DAY_DATA_ERROR  = "alix.log.dayDataError";


    public static final String GEN_MSG_OF_THE_DAY                = "gen.msgOfTheDay";
    /**
     * Local flag keys, separate from the parameter keys; each records that the current text was
     * already shown.
     */
    private static final String K_MSG_OF_THE_DAY_SHOWN            = "msgOfTheDayShown";
    public static final String GEN_ALERT_MSG                     = "gen.alertMsg";
    private static final String K_ALERT_MSG_SHOWN                 = "alertMsgShown";

    private ParamsMgr paramsMgr;

    public Params(ParamsMgr paramsMgr) {
        this.paramsMgr = paramsMgr;
    }

    public Params(Context ctx,int version,String domain) {
        // Uses the ParamsMgr shared through createOrGetInstance for this version and domain,
        // instead of one supplied by the caller.
        this(ParamsMgr.createOrGetInstance(ctx,version,domain));
    }

    /**
     * @return msg of the day or {@code null} if  there is no one
     *
     */
    public String getMsgOfTheDay() {
        String val = paramsMgr.getParam(GEN_MSG_OF_THE_DAY);
        // An empty string counts as no message, so callers only need a null check.
        return val == null || val.length() <= 0 ? null : val;
    }

    /**
     * @return alert  message or {@code null} if   there is no one
     *
     */
    public String getAlertMsg() {
        String val = paramsMgr.getParam(GEN_ALERT_MSG);
        return val == null || val.length() <= 0 ? null : val;
    }


    /**
     * Shows msg of the day (alerts) if
     *   - there is one;
     *   - it wasn't shown yet;
     *
     */
    public void showMsgOfTheDayIfAny(Context ctx) {
        String msg = getMsgOfTheDay();
        // Once the flag is true, the message stays hidden until onParamsUpdated deletes the flag.
        if (msg != null && !TechParamsHelper.getBooleanParam(ctx,K_MSG_OF_THE_DAY_SHOWN,false)) {
            try {
                Util.alert(ctx, msg);
                // The flag is stored only after the alert returns, so if showing it throws, the
                // message is tried again on the next call.
                TechParamsHelper.storeBooleanParam(ctx, K_MSG_OF_THE_DAY_SHOWN, true);
            } catch (Exception e) {
                if (Log.isLoggable(Params.TAG,Log.WARN)) Log.w(Params.TAG, String.format("Can't show msg of the day: %s", e));
            }
        }
    }

    /**
     * Shows the configured alert message and marks it as shown, if there is one
     * and it wasn't marked yet.
     */
    public void showAlertMsgIfAny(Context ctx) {
        String msg = getAlertMsg();
        if (msg != null && !TechParamsHelper.getBooleanParam(ctx,K_ALERT_MSG_SHOWN,false)) {
            try {
                Util.alert(ctx, msg);
                TechParamsHelper.storeBooleanParam(ctx, K_ALERT_MSG_SHOWN, true);
            } catch (Exception e) {
                // Logged only when the tag is loggable at WARN; the shown flag is not set, so a
                // later call retries.
                if (Log.isLoggable(Params.TAG,Log.WARN)) Log.w(Params.TAG, String.format("Can't show alert msg: %s", e));
            }
        }
    }

    public int  getOteAfterMidnightHours() {
        return paramsMgr.getIntParam(ALIX_OTE_AFTER_MIDNIGHT_HOURS);
    }


    public int  getOteMaxTries() {
        return paramsMgr.getIntParam(ALIX_OTE_MAX_TRIES);
    }


    public int  getOteMinutesBetweenTries() {
        return paramsMgr.getIntParam(ALIX_OTE_MINUTES_BETWEEN_TRIES);
    }


    public int  getOteVariationInMinutes() {
        return paramsMgr.getIntParam(ALIX_OTE_VARIATION_IN_MINUTES);
    }



    public int  getRdoMaxExecTimeSecs() {
        return paramsMgr.getIntParam(ALIX_RDO_MAX_EXEC_TIME_SECS);
    }


    public int  getDcBackupIntervalSecs() {
        return paramsMgr.getIntParam(ALIX_DC_BACKUP_INTERVAL_SECS);
    }



    public int  getAwCheckIntervalPlSecs() {
        return paramsMgr.getIntParam(ALIX_AW_CHECK_INTERVAL_PL_SECS);
    }


    public int  getAwCheckIntervalAusSecs() {
        return paramsMgr.getIntParam(ALIX_AW_CHECK_INTERVAL_AUS_SECS);
    }


    public long  getAwMinSignificantCheckIntervalMs() {
        return paramsMgr.getLongParam(ALIX_AW_MIN_SIGNIFICANT_CHECK_INTERVAL_MS);
    }


    public boolean getLogDayDataError() {
        return paramsMgr.getBooleanParam(ALIX_LOG_DAY_DATA_ERROR);
    }

    @Override
    public void onParamsUpdated(Context ctx, Map<String, String> previous, Map<String, String> current) {
        boolean delMsgOfTheDayShownFlag = false;

        String mot = previous.get(GEN_MSG_OF_THE_DAY);
        String gmot = current.get(GEN_MSG_OF_THE_DAY);

        // This is a null-safe inequality: a message that appears, disappears or changes text
        // counts as changed. For example, previous "A" and current "B" clears the flag, while null
        // and null leaves it alone.
        if (mot != null ? !mot.equals(gmot) : gmot != null) {
            delMsgOfTheDayShownFlag = true;
        }

        if (delMsgOfTheDayShownFlag) {
            // Only the flag is cleared here; the new message of the day is shown by the next
            // showMsgOfTheDayIfAny call.
            TechParamsHelper.deleteParam(ctx, K_MSG_OF_THE_DAY_SHOWN);
        }

        boolean showAlertMsg = false;

        String alertMsg = previous.get(GEN_ALERT_MSG);
        String galertMsg = current.get(GEN_ALERT_MSG);

        if (alertMsg != null ? !alertMsg.equals(galertMsg) : galertMsg != null) {
            showAlertMsg = true;
        }

        if (showAlertMsg) {
            TechParamsHelper.deleteParam(ctx, K_ALERT_MSG_SHOWN);
            // The alert is shown right away. It reads the text again through paramsMgr and does
            // nothing if that text is null or empty.
            showAlertMsgIfAny(ctx);
        }

    }

}

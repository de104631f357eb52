/*
 * Sends a set-counters broadcast and waits off the UI thread for the completion broadcast, then
 * reports the outcome. onPreExecute shows an hourglass and registers SetCountersReceiver.
 * doInBackground sends the request and blocks on a ConditionVariable, which the receiver opens
 * after filling the shared OperationResult. onPostExecute closes the hourglass and shows either
 * the success message or the failure text.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.OperationResult;

final class SetCountersTask extends AsyncTask<Object, Integer, Object> {
    SetCountersTask(UsageReportsActivity activity, String action,
                    long rxValue, long txValue, int messageId) {
        this.activity = activity;
        this.action = action;
        this.rxValue = rxValue;
        this.txValue = txValue;
        this.messageId = messageId;
    }

    @Override
    protected Object doInBackground(Object... notUsed) {
        Intent intent = new Intent(action);
        // The action string comes from the caller, and the rx and tx values travel as long extras.
        intent.putExtra("rxValue", rxValue).putExtra("txValue", txValue);
        activity.sendBroadcast(intent);
        // Waits at most refreshTimeoutMs. A false return means no completion broadcast arrived in
        // time, and the result is overwritten with a timeout failure.
        boolean completed = condition.block(UsageReportsActivity.refreshTimeoutMs);
        if (!completed) {
            result.ok = false;
            result.message = "Usage counters assignment timed out";
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object message) {
        OperationResult opResult = (OperationResult) message;
        try {
            AppUtils.dismissHourglass();
        } catch (Exception e) {
        }
        // After a timeout the receiver is still registered and is removed here. When the receiver
        // itself reported failure it has already unregistered, and the resulting
        // IllegalArgumentException is ignored.
        if (!opResult.ok) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
        }
        // On success the caller's message id is shown; on failure, the text set by the receiver or
        // by the timeout.
        String resultMessage = opResult.ok
                               ? activity.getString(messageId)
                               : opResult.message;
        try {
            AppUtils.showToastDialog(activity, resultMessage, 1000L);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        AppUtils.showHourglass(activity);
        // Each run gets a fresh closed condition and a fresh result; the condition from the field
        // initializer is replaced here.
        condition = new ConditionVariable(false);
        result = new OperationResult();
        receiver = new SetCountersReceiver(this);
        // Registered on the UI thread before doInBackground sends the request, so a fast
        // completion broadcast is not missed.
        activity.registerReceiver(receiver,
            new IntentFilter("net.cyronor.android.g3watchdogpro.ACTION_SET_CTRS_COMPLETED"));
    }

    final UsageReportsActivity activity;
    final String action;
    BroadcastReceiver receiver;
    ConditionVariable condition = new ConditionVariable(false);
    OperationResult result;
    final long rxValue;
    final long txValue;
    final int messageId;
}

/*
 * Shows the billing rules in a dialog when its view is clicked. It inflates the dialog layout,
 * fills the rule list text from the BillingRules singleton, and wraps it in an AlertDialog whose
 * only button closes it.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.billing.BillingRules;

final class BillingRulesListener implements View.OnClickListener {
    BillingRulesListener(UsageReportsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // The constant 0 is HapticFeedbackConstants.LONG_PRESS, the same feedback used by the
        // other click handlers in this package.
        view.performHapticFeedback(0);
        LayoutInflater inflater = (LayoutInflater)
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View billingRulesView = inflater.inflate(R.layout.show_billing_rules_dialog,
        		(ViewGroup) activity.findViewById(R.id.root));
        TextView textView = (TextView) billingRulesView.findViewById(R.id.ruleList);
        // The rules text is rebuilt on every click, so the dialog shows the rules held at that
        // moment.
        textView.setText(BillingRules.getInstance().describeRules());
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.app_icon)
                .setView(billingRulesView)
                .setTitle(R.string.billingRulesApplied)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private final UsageReportsActivity activity;
}

/*
 * Works with the companion SMS package: detects whether it is installed, opens its store search
 * listing, and asks it by broadcast to send a text. sendSms checks installation first and does
 * nothing when the package is absent.
 */
package net.cyronor.android.g3watchdogpro.sms;

import app.pkgcheck.PackageVerifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.SignatureUtil;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** Helper class to interact with g3wsmspro */
public final class SmsHelper {

	private static final String TAG = "3gwp.SmsHelper";
	private static final String PACKNAME_SMS_APP = "net.cyronor.android.g3watchdogprosms";

	public static boolean isSmsAppInstalled(Context context) {
		// getPackageInfoCompat throws NameNotFoundException for an absent package, so any normal
		// return means the package is installed.
		boolean installed = false;
		try {
			PackageVerifier.getPackageInfoCompat(context.getPackageManager(),
					PACKNAME_SMS_APP, 0 /* flags */);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			/* Leave installed == false */
		}
		return installed;
	}

	public static void openMarketListing(Context context) {
		// Searches the store by package name; if no activity can handle the URI, an alert is shown
		// instead.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
				"market://search?q=pname:%s", PACKNAME_SMS_APP)));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Util2.showAlertDialog(context, R.string.cantAccessMarket);
		}
	}

	public static void sendSms(Context context, String dest, String text) {
		if (isSmsAppInstalled(context)) {
			// Setting the package restricts delivery to the companion app.
			Intent intent = new Intent("net.cyronor.android.g3watchdogprosms.REQUEST_SEND_SMS");
			intent.setPackage(PACKNAME_SMS_APP);
			// The signature is the text signed with the first key, that result signed with the
			// second key, then encoded.
			intent.putExtra("destinationNumber", dest)
					.putExtra("text", text)
					.putExtra("signature",
							SignatureUtil.encode(SignatureUtil.sign(
									SignatureUtil.sign(text, SignatureUtil.FIRST_KEY),
									SignatureUtil.SECOND_KEY)));
			// Lets the broadcast reach the companion app even if it is in the stopped state;
			// setFlags replaces any flags set earlier.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
			if (Log.isLoggable(TAG, Log.INFO))
				Log.i(TAG, "Requested to send a SMS");
		}
	}
}

package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licensing library's checker, in place of the licence server: every check
 * answers "not licensed" ({@link LicenseCheckerCallback#dontAllow()}), delivered later on the main
 * thread as the server's reply would be.
 */
public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/** Starts a check; returns at once. The callback always receives dontAllow(). */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		});
	}

	/** Drops an answer not yet delivered. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}

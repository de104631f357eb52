/*
 * Tests the dialog helpers of Util2 and AppUtils. A problem notification's content intent opens
 * UtilDialogActivityHolo showing the message. Message dialogs accept an argument that holds a
 * percent sign. A toast fragment goes away after its delay, even when an earlier toast's timer
 * runs out first, and the hourglass fragment is shown and then dismissed. Fragments are found by
 * tag in the support fragment manager, after idling the main looper so pending transactions and
 * delayed removals run.
 */
package net.cyronor.android.g3watchdogpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.cyronor.android.g3watchdogpro.R;

/** The problem notification opens the dialog activity, which shows its text until OK; toast and hourglass dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UtilDialogActivityTest {

	@Test
	public void problemNotificationOpensDialogShowingItsText() {
		Application app = RuntimeEnvironment.getApplication();
		// The message holds HTML bold tags; the dialog below shows it with the tags removed.
		Util2.showProblemNotification(app, "Mobile data could <b>not</b> be switched off");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The problem notification is posted under id 1000.
		Notification notification = shadowOf(nm).getNotification(1000);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		UtilDialogActivityHolo activity = Robolectric.buildActivity(UtilDialogActivityHolo.class, intent).setup().get();

		TextView text = (TextView) activity.findViewById(R.id.tvText);
		assertEquals("Mobile data could not be switched off", text.getText().toString());
		activity.findViewById(R.id.bOk).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageDialogsShowATextHoldingAPercentSign() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The expected text formats the argument through getString, so a '%' inside the argument
		// must come out as written and not be read as a format specifier; both helpers must give
		// this same text.
		String expected = activity.getString(R.string.ubaExcludeAppWarn, "100% Radio");
		AppUtils.infoDialog(activity, R.string.ubaExcludeAppWarn, "100% Radio");
		assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Resetting the shadow makes the next assertion read the second helper's dialog, not the
		// first one.
		ShadowAlertDialog.reset();
		Util2.showInfoDialog(activity, R.string.ubaExcludeAppWarn, "100% Radio");
		assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void toastDialogShowsItsTextUntilItsDelayAndHourglassGoesAway() {
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		Util2.showToastDialog(activity, "Counting paused", 2000);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment toast = fm.findFragmentByTag("holoToastDialog");
		assertEquals("Counting paused", ((TextView) toast.getView().findViewById(R.id.tvText)).getText().toString());
		// Advancing the looper by the full 2000 ms delay runs the toast's scheduled removal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(fm.findFragmentByTag("holoToastDialog"));

		Util2.showHourglassFragment(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("holoHourglassDialog"));
		Util2.dismissHourglassFragment();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("holoHourglassDialog"));
	}

	@Test
	public void earlierToastDelayDoesNotCloseANewerToast() {
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		// The second toast replaces the first; at 600 ms the 500 ms timer has already fired, yet
		// the newer toast, due at 2000 ms, must still be shown.
		Util2.showToastDialog(activity, "Refreshing", 500);
		Util2.showToastDialog(activity, "Counting paused", 2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Fragment toast = fm.findFragmentByTag("holoToastDialog");
		assertNotNull(toast);
		assertEquals("Counting paused", ((TextView) toast.getView().findViewById(R.id.tvText)).getText().toString());
	}
}

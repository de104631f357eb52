package net.cyronor.android.g3watchdogpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.cyronor.android.g3watchdogpro.R;

/** The problem notification opens the dialog activity, which shows its text until OK. */
@RunWith(RobolectricTestRunner.class)
public class UtilDialogActivityTest {

	@Test
	public void problemNotificationOpensDialogShowingItsText() {
		Application app = RuntimeEnvironment.getApplication();
		Util2.showProblemNotification(app, "Mobile data could <b>not</b> be switched off");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1000);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		UtilDialogActivityHolo activity = Robolectric.buildActivity(UtilDialogActivityHolo.class, intent).setup().get();

		TextView text = (TextView) activity.findViewById(R.id.tvText);
		assertEquals("Mobile data could not be switched off", text.getText().toString());
		activity.findViewById(R.id.bOk).performClick();
		assertTrue(activity.isFinishing());
	}
}

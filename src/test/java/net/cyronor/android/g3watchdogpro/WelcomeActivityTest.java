/*
 * Builds WelcomeActivity once per button, clicks it and checks the result code it finishes with. A
 * new activity is built for each click because the first click already finishes it.
 */
package net.cyronor.android.g3watchdogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Welcome screen: Next goes on, Cancel stops the start-up. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private static Activity clickAndFinish(int buttonId) {
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The button must be in the layout set up by the activity, or findViewById gives null and
		// the click throws.
		activity.findViewById(buttonId).performClick();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void nextReturnsOkAndCancelReturnsCanceled() {
		assertEquals(Activity.RESULT_OK, shadowOf(clickAndFinish(R.id.bNext)).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(clickAndFinish(R.id.bCancel)).getResultCode());
	}
}

/*
 * Tests the mobile-data switch widget. The built-in disabler's package is installed and mobile
 * data is on, so configuring must show the "on" icon. Each tap must start the service with a
 * setMobileDataEnabled command for the opposite state and show a matching toast. A
 * mobile-data-changed broadcast must redraw the icon, after which the next tap asks to enable.
 * setUp clears the disabler, watcher and widget singletons, so each is rebuilt for the fresh
 * application.
 */
package net.cyronor.android.g3watchdogpro.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.net.disabling.DataEnabledWatcher;
import net.cyronor.android.g3watchdogpro.net.disabling.NetworkDisablerManager;
import net.cyronor.android.g3watchdogpro.service.ServiceTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mobile-data widget: configured, shows the data state, its tap switches through the service, follows the state. */
@RunWith(RobolectricTestRunner.class)
public class DisablerWidgetProviderTest {

	private Application app;
	private AppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] { NetworkDisablerManager.class, DataEnabledWatcher.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(DisablerWidgetProvider.class, "sInstance", null);
		app = ServiceTestSupport.freshApp();
		widgets = AppWidgetManager.getInstance(app);
	}

	private void tapAndExpectSwitchTo(int id, boolean state, String toast) {
		shadowOf(widgets).getViewFor(id).findViewById(R.id.widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals("setMobileDataEnabled", command.getStringExtra("cmd"));
		// The default passed to getBooleanExtra is the opposite of the expected state, so a
		// command without the extra fails here instead of passing by chance.
		assertEquals(state, command.getBooleanExtra("state", !state));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private int icon(int id) {
		ImageView image = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.image);
		// The shadow records which drawable resource the icon was created from, which tells the
		// "on" and "off" images apart.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsStateTapSwitchesThroughTheServiceAndFollowsTheState() throws Exception {
		// The built-in disabler: its service app is installed, mobile data is on
		PackageInfo service = new PackageInfo();
		service.packageName = "net.cyronor.android.g3w.nmdisabler";
		shadowOf(app.getPackageManager()).installPackage(service);
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);

		int id = shadowOf(widgets).createWidget(DisablerWidgetProvider.class, R.layout.disabler_widget);
		Activity configurator = Robolectric.buildActivity(DisablerWidgetConfiguratorActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The configurator must finish with RESULT_OK without any user input.
		assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
		assertEquals(R.drawable.widget_disabler_pro_plain_on, icon(id));

		// With default settings, the running service switches through the built-in disabler
		ServiceTestSupport.start();
		// Clearing the services started by ServiceTestSupport.start() makes getNextStartedService
		// return the command sent by the tap.
		shadowOf(app).clearStartedServices();
		tapAndExpectSwitchTo(id, false, "Mobile data disabled");

		// Switched off: the watcher's broadcast redraws the widget
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
		app.sendBroadcast(new Intent("net.cyronor.android.g3watchdogpro.ACTION_MOBILE_DATA_ENABLED_CHANGED")
				.putExtra("enabled", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.widget_disabler_pro_plain_off, icon(id));
		tapAndExpectSwitchTo(id, true, "Mobile data enabled");
	}
}

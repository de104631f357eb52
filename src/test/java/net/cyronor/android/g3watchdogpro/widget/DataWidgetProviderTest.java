/*
 * Tests the data-usage widgets through the shadow AppWidgetManager. configure() creates a widget,
 * picks the period and style spinner positions in the configurator activity and presses OK; the
 * test then checks the record saved by DataWidgetDaoDbImpl and the drawn view. A data-changed
 * broadcast fed to the provider must redraw the figures, and a tap on the widget must start
 * MainActivity. setUp clears the singletons by reflection and forces this test's SIM, so each test
 * gets settings, database and widget data of its own.
 */
package net.cyronor.android.g3watchdogpro.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.cyronor.android.g3watchdogpro.MainActivity;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.settings.SettingsDao;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.simcard.SimCardHelper2;
import net.cyronor.android.g3watchdogpro.usage.PeriodUsageStatusInfo;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data widget: configured, drawn, updated on new figures, opens the app. */
@RunWith(RobolectricTestRunner.class)
public class DataWidgetProviderTest {

	static final long SIM = 208150000000001L;

	private Application app;
	private AppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		for (Object[] f : new Object[][] { { SettingsManager.class, "instance", null },
				{ SettingsDao.class, "_instance", null }, { DbOpenHelper.class, "instance", null },
				{ DataWidgetDaoDbImpl.class, "instance", null }, { SimCardHelper2.class, "ourCachedImsi", -50L } }) {
			// Plain reflection reaches the private static fields; each row lists the class, the
			// field name and the value to set.
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, f[2]);
		}
		app = RuntimeEnvironment.getApplication();
		SettingsDao.getInstance(app).put(-2L, "forcedImsi", SIM);
		widgets = AppWidgetManager.getInstance(app);
	}

	private int configure(int periodPosition, int stylePosition) {
		return configure(DataWidgetProvider.class, DataWidgetConfiguratorActivity.class, periodPosition, stylePosition);
	}

	private int configure(Class<? extends DataWidgetProvider> provider,
			Class<? extends DataWidgetConfiguratorActivity> configuratorClass, int periodPosition, int stylePosition) {
		// The shadow manager hands out the widget id, which the configurator receives through
		// EXTRA_APPWIDGET_ID in the same way as a platform launch.
		int id = shadowOf(widgets).createWidget(provider, R.layout.widget);
		Activity configurator = Robolectric.buildActivity(configuratorClass,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		((Spinner) configurator.findViewById(R.id.spPeriodType)).setSelection(periodPosition);
		((Spinner) configurator.findViewById(R.id.spWgtStyle)).setSelection(stylePosition);
		configurator.findViewById(R.id.bOK).performClick();
		// Pressing OK must end the configurator with RESULT_OK, which is how the widget is
		// accepted.
		assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
		return id;
	}

	@Test
	public void configureStoresAndDraws() {
		// Period position 1 maps to DAY and style position 2 maps to WHITE_ON_BLACK_SOLID.
		int id = configure(1, 2);
		DataWidget widget = DataWidgetDaoDbImpl.getInstance(app).loadWidget(id);
		View view = shadowOf(widgets).getViewFor(id);
		assertEquals(Usage.Period.DAY, widget.periodType);
		assertEquals(DataWidget.ColorScheme.WHITE_ON_BLACK_SOLID, widget.style);
		// Each style has its own root in the layout; only the chosen style's root (_2) is visible
		// and the others, such as _0, are gone.
		assertEquals(View.VISIBLE, view.findViewById(R.id.wgtRoot_2).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.wgtRoot_0).getVisibility());
		String day = app.getResources().getStringArray(R.array.wgtPeriodTypesShort)[1];
		String title = ((TextView) view.findViewById(R.id.wgtTitle_2)).getText().toString();
		// The title starts with the period's short name, followed by '/' and further text.
		assertEquals(day, title.substring(0, title.indexOf('/')).trim());
	}

	@Test
	public void bigWidgetOffersAllSizesAndIsDrawnBig() {
		int id = configure(DataWidgetBigProvider.class, DataWidgetBigConfiguratorActivity.class, 0, 0);
		View view = shadowOf(widgets).getViewFor(id);
		// widget_big is 146dp high, the small widget 72dp
		assertEquals(146, view.getLayoutParams().height);
		// Period position 0 maps to PLAN.
		assertEquals(Usage.Period.PLAN, DataWidgetDaoDbImpl.getInstance(app).loadWidget(id).periodType);
	}

	@Test
	public void newFiguresAreShownAndTapOpensTheApp() throws Exception {
		int id = configure(0, 0);
		PeriodUsageStatusInfo plan = new PeriodUsageStatusInfo(123456789L);
		PeriodUsageStatusInfo none = new PeriodUsageStatusInfo(0L);
		// Each period's status info is sent as JSON; only the plan carries a nonzero figure, and
		// half of the plan's time has passed.
		Intent data = new Intent("net.cyronor.android.g3watchdogpro.ACTION_NET_DATA_CHANGED")
				.putExtra("planUsageStatusInfo", plan.toJson()).putExtra("planRoamingUsageStatusInfo", none.toJson())
				.putExtra("dayUsageStatusInfo", none.toJson()).putExtra("dayRoamingUsageStatusInfo", none.toJson())
				.putExtra("planTimePercent", 50.0d);
		new DataWidgetProvider().onReceive(app, data);

		// The provider works on its own thread
		String expected = Util2.formatFileSizeWithWidth(123456789L, 7);
		View view = null;
		TextView numbers = null;
		// The update arrives from another thread, so the test idles the looper and polls up to 100
		// × 50 ms = 5 s until the first line shows the expected size.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(widgets).getViewFor(id);
			numbers = (TextView) view.findViewById(R.id.wgtNumbers_0);
			if (numbers.getText().toString().startsWith(expected)) {
				break;
			}
			Thread.sleep(50);
		}
		// Only the first line of the numbers text must equal the formatted plan figure; later
		// lines may hold other values.
		assertEquals(expected, numbers.getText().toString().split("\n")[0]);

		view.findViewById(R.id.widget).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}

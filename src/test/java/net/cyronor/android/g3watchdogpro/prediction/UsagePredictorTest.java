package net.cyronor.android.g3watchdogpro.prediction;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.UsageProvider;
import net.cyronor.android.g3watchdogpro.usage.WifiUsageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plan forecasts for a known history: 15 of 30 days gone, 1500 MB used since counting started, and a
 * history of 200 MB a day over the last 10 days.
 */
@RunWith(RobolectricTestRunner.class)
public class UsagePredictorTest {

	private static final long MB = 1000000L;
	private static final long DAY = 86400000L;
	private static final TimeZone TZ = TimeZone.getTimeZone("UTC");

	/** Stores whose history is 200 MB a day for 10 days. */
	private static <T> T history(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getSample") ? new UsageProvider.Sample(200 * MB, 10) : null;
			}
		}));
	}

	private static Calendar at(long ms) {
		Calendar c = Calendar.getInstance(TZ);
		c.setTimeInMillis(ms);
		return c;
	}

	private static long forecast(UsagePredictor predictor, long countingStartMs) {
		long now = System.currentTimeMillis();
		return predictor.projectUsage(NetworkType.LOCAL, 1500 * MB, 0, at(now - 15 * DAY), at(now + 15 * DAY),
				countingStartMs, TZ);
	}

	@Test
	public void eachPredictorForecastsThePlanFromItsHistory() {
		long now = System.currentTimeMillis();
		MovingAveragePredictor movingAverage = new MovingAveragePredictor(history(UsageProvider.class),
				history(WifiUsageProvider.class), 10);
		MixedUsagePredictor mixed = new MixedUsagePredictor(history(UsageProvider.class),
				history(WifiUsageProvider.class), 10);

		// amnesic: the rate since counting started, 100 MB a day, over the 30 days
		assertEquals(3000 * MB, forecast(new AmnesicUsagePredictor(), now - 15 * DAY), MB);
		// moving average (counting just started): 1500 MB + 15 days at the history's 200 MB a day
		assertEquals(4500 * MB, forecast(movingAverage, now), MB);
		// mixed: 1500 MB + the remaining half weighed half on history (3000 MB), half on the rate so far (1500 MB)
		assertEquals(3750 * MB, forecast(mixed, now - 15 * DAY), MB);
	}
}

/*
 * Drives the history screen in Robolectric over three seeded days of measured usage: today 300/30,
 * yesterday 100/10 and two days ago 500/50 bytes received/sent. setUp runs background tasks
 * inline, writes the rows straight into the usage table, opens the screen on the DAY tab and keeps
 * that page's view. Each test then reads the tables, clicks a header, switches to the chart or
 * exports, and idles the main looper after each step so that posted results land. The helpers
 * resolve theme colours, fetch table cells and build an options menu.
 */
package net.cyronor.android.g3watchdogpro.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Histories screen: table with min, max, current period and average; sort; chart; CSV export. */
@RunWith(RobolectricTestRunner.class)
public class HistoriesActivityTest {

	private HistoriesActivity activity;
	private ViewGroup dayView;
	/**
	 * Dates as UsageHistory formats them in the local time zone, so the assertions compare the
	 * same text the table shows.
	 */
	private String today, yesterday, twoDaysAgo;

	@Before
	public void setUp() throws Exception {
		// AsyncTask work runs on the calling thread, but its results are still posted to the main
		// looper, which idle() drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the engine singletons and forces the test SIM, which insertDay also writes as the
		// imsi.
		EngineTestSupport.freshApp();
		SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
		settings.setHistoryCountingMode(Usage.IntKind.ONE); // measured usage
		settings.setHistoryShowClickToEnlargeHint(false);
		// The local network's zone decides where each day starts: truncateToDay gives today's
		// midnight in that zone, and each DATE step back gives the previous midnight.
		TimeZone tz = settings.getTimeZoneForUsageNow(Usage.NetworkType.LOCAL);
		SQLiteDatabase db = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Calendar day = Util2.truncateToDay(tz);
		today = UsageHistory.formatDate(day.getTimeInMillis(), tz);
		insertDay(db, day.getTimeInMillis(), 300, 30);
		day.add(Calendar.DATE, -1);
		yesterday = UsageHistory.formatDate(day.getTimeInMillis(), tz);
		insertDay(db, day.getTimeInMillis(), 100, 10);
		day.add(Calendar.DATE, -1);
		twoDaysAgo = UsageHistory.formatDate(day.getTimeInMillis(), tz);
		insertDay(db, day.getTimeInMillis(), 500, 50);

		// The extra names the tab to show first.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoriesActivity.class)
				.putExtra("initialTabTag", Usage.Period.DAY.name());
		activity = Robolectric.buildActivity(HistoriesActivity.class, intent).setup().get();
		idle();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The page
		// at position 1 is the one the DAY assertions below read.
		dayView = (ViewGroup) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
	}

	@After
	public void tearDown() {
		// Undoes the executor override, so later tests get normal AsyncTask scheduling.
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void listsDaysWithMinMaxCurrentAndAverage() {
		TableLayout table = (TableLayout) dayView.findViewById(R.id.tlHistory);
		// Three seeded days give three rows, newest first: today, yesterday (100, the minimum) and
		// two days ago (500, the maximum).
		assertEquals(3, table.getChildCount());
		assertEquals(today, cell(table, 0, 0).getText().toString());
		// Colours are looked up by History attribute index, so the test follows the theme rather
		// than fixed values.
		assertEquals(color(6), ((ColorDrawable) table.getChildAt(0).getBackground()).getColor());
		assertEquals(Util2.formatFileSize(100), cell(table, 1, 1).getText().toString());
		assertEquals(color(9), cell(table, 1, 1).getCurrentTextColor()); // min
		assertEquals(Util2.formatFileSize(500), cell(table, 2, 1).getText().toString());
		assertEquals(color(10), cell(table, 2, 1).getCurrentTextColor()); // max
		TableLayout averages = (TableLayout) dayView.findViewById(R.id.tlAverages);
		// today, still in progress, is left out of the average: (100 + 500) / 2
		assertEquals(Util2.formatFileSize(300), cell(averages, 1, 1).getText().toString());
		// Column 3 averages received plus sent over the same two days: (110 + 550) / 2 = 330.
		assertEquals(Util2.formatFileSize(330), cell(averages, 1, 3).getText().toString());
	}

	@Test
	public void everyCellReadsOnTheBackgroundItIsPainted() {
		for (int id : new int[] { R.id.tlHistory, R.id.tlAverages }) {
			TableLayout table = (TableLayout) dayView.findViewById(id);
			for (int row = 0; row < table.getChildCount(); row++)
				for (int column = 0; table.getChildAt(row) instanceof TableRow && column < 4; column++) {
					TextView v = cell(table, row, column);
					// Each cell has to carry its own ColorDrawable background, or this cast fails.
					int background = ((ColorDrawable) v.getBackground()).getColor();
					// the current day's date is black in the code: its halo has to carry it
					assertTrue(v.getText() + " unreadable", contrast(v.getCurrentTextColor(), background) >= 4.5
							|| v.getShadowRadius() > 0 && contrast(v.getShadowColor(), background) >= 4.5);
				}
		}
	}

	/**
	 * Contrast ratio from relative luminance, (lighter + 0.05) / (darker + 0.05). White on black
	 * gives 1.05 / 0.05 = 21 and equal colours give 1; the check needs at least 4.5.
	 */
	private static double contrast(int a, int b) {
		double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
		return Math.max(la, lb) / Math.min(la, lb);
	}

	@Test
	public void headerSortsByColumnThenReverses() {
		TextView rxHeader = (TextView) dayView.findViewById(R.id.historyRxHdr);
		// The first click sorts by received bytes, largest first: 500 two days ago, 300 today, 100
		// yesterday.
		rxHeader.performClick();
		// Advances the main looper clock by 200 ms, so any work the click posted with a delay runs
		// before the table is read.
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		idle();
		TableLayout table = (TableLayout) dayView.findViewById(R.id.tlHistory);
		assertEquals(twoDaysAgo, cell(table, 0, 0).getText().toString());
		assertEquals(yesterday, cell(table, 2, 0).getText().toString());

		// A second click on the same header reverses the order; today's 300 stays in the middle
		// row.
		rxHeader.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		idle();
		assertEquals(yesterday, cell(table, 0, 0).getText().toString());
		assertEquals(twoDaysAgo, cell(table, 2, 0).getText().toString());
	}

	@Test
	public void chartDrawsTheSameFigures() {
		// Selecting the view-type item switches the page to the chart. The fresh menu lets the
		// activity prepare its items for that state.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.viewType, 0, 0, ""));
		activity.onPrepareOptionsMenu(menu());
		idle();
		LinearLayout chartLayout = (LinearLayout) dayView.findViewById(R.id.chartLayout);
		assertEquals(View.VISIBLE, chartLayout.getVisibility());
		View chart = chartLayout.getChildAt(0);
		assertTrue(chart instanceof org.achartengine.a_2);

		final List<Float> received = new ArrayList<Float>();
		final List<Float> totals = new ArrayList<Float>();
		final int receivedColor = color(20), totalColor = color(19);
		// Instead of drawing, records each bar's height by paint colour, using the theme's two
		// series colours.
		Canvas canvas = new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				// Rectangles 12 by 12 are taken to be legend swatches and skipped.
				if (right - left == 12 && bottom - top == 12)
					return; // legend
				// Rectangles half a pixel high or less are not counted as bars.
				if (bottom - top > 0.5f && paint.getColor() == receivedColor)
					received.add(bottom - top);
				else if (bottom - top > 0.5f && paint.getColor() == totalColor)
					totals.add(bottom - top);
			}
		};
		// Gives the chart a 480 by 320 size, so draw lays the bars out against a real height.
		chart.layout(0, 0, 480, 320);
		chart.draw(canvas);
		// Bars in the table's order (newest first): today 300/330, yesterday 100/110, two days ago 500/550
		assertEquals(3, received.size());
		assertEquals(3, totals.size());
		// Heights scale with the values: 300/100 = 3 and 500/100 = 5, and the two-days-ago total
		// over its received bar is 550/500 = 1.1.
		assertEquals(3.0, received.get(0) / received.get(1), 0.05);
		assertEquals(5.0, received.get(2) / received.get(1), 0.05);
		assertEquals(1.1, totals.get(2) / received.get(2), 0.05);
	}

	@Test
	public void exportWritesTheRowsToCsv() throws Exception {
		// Makes sure the external storage root exists before the export writes under it.
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.exportAsCsv, 0, 0, ""));
		// Export asks first. Its positive button starts the write, which runs inline and reports
		// the file's path in a toast.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		File[] files = new File(new File(sd, "3gwatchdog"), "csv").listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getPath()));
		List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
		// One line comes ahead of the three day rows. Each row holds the date, received, sent and
		// then eight zero values.
		assertEquals(4, lines.size());
		assertEquals(twoDaysAgo + ",500,50,0,0,0,0,0,0,0,0", lines.get(1)); // oldest first
		assertEquals(today + ",300,30,0,0,0,0,0,0,0,0", lines.get(3));
	}

	/**
	 * Builds an ActionBarSherlock menu and lets the activity fill it, so onPrepareOptionsMenu
	 * finds its items.
	 */
	private com.actionbarsherlock.view.Menu menu() {
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu =
				new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Resolves one colour of the History styleable from the activity's theme, 0 if unset. recycle
	 * hands the array back.
	 */
	private int color(int historyAttr) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(R.styleable.History);
		int c = a.getColor(historyAttr, 0);
		a.recycle();
		return c;
	}

	private static TextView cell(TableLayout table, int row, int column) {
		return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
	}

	/**
	 * Runs every task now due on the main looper, including results posted by the inline
	 * AsyncTasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One day of measured usage, every other column 0. */
	static void insertDay(SQLiteDatabase db, long dayMs, long rx, long tx) {
		ContentValues values = new ContentValues();
		Cursor c = db.rawQuery("PRAGMA table_info(usage)", null);
		while (c.moveToNext())
			values.put(c.getString(1), 0);
		c.close();
		// Then sets the four columns the test cares about; the imsi ties the row to the SIM that
		// freshApp forces.
		values.put("imsi", EngineTestSupport.SIM);
		values.put("day", dayMs);
		values.put("rxDay", rx);
		values.put("txDay", tx);
		// insertOrThrow makes a failed insert fail setUp instead of silently leaving a day out.
		db.insertOrThrow("usage", null, values);
	}
}

/*
 * Runs the SIM migration end to end. A current SIM is set on the phone, and the reports screen's
 * migrate item is picked twice: once with no other SIM in the usage table, and once after a row
 * for OLD_SIM is inserted. The second pick starts SimMigrationActivity, whose intro and
 * confirmation dialogs are accepted. The test then polls for the success message and checks in the
 * database that the row now belongs to the current SIM.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.net.EngineTestSupport;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** SIM migration, from the reports menu: the counters of the previous SIM move to the current one. */
@RunWith(RobolectricTestRunner.class)
public class SimMigrationActivityTest {

	/**
	 * The previous SIM, whose usage row is moved to the current one.
	 */
	static final long OLD_SIM = 208150000000009L;

	@Test
	public void movesThePreviousSimsCountersToTheCurrentSim() throws Exception {
		Application app = EngineTestSupport.freshApp();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(Long.toString(EngineTestSupport.SIM));
		Environment.getExternalStorageDirectory().mkdirs(); // the migration backs up first
		UsageReportsActivity reports = Robolectric.buildActivity(UsageReportsActivity.class).setup().get();
		ActionMenuItem migrate = new ActionMenuItem(reports, 0, R.id.migrateSim, 0, 0, "");

		// No other SIM yet: nothing to migrate
		reports.onOptionsItemSelected(migrate);
		idle();
		assertTrue(message(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.dbSimMigrateCantDo)));

		SQLiteDatabase db = DbOpenHelper.getInstance(app).getWritableDatabase();
		ContentValues values = new ContentValues();
		Cursor columns = db.rawQuery("PRAGMA table_info(usage)", null);
		while (columns.moveToNext())
			values.put(columns.getString(1), 0);
		columns.close();
		// The key columns are then overwritten: the old IMSI, the current time as the day, and 700
		// received bytes as a marker to find the row later.
		values.put("imsi", OLD_SIM);
		values.put("day", System.currentTimeMillis());
		values.put("rxDay", 700);
		db.insertOrThrow("usage", null, values);
		reports.onOptionsItemSelected(migrate);
		// Now that another SIM has usage, the item starts the migration screen; its intent is
		// reused to build that activity.
		Intent started = shadowOf(reports).getNextStartedActivity();
		assertEquals(SimMigrationActivity.class.getName(), started.getComponent().getClassName());

		Robolectric.buildActivity(SimMigrationActivity.class, started).setup();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // intro
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog(); // the only candidate, to confirm
		assertTrue(message(confirm).contains(Long.toString(OLD_SIM)));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = app.getString(R.string.dbSimMigratedOk, OLD_SIM, EngineTestSupport.SIM), shown = null;
		// Polls up to 200 times, 20 ms apart, about four seconds. A dialog without a message view
		// reads as null, so the loop keeps waiting.
		for (int i = 0; i < 200 && !done.equals(shown); i++) { // the migration runs in the background
			Thread.sleep(20);
			idle();
			shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message) == null ? null
					: message(ShadowDialog.getLatestDialog());
		}
		assertEquals(done, shown);
		// Matching either the marker or the old IMSI must find exactly one row carrying the
		// current IMSI, which shows the row was moved and not copied.
		Cursor c = db.rawQuery("SELECT imsi FROM usage WHERE rxDay = 700 OR imsi = ?",
				new String[] { Long.toString(OLD_SIM) });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(EngineTestSupport.SIM, c.getLong(0));
		c.close();
	}

	private static String message(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

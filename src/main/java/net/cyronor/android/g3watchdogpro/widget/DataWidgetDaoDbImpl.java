/*
 * Persists DataWidget objects in the SQLite table widget, one row per widget id, through a single
 * lazily created instance tied to the application context. The constructor opens a writable
 * database and compiles one INSERT OR REPLACE statement that storeWidget reuses on every call.
 * Columns map by position: storeWidget binds twenty values and readWidget reads the same twenty by
 * index, so both must change together with the table layout. Each write runs in its own
 * transaction, which commits only if the statement finished without throwing.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.backup.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NetworkState;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

public class DataWidgetDaoDbImpl implements DataWidgetDao {

	private static final String TAG = "3gwp.DataWgtDaoDbImpl";

	private static DataWidgetDaoDbImpl instance = null;
	/**
	 * Synchronized so concurrent first calls create one instance; the context from the first call
	 * is the one kept, and later contexts are ignored.
	 */
	public synchronized static DataWidgetDaoDbImpl getInstance(Context aContext) {
		if (instance == null) {
			instance = new DataWidgetDaoDbImpl(aContext);
		}
		return instance;
	}

	private Context context;
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;

	private DataWidgetDaoDbImpl(Context context) {
		// With the application context stored, the long-lived singleton keeps no reference to the
		// caller's own context.
		this.context = context.getApplicationContext();
		database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
		// Twenty placeholders, one per column in table order; INSERT OR REPLACE makes a row that
		// conflicts on a unique key overwrite the old row instead of failing.
		insertStatement = database.compileStatement("INSERT OR REPLACE INTO " +
				"widget VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	}

	@Override
	public final int clear() {
		database.beginTransaction();
		int rows = -1;
		try {
			// Passing "1" as the where clause deletes every row and still reports how many were
			// removed.
			rows = database.delete("widget", "1", null);
			database.setTransactionSuccessful();
		} finally {
			// Ending without setTransactionSuccessful rolls the delete back when it throws; the
			// exception then propagates, so -1 is never returned.
			database.endTransaction();
		}
		Log.i(TAG, String.format("clear: All widgets (%d) deleted from database", rows));
		return rows;
	}

	@Override
	public final DataWidget loadWidget(int aId) {

		DataWidget dataWidget = null;

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("loadWidget(id=%d)", aId));
		}

		Cursor cursor = database.query("widget", null, "id=?",
				new String[] {Integer.toString(aId)}, null, null, null);
		try {
			int count = cursor.getCount();
			// No row for this id gives null; the finally block still closes the cursor on this
			// early return.
			if (count == 0) {
				return dataWidget;
			}
			assert count == 1;

			cursor.moveToFirst();

			// readWidget builds a new DataWidget, which also registers it in DataWidget's static
			// instance map under this id.
			dataWidget = readWidget(cursor);
			if (dataWidget == null) {
				return null;
			}

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("loadWidget: loaded %s", dataWidget));
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return dataWidget;
	}

	/**
	 * Builds a widget from the current cursor row; returns null if its id can't be read. Columns that can't be read
	 * keep their default values.
	 */
	private DataWidget readWidget(Cursor aCursor) {
		int id = -1;
		try {
			// Column 0 holds the id; without it no widget can be built.
			id = aCursor.getInt(0);
		} catch (Exception e) {
			Log.w(TAG, "createWidgetFromCursor: can't read widget id => return null");
			return null;
		}
		DataWidget w = new DataWidget(context, id);
		// Columns are read in order, so an exception keeps the values already assigned and leaves
		// the failing column and all later ones at the context-constructor defaults; a style
		// ordinal of 9 fails at column 3, keeping the stored period and display mode but default
		// flags and texts.
		try {
			w.periodType = Period.values()[aCursor.getInt(1)];
			w.usageDisplayMode = NetworkState.values()[aCursor.getInt(2)];
			w.style = DataWidget.ColorScheme.values()[aCursor.getInt(3)];
			w.showPercent = aCursor.getInt(4) != 0;
			w.showData = aCursor.getInt(5) != 0;
			w.useColoredText = aCursor.getInt(6) != 0;
			w.showConnectionStatus = aCursor.getInt(7) != 0;
			w.setTitle(aCursor.getString(8));
			w.setCaption(aCursor.getString(9));
			w.setConnectionStatus(AlertLevel.values()[aCursor.getInt(10)]);
			w.setTimePercent(aCursor.getInt(11));
			w.setUseBoldText(aCursor.getInt(12) != 0);
			w.setUseItalicText(aCursor.getInt(13) != 0);
			w.showTitle = aCursor.getInt(14) != 0;
			w.vCentered = aCursor.getInt(15) != 0;
			w.showBar = aCursor.getInt(16) != 0;
			w.showTimeBar = aCursor.getInt(17) != 0;
			// Column 18 holds hundredths: 4567 becomes 45.67.
			w.setPercent(aCursor.getInt(18) / 100.0);
			w.fontScaling = DataWidget.WidgetSize.values()[aCursor.getInt(19)];
		} catch (Exception e) {
			Log.w(TAG, String.format("createWidgetFromCursor: error while initializing widget "
					+ "id=%d from DB: %s => use defaults", id, e));
		}
		return w;
	}

	/**
	 * NO SIDE-EFFECT ON WIDGET.ID, which is only changed in the database.
	 * 
	 * If no existing widget, insert a new record, otherwise update the existing one.
	 */
	@Override
	public final void storeWidget(DataWidget aDataWidget) {
		assert aDataWidget != null;
		database.beginTransaction();
		try {
			// Bind indices start at 1, one past the matching column indices in readWidget.
			insertStatement.bindLong(1, aDataWidget.getId());
			insertStatement.bindLong(2, aDataWidget.periodType.ordinal());
			insertStatement.bindLong(3, aDataWidget.usageDisplayMode.ordinal());
			insertStatement.bindLong(4, aDataWidget.style.ordinal());
			insertStatement.bindLong(5, aDataWidget.showPercent ? 1 : 0);
			insertStatement.bindLong(6, aDataWidget.showData ? 1 : 0);
			insertStatement.bindLong(7, aDataWidget.useColoredText ? 1 : 0);
			insertStatement.bindLong(8, aDataWidget.showConnectionStatus ? 1 : 0);
			insertStatement.bindString(9, aDataWidget.getTitle());
			insertStatement.bindString(10, aDataWidget.getCaption());
			insertStatement.bindLong(11, aDataWidget.getConnectionStatus().ordinal());
			insertStatement.bindLong(12, aDataWidget.getTimePercent());
			insertStatement.bindLong(13, aDataWidget.isUseBoldText() ? 1 : 0);
			insertStatement.bindLong(14, aDataWidget.isUseItalicText() ? 1 : 0);
			insertStatement.bindLong(15, aDataWidget.showTitle ? 1 : 0);
			insertStatement.bindLong(16, aDataWidget.vCentered ? 1 : 0);
			insertStatement.bindLong(17, aDataWidget.showBar ? 1 : 0);
			insertStatement.bindLong(18, aDataWidget.showTimeBar ? 1 : 0);
			// Truncates to hundredths, so 45.678 is stored as 4567.
			insertStatement.bindLong(19, (int) (aDataWidget.getPercent() * 100));
			insertStatement.bindLong(20, aDataWidget.fontScaling.ordinal());

			insertStatement.execute();
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("storeWidget: stored %s", aDataWidget));
			}
			// Marked successful only after execute returns; if any bind or the insert throws,
			// endTransaction rolls back.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public final boolean deleteWidget(int aWidgetId) {
		database.beginTransaction();
		int num = -1;
		try {
			num = database.delete("widget", "id=?", new String[] { String.valueOf(aWidgetId) });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Only a deletion of more than zero rows counts, so an unknown id gives false.
		boolean res = (num > 0) ? true : false;
		Log.i(TAG, String.format("deleteWidget: widget (id=%d) %s", aWidgetId,
				res ? "deleted from database" : "not found"));
		return res;
	}

}

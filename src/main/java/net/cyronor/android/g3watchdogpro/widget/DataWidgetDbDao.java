package net.cyronor.android.g3watchdogpro.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.cyronor.android.g3watchdogpro.db.DbOpenHelper;
import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NetworkState;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;

/**
 * Singleton DAO for storing/retrieving widget config and runtime data to DB
 * (table 'widget').
 * 
 */
public class DataWidgetDbDao implements DataWidgetDao {
	private static final String LOG_TAG = "3gwp.DataWgtDaoDbImpl";

	/** Our DAO instance. */
	private static DataWidgetDbDao instance = null;

	/** Application context. */
	private Context context;

	/** Our connection to the DB. */
	private SQLiteDatabase database;

	/** SQL statement used to insert widget config and runtime data to DB. */
	private SQLiteStatement insertStatement;

	/**
	 * Obtain a WidgetDao instance. Will return a new one at first invocation,
	 * and cached/reused instance next time (in a singleton way).
	 * 
	 * @param context
	 *            Application context.
	 * @return Impl instance.
	 */
	public static synchronized DataWidgetDbDao getInstance(Context context) {
		// The lazy singleton is synchronized so only one DAO and one DB connection are created.
		// Only the first caller's context is used.
		if (instance == null) {
			instance = new DataWidgetDbDao(context);
		}
		return instance;
	}

	/**
	 * Singleton
	 */
	private DataWidgetDbDao(Context context) {
		// The passed context might be a short-lived one, so use the app global ctx.
		this.context = context.getApplicationContext();
		// Open the database.
		this.database = DbOpenHelper.getInstance(this.context).getWritableDatabase();
		// Compile the insert statement
		this.insertStatement = database.compileStatement("INSERT OR REPLACE INTO widget VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	}

	
	public final int clear() {
		// Open a transaction to prevent data errors
		database.beginTransaction();
		int deleted;
		try {
			// A where clause of "1" deletes every row and still returns the number of rows
			// deleted.
			deleted = database.delete("widget", "1", null);
			database.setTransactionSuccessful(); // Set this only at the end so
												 // that we roll back on failure.
		} finally {
			database.endTransaction();
		}
		
		Log.i(LOG_TAG, String.format("clear: All widgets (%d) deleted from database", deleted));
		return deleted;
	}
	
	/**
	 * Returns null when no row matches or its ID can't be read. A loaded widget is also registered
	 * in DataWidget's instance map by its constructor.
	 */
	public final DataWidget loadWidget(int appWidgetId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, String.format("loadWidget(id=%d)", appWidgetId));
		}

		Cursor cursor = null;
		DataWidget widget = null;
		try {
			cursor = database.query("widget", null, "id=?",
					new String[] { Integer.toString(appWidgetId) }, null, null,
					null);
			final int count = cursor.getCount();

			// Return if no matching widget
			if (count == 0) {
				return null;
			}

			// Create the DataWidget instance from the data retrieved.
			assert count == 1;
			cursor.moveToFirst();
			widget = createWidgetFromCursor(cursor);
			if (widget == null) {
				return null;
			}

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, String.format(
						"loadWidget: loaded %s", widget));
			}
		} finally {
			// The cursor is closed on every path, including both early returns.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return widget;
	}

	/**
	 * Retrieve the contents of the database cursor established based on the
	 * results of a prior store() operation, create and populate an DataWidget
	 * object appropriately.
	 * 
	 * @param cursor
	 *            location.
	 * @return initialized widget, or <code>null</code> if something went wrong,
	 *         e.g. invalid widget id, meaning we can't recover the widget.
	 */
	private DataWidget createWidgetFromCursor(Cursor cursor) {
		int id;
		// Read and check widget id first !
		try {
			// The ID is column 0, and the columns follow the order of the 20-placeholder insert
			// statement.
			id = cursor.getInt(0);
		} catch (Exception ex) {
			Log
					.w(LOG_TAG,
							"createWidgetFromCursor: can't read widget id => return null");
			return null;
		}

		// We have at least valid widget id so create instance
		final DataWidget widget = new DataWidget(context, id);

		// Update customizable fields
		try {
			// An out-of-range ordinal throws here. Fields already read keep their DB values, and
			// the rest keep constructor defaults.
			widget.setPeriodType(Period.values()[cursor.getInt(1)]);
			widget.setUsageDisplayMode(NetworkState.values()[cursor.getInt(2)]);
			widget.setStyle(WidgetStyle.values()[cursor.getInt(3)]);
			widget.setShowPercent(cursor.getInt(4) != 0);
			widget.setShowData(cursor.getInt(5) != 0);
			widget.setUseColoredText(cursor.getInt(6) != 0);
			widget.setShowConnectionStatus(cursor.getInt(7) != 0);

			widget.setTitle(cursor.getString(8));
			widget.setSubtitle(cursor.getString(9));
			widget.setServiceState(AlertLevel.values()[cursor.getInt(10)]);
			widget.setUsageCount(cursor.getInt(11));
			widget.setNeedsRefresh(cursor.getInt(12) != 0);
			widget.setDirty(cursor.getInt(13) != 0);
			// Display options
			widget.setShowTitle(cursor.getInt(14) != 0);
			widget.setVCentered(cursor.getInt(15) != 0);
			widget.setShowBar(cursor.getInt(16) != 0);
			widget.setShowTimeBar(cursor.getInt(17) != 0);
			// Percentage is stored as hundredths
			widget.setUsagePercent(cursor.getInt(18) / 100.00d);
			widget.setFontScaling(FontScale.values()[cursor.getInt(19)]);

		} catch (Exception e) {
			Log
					.w(
							LOG_TAG,
							String
									.format(
											"createWidgetFromCursor: error while initializing widget id=%d from DB: %s => use defaults",
											id, e));
		}

		return widget;
	}

	/**
	 * Store the specified widget to DB.
	 * 
	 * @param widget
	 *            Widget to store.
	 */
	public final void storeWidget(DataWidget widget) {
		assert widget != null;

		// Open a transaction to prevent data errors
		database.beginTransaction();
		try {
			// Bind indexes are 1-based and follow table column order: index n matches cursor
			// column n-1 in createWidgetFromCursor.
			insertStatement.bindLong(1, widget.getId());
			insertStatement.bindLong(2, widget.getPeriodType().ordinal());
			insertStatement.bindLong(3, widget.getUsageDisplayMode().ordinal());
			insertStatement.bindLong(4, widget.getStyle().ordinal());
			insertStatement.bindLong(5, widget.isShowPercent() ? 1 : 0);
			insertStatement.bindLong(6, widget.isShowData() ? 1 : 0);
			insertStatement.bindLong(7, widget.isUseColoredText() ? 1 : 0);
			insertStatement.bindLong(8, widget.isShowConnectionStatus() ? 1 : 0);

			// Title and subtitle must be non-null, because bindString rejects null. The
			// transaction then ends without being marked successful.
			insertStatement.bindString(9, widget.getTitle());
			insertStatement.bindString(10, widget.getSubtitle());
			insertStatement.bindLong(11, widget.getServiceState().ordinal());
			insertStatement.bindLong(12, widget.getUsageCount());
			insertStatement.bindLong(13, widget.isNeedsRefresh() ? 1 : 0);
			insertStatement.bindLong(14, widget.isDirty() ? 1 : 0);
			// Display options
			insertStatement.bindLong(15, widget.isShowTitle() ? 1 : 0);
			insertStatement.bindLong(16, widget.isVCentered() ? 1 : 0);
			insertStatement.bindLong(17, widget.isShowBar() ? 1 : 0);
			insertStatement.bindLong(18, widget.isShowTimeBar() ? 1 : 0);
			// The percentage is stored in hundredths and truncated, so 12.345 is stored as 1234
			// and loads back as 12.34.
			insertStatement.bindLong(19, (int) (widget.getUsagePercent() * 100));
			insertStatement.bindLong(20, widget.getFontScaling().ordinal());

			// Execute and finish
			insertStatement.execute();
			if (Log.isLoggable(LOG_TAG,
					Log.DEBUG)) {
				Log.d(LOG_TAG, String.format(
						"storeWidget: stored %s", widget));
			}

			database.setTransactionSuccessful(); // Set this only at the end so
													// that we roll back on
													// failure.

		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Delete the passed widget from DB.
	 * 
	 * @param appWidgetId
	 *            Identifier of the Android app widget.
	 * @return <code>true</code> if data was actually deleted.
	 */
	public final boolean deleteWidget(int appWidgetId) {
		// Open a transaction to prevent data errors
		database.beginTransaction();

		int deleted;
		// The ID is passed as a bound argument, and an unknown ID simply deletes 0 rows.
		try {
			// Delete widget
			deleted = database.delete("widget", "id=?",
					new String[] { String.valueOf(appWidgetId) });
			database.setTransactionSuccessful(); // Set this only at the end so
												 // that we roll back on failure.
		} finally {
			database.endTransaction();
		}

		final boolean ret = deleted > 0;
		Log.i(LOG_TAG, String.format(
				"deleteWidget: widget (id=%d) %s", appWidgetId, ret ? "deleted from database"
						: "not found"));

		return ret;
	}
}

package net.cyronor.android.g3watchdogpro.widget;

public interface DataWidgetDao {

	/**
	 * Delete all data from widget table.
	 *
	 * @return the number of deleted widgets
	 */
	int clear();

	/**
	 * Simply return null if no widget for this id.
	 *
	 * @param aId
	 * @return
	 */
	DataWidget loadWidget(int aId);

	/**
	 * Stores the widget under its id; an existing record with that id is overwritten.
	 */
	void storeWidget(DataWidget aDataWidget);

	/**
	 * @param aWidgetId
	 * @return whether a widget was actually deleted
	 */
	boolean deleteWidget(int aWidgetId);

}

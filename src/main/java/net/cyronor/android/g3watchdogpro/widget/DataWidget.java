/*
 * Holds one home screen widget's display options and its current display values, keyed by a
 * nonzero integer widget id. Every constructor ends in the private one. It copies the options,
 * zeroes the display values and registers the object in a static id map, replacing any earlier
 * object with that id. DataWidgetDaoDbImpl reads and writes the package-private option fields
 * directly and the protected display values through the getters and setters, storing each enum by
 * its ordinal. removeInstance drops an id from the map.
 */
package net.cyronor.android.g3watchdogpro.widget;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.service.AlertLevel;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager.NetworkState;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.Util2;

/**
 * Settings and display state of a data usage home screen widget.
 */
public class DataWidget {

    /**
     * Text and background color schemes of the widget.
     */
    public static enum ColorScheme {
        /**
         * The database stores this enum by ordinal, so inserting or reordering constants changes
         * how stored widgets load; a stored ordinal past the last constant makes loading fall back
         * to defaults from that column onward.
         */
        WHITE_ON_BLACK_TRANSP,
        BLACK_ON_WHITE_TRANSP,
        WHITE_ON_BLACK_SOLID,
        WHITE_ON_TRANSP,
        BLACK_ON_TRANSP,
    }

    /**
     * Text size of the widget.
     */
    public static enum WidgetSize {
        /**
         * Also stored by ordinal, in the last widget column, so the order of these constants must
         * stay fixed.
         */
        NORMAL,
        SMALL,
        XSMALL,
        LARGE,
        XLARGE,
    }

    // Every widget created so far, by id
    private static Map<Integer, DataWidget> instances = new Hashtable<Integer, DataWidget>();
    /**
     * Defaults used by the context constructor; readWidget starts from them before applying the
     * stored columns.
     */
    public static final Period DEFAULT_PERIOD_TYPE = Period.PLAN;
    public static final NetworkState DEFAULT_USAGE_DISPLAY_MODE = NetworkState.MOBILE_USED;
    public static final ColorScheme DEFAULT_STYLE = ColorScheme.WHITE_ON_BLACK_TRANSP;

    private static final String TAG = "3gwp.DataWidget";

    protected int id = 0;

    Period periodType;

    NetworkState usageDisplayMode;

    ColorScheme style;

    /**
     * These display flags are package-private so the DAO in this package can copy them to and from
     * database columns directly.
     */
    boolean showTitle;
    boolean showPercent;
    boolean showData;
    boolean showBar;

    boolean showTimeBar;

    boolean useColoredText;

    boolean showConnectionStatus;

    boolean vCentered;

    WidgetSize fontScaling;

    protected String title;

    protected String caption;

    protected AlertLevel connectionStatus;

    protected int timePercent;

    /**
     * Persisted as (int)(percent * 100) and read back divided by 100, so 12.345 comes back as
     * 12.34; extra digits are truncated, not rounded.
     */
    protected double percent;

    protected boolean useBoldText;

    protected boolean useItalicText;

    private DataWidget(int aId, Period aPeriodType, NetworkState aUsageDisplayMode, ColorScheme aStyle,
            boolean aShowTitle, boolean aShowPercent, boolean aShowData, boolean aShowBar, boolean aShowTimeBar,
            boolean aUseColoredText, boolean aShowConnectionStatus, boolean aVCentered, WidgetSize aFontScaling,
            String aTitle, String aCaption, AlertLevel aConnectionStatus) {
        // The isLoggable check skips building the long format string unless debug logging is on.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String
                .format(
                    "Constructor called(id=%d, periodType=%s, usageDisplayMode=%s, style=%s, showTitle=%s, showPercent=%s, showData=%s, showBar=%s, showTimeBar=%s, useColoredText=%s, showConnectionStatus=%s, vCentered=%s, fontScaling=%s)",
                    aId, aPeriodType, aUsageDisplayMode, aStyle, aShowTitle, aShowPercent, aShowData,
                    aShowBar, aShowTimeBar, aUseColoredText, aShowConnectionStatus, aVCentered,
                    aFontScaling));
        }
        // Zero is the unset value of id, so callers must pass a real widget id.
        assert aId != 0;
        id = aId;
        periodType = aPeriodType;
        usageDisplayMode = aUsageDisplayMode;
        style = aStyle;
        showTitle = aShowTitle;
        showPercent = aShowPercent;
        showData = aShowData;
        showBar = aShowBar;
        showTimeBar = aShowTimeBar;
        useColoredText = aUseColoredText;
        showConnectionStatus = aShowConnectionStatus;
        vCentered = aVCentered;
        fontScaling = aFontScaling;
        title = aTitle;
        caption = aCaption;
        connectionStatus = aConnectionStatus;
        // Display values always start at zero or false; callers set them after construction.
        timePercent = 0;
        percent = 0;
        useBoldText = false;
        useItalicText = false;
        // Because every construction registers here, including each readWidget load, a new object
        // replaces any earlier one stored under the same id in the shared Hashtable.
        instances.put(aId, this);
    }

    /**
     * Starts title and caption as the non-null placeholder "..." and the connection status as
     * UNDETERMINED until real values are set.
     */
    public DataWidget(int aId, Period aPeriodType, NetworkState aUsageDisplayMode, ColorScheme aStyle,
            boolean aShowTitle, boolean aShowPercent, boolean aShowData, boolean aShowBar, boolean aShowTimeBar,
            boolean aUseColoredText, boolean aShowConnectionStatus, boolean aVCentered, WidgetSize aFontScaling) {
        this(aId, aPeriodType, aUsageDisplayMode, aStyle, aShowTitle, aShowPercent, aShowData, aShowBar,
            aShowTimeBar, aUseColoredText, aShowConnectionStatus, aVCentered, aFontScaling, "...", "...",
            AlertLevel.UNDETERMINED);
    }

    /**
     * Create a DataWidget instance with default values.
     * 
     * @param aContext
     * @param aId
     */
    public DataWidget(Context aContext, int aId) {
        // Defaults: plan period, mobile usage, white-on-black transparent style; title, percent,
        // data and bar shown; time bar, colored text and connection status off; vertically
        // centered; text size from getDefaultSize.
        this(aId, DEFAULT_PERIOD_TYPE, DEFAULT_USAGE_DISPLAY_MODE, DEFAULT_STYLE, true, true,
                true, true, false, false, false, true, getDefaultSize(aContext));
    }

    /**
     * Used in the DAO debug log lines, so the output stays limited to the identifying options.
     */
    public String toString() {
        // Print all but title & caption & connectionStatus
        return String
            .format(
                "[DataWidget id=%d periodType=%s usageDisplayMode=%s style=%s]",
                id, periodType, usageDisplayMode, style);
    }

    /**
     * Returns true only when an object was registered under this id; this removes only the
     * in-memory entry, while the database row is deleted separately through
     * DataWidgetDao.deleteWidget.
     */
    public static boolean removeInstance(final int appWidgetId) {
        return instances.remove(appWidgetId) != null;
    }

    public final int getId() {
        return id;
    }

    /**
     * Returns the default widget size for the given context.
     * 
     * @param aContext
     */
    public static WidgetSize getDefaultSize(Context aContext) {
        // Picks SMALL when Util2.isNotKnownLauncher reports true for this context, otherwise
        // NORMAL.
        return Util2.isNotKnownLauncher(aContext) ? WidgetSize.SMALL : WidgetSize.NORMAL;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String aTitle) {
        title = aTitle;
    }

    public final String getCaption() {
        return caption;
    }

    public final void setCaption(String aCaption) {
        caption = aCaption;
    }

    public final AlertLevel getConnectionStatus() {
        return connectionStatus;
    }

    public final void setConnectionStatus(AlertLevel aConnectionStatus) {
        connectionStatus = aConnectionStatus;
    }

    public final int getTimePercent() {
        return timePercent;
    }

    public final void setTimePercent(int aTimePercent) {
        timePercent = aTimePercent;
    }

    public final double getPercent() {
        return percent;
    }

    public final void setPercent(double aPercent) {
        percent = aPercent;
    }

    public final boolean isUseBoldText() {
        return useBoldText;
    }

    public final void setUseBoldText(boolean aUseBoldText) {
        useBoldText = aUseBoldText;
    }

    public final boolean isUseItalicText() {
        return useItalicText;
    }

    public final void setUseItalicText(boolean aUseItalicText) {
        useItalicText = aUseItalicText;
    }

}

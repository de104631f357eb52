package net.cyronor.android.g3watchdogpro.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.AppGlobals;
import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.compat.PlatformCompat;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.settings.ResetPeriod;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public class AppUtils {
    // UTC time zone.
    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public final static TimeZone utcTimeZone = utcZone;

    // Epoch (time 0) in UTC.
    public static final Calendar epochCalendar = getCalendar(0L, utcZone);

    // Fixed reference date: June 1st, 2009, 00:00 in the default time zone.
    public static final Calendar referenceCalendar = Calendar.getInstance();
    static { referenceCalendar.set(2009, 5, 1, 0, 0); }

    /**
     * Groups 1 to 3 are major, minor and patch. Group 4 is a "-..." suffix and group 5 a "_..."
     * suffix. Matches "1.7.2" and "1.1.0-alpha".
     */
    private final static Pattern versionPattern
            = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?(_.+)?");

    private static String[] supportedLocaleCodes = null;
    private static String[] localeLabels = null;
    private static Map<String, String> labelToLocaleCode = null;
    
    /**
     * Index order for getWeekdayNames, getWeekdayIndex and getWeekday. Changing it shifts every
     * index used by callers.
     */
    private static int[] weekdayOrder = new int[] { Calendar.SATURDAY, Calendar.SUNDAY,
        Calendar.MONDAY }; // Always list in this order

    /**
     * Cached array containing the day names for the current locale.
     */
    private static String[] weekdayNames = null;

    /**
     * Cached first day of the week, as a Calendar day constant; -1 until set.
     */
    private static int firstDayOfWeekCache = -1;

    /**
     * Replaced by setLocale and used by the formatters below.
     */
    static Locale currentLocale = Locale.getDefault();

    /**
     * One instance per thread, because DateFormat and NumberFormat instances must not be shared
     * between threads.
     */
    private static final ThreadLocal<DateFormat> shortDateFormat;
    private static final ThreadLocal<DateFormat> mediumDateFormat;
    private static final ThreadLocal<DateFormat> longDateFormat;
    private static final ThreadLocal<DateFormat> fullDateFormat;
    private static final ThreadLocal<DateFormat> mediumDateLongTimeFormat;
    private static final ThreadLocal<DateFormat> longDateTimeFormat;
    private static final ThreadLocal<DateFormat> longDateShortTimeFormat;
    private static final ThreadLocal<DateFormat> mediumDateTimeFormat;
    private static final ThreadLocal<DateFormat> shortDateTimeFormat;
    private static final ThreadLocal<DateFormat> isoDateTimeFormat;
    private static final ThreadLocal<DateFormat> isoTimestampFormat;

    private static final ThreadLocal<NumberFormat> sizeKbFormat;
    private static final ThreadLocal<NumberFormat> sizeMbFormat;
    private static final ThreadLocal<NumberFormat> sizeMbFormatAlt;
    private static final ThreadLocal<NumberFormat> sizeGbFormat;
    private static final ThreadLocal<NumberFormat> sizeGbFormatAlt;

    private static final ThreadLocal<NumberFormat> numberFormat;

    static {
        shortDateFormat = new ShortDateFormatHolder();
        mediumDateFormat = new MediumDateFormatHolder();
        longDateFormat = new LongDateFormatHolder();
        fullDateFormat = new FullDateFormatHolder();
        mediumDateLongTimeFormat = new MediumDateTimeFormatHolder();
        longDateTimeFormat = new LongDateTimeFormatHolder();
        longDateShortTimeFormat = new LongTimeFormatHolder();
        mediumDateTimeFormat = new MediumDateTimeShortFormatHolder();
        shortDateTimeFormat = new ShortDateTimeFormatHolder();
        isoDateTimeFormat = new IsoDateTimeFormatHolder();
        isoTimestampFormat = new IsoDateFormatHolder();

        sizeKbFormat = new KbFormatHolder();
        sizeMbFormat = new MbFormatTwoDecimalsHolder();
        sizeMbFormatAlt = new MbFormatOneDecimalHolder();
        sizeGbFormat = new GbFormatTwoDecimalsHolder();
        sizeGbFormatAlt = new GbFormatOneDecimalHolder();

        numberFormat = new NumberFormatHolder();
    }

    private static HourglassDialog progressDialog = null;
    private static HourglassDialogFragment hourglassDialog = null;
    private static Dialog genericDialog = null;
    private static ToastDialogFragment toastDialog = null;
    private static Handler uiHandler = null;

    private static String[] durationUnitsLong = null;
    private static String[] durationUnitsShort = null;

   /**
    * Home launcher packages for which the default launcher is not considered supported.
    * The array is sorted below, for binary search.
    */
    private static String[] ignoredLauncherPackages = new String[] {
    	"com.sec.android.app.twlauncher",
		"com.sec.android.app.launcher",
		"com.gtp.nextlauncher",
    };
    static { Arrays.sort(ignoredLauncherPackages); }

	private static Boolean launcherCheckResult = null;

    static {
        // Built at class load so that localeLabels is ready before getLocaleIndex or getLocaleCode
        // read it. Resetting to null forces the getters to rebuild.
        supportedLocaleCodes = null;
        getSupportedLocaleCodes();
        localeLabels = null; labelToLocaleCode = null; getLocaleLabels();
    }

    public static synchronized void setFirstDayOfWeek(int firstDayOfWeek) {
        firstDayOfWeekCache = firstDayOfWeek;
    }

    public static Locale getLocale() {
        return currentLocale;
    }

   public static boolean isQvgaScreen(Context ctx) {
       Display disp = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       // Only the exact sizes count: 240x320 in portrait or 320x240 in landscape.
       return (isPortrait(ctx) && disp.getWidth() == 240 && disp.getHeight() == 320)
               || isQvgaLandscape(ctx);
    }

	public static boolean isQvgaLandscape(Context ctx) {
		Display disp = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return isLandscape(ctx) && disp.getWidth() == 320 && disp.getHeight() == 240;
	}

	private static int getOrientation(Context ctx) {
		return ctx.getResources().getConfiguration().orientation;
	}

	public static boolean isLandscape(Context ctx) {
		return getOrientation(ctx) == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait(Context ctx) {
		return getOrientation(ctx) == Configuration.ORIENTATION_PORTRAIT;
	}

    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Example: density 1.5 turns 10 dp into 15 px.
     */
    public static float dipToPixels(Context ctx, float dpi) {
        return dpi * getDensity(ctx);
    }

    public static float pixelsToDip(Context ctx, float px) {
        return px / getDensity(ctx);
    }

	/**
	 * Returns true on SDK 14 or later, unless the default home launcher has a task
	 * affinity listed in ignoredLauncherPackages. The result is cached.
	 */
	public static boolean isDefaultLauncherSupported(Context ctx) {
		// Computed once per process and then cached. A later change of the default launcher is not
		// seen. Below SDK 14 the result is always false.
		if (launcherCheckResult == null) {
			boolean supported = false;
			if (Build.VERSION.SDK_INT >= 14) {
				PackageManager pm = ctx.getPackageManager();
	
				Intent query = new Intent(Intent.ACTION_MAIN);
				query.addCategory(Intent.CATEGORY_HOME);
				query.addCategory(Intent.CATEGORY_DEFAULT);
	
				ResolveInfo ri = pm.resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
				// binarySearch needs ignoredLauncherPackages sorted, which the static block next
				// to its declaration does.
				if (ri != null
						&& ri.activityInfo != null
						&& ri.activityInfo.taskAffinity != null
						&& Arrays.binarySearch(ignoredLauncherPackages, ri.activityInfo.taskAffinity) >= 0) {
					supported = false;
				}
				else {
					supported = true;
				}
			}
			launcherCheckResult = supported;
		}
		return launcherCheckResult;
	}

    public static float getCenteredTextBaseline(Paint pTextPaint, RectF rect) {
        // Text height is descent - ascent, since ascent is negative. Centering that height in rect
        // and subtracting descent gives the baseline. Example: top 0, height 100, ascent -30,
        // descent 10 gives (40 + 100) / 2 - 10 = 60, so the glyphs span 30..70 around the center
        // 50.
        return (pTextPaint.descent() - pTextPaint.ascent() + rect.height())/2 + rect.top - pTextPaint.descent();
    }

    // -------------------------------------------------------------------------
    // Dialogs, toasts and hourglass
    // -------------------------------------------------------------------------

    @SuppressLint("CommitTransaction")
    public static synchronized void showHoloToast(SherlockFragmentActivity activity, String textContent, long delayMs) {
        // Created on the first call and bound to that thread's Looper. new Handler() throws on a
        // thread without a Looper, and then the toast is skipped silently.
        if (uiHandler == null) {
            try {
                uiHandler = new Handler();
            } catch (Exception e) {
                return;
            }
        }
        // Only one holo toast is tracked. The previous one is dismissed, and a fragment left under
        // the same tag is removed in this same transaction.
        dismissHoloToast();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("holoToastDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        toastDialog = ToastDialogFragment.newInstance(textContent);
        toastDialog.show(ft, "holoToastDialog");
        // The delay counts from now. Only this toast is closed then, not a newer one.
        uiHandler.postDelayed(new ClearCachesRunnable(toastDialog), delayMs);
    }

    public static void showHoloToast(SherlockFragmentActivity activity, int textId, long delayMs) {
        showHoloToast(activity, activity.getString(textId), delayMs);
    }

    public static synchronized void dismissHoloToast() {
        if (toastDialog != null) {
            try {
                toastDialog.dismiss();
            }
            catch (Exception ignored) {}
            // Cleared even when dismiss throws, so the next toast starts from a clean state.
            toastDialog = null;
        }
    }

    static synchronized void dismissHoloToast(Object toast) {
        if (toastDialog == toast) {
            dismissHoloToast();
        }
    }

    // a) Alert dialog (OK)
    public static void alertDialog(final Context ctx, final String msg,
            final Object... params) {
        alertDialog(ctx, null, msg, params);
    }

    public static void alertDialog(final Context ctx, final DialogInterface.OnClickListener okListener,
            final String msg, final Object... params) {
        if (ctx == null)
            return;

        showAlertDialog(ctx, R.drawable.app_icon, okListener, msg, params);
    }

    public static void alertDialog(final Context ctx, final int msgId, final Object... params) {
        // getString has already formatted the message. showAlertDialog formats it again with no
        // arguments, so any '%' in the resolved text is doubled first.
        alertDialog(ctx, null, ctx.getString(msgId, params).replace("%", "%%"), new Object[0]);
    }

    public static void alertDialog(final Context ctx, final DialogInterface.OnClickListener okListener,
            final int msgId, final Object... params) {
        alertDialog(ctx, okListener, ctx.getString(msgId, params).replace("%", "%%"), new Object[0]);
    }

    private static void showAlertDialog(final Context ctx, final int iconId,
            final DialogInterface.OnClickListener okListener,
            final String msg, final Object... params) {
        try {
            new AlertDialog.Builder(ctx)
                    .setIcon(iconId)
                    .setTitle(R.string.appName)
                    .setNeutralButton(android.R.string.ok, okListener)
                    .setMessage(String.format(msg, params))
                    .show();
        }
        catch (Exception e) {
            // Any failure, including a format error, is only logged and no dialog is shown.
            if (Log.isLoggable("3gwp.Util", Log.WARN)) {
               Log.w("3gwp.Util", String.format(
                       "_alertDialog(): failed to build AlertDialog: %s", e));
            }
        }
    }

    // b) Information dialog (OK)
    public static void infoDialog(Context ctx, String msg, Object... params) {
       infoDialog(ctx, null, msg, params);
    }

    private static void infoDialog(Context ctx, DialogInterface.OnClickListener okListener, String msg,
            Object... params) {
       if (ctx == null)
           return;

       showAlertDialog(ctx, R.drawable.info, okListener, msg, params);
    }

    public static void infoDialog(Context ctx, int msgId, Object... params) {
        infoDialog(ctx, null, ctx.getString(msgId, params).replace("%", "%%"), new Object[0]);
    }

    public static void showClickHeaderTip(Context ctx, final DialogInterface.OnClickListener okListener,
            Object... params) {
        infoDialog(ctx, okListener, ctx.getString(R.string.ubaClickHdrTip, params).replace("%", "%%"),
                new Object[0]);
    }

    // c) Warning dialog (OK)
    public static void warningDialog(Context ctx, final DialogInterface.OnClickListener okListener,
            final String msg, final Object... params) {
        if (ctx == null)
            return;

        showAlertDialog(ctx, R.drawable.warning, okListener, msg, params);
    }

    public static void warningDialog(Context ctx, int msgId, Object... params) {
       warningDialog(ctx, null, ctx.getString(msgId, params).replace("%", "%%"), new Object[0]);
    }

    /**
     * Emits a 3GWP problem notification on the status bar. Selecting it opens
     * a dialog activity showing the given HTML text.
     */
    public static void displayProblem(Context ctx, CharSequence msg) {
        CharSequence error = ctx.getText(R.string.g3wProblem);
        CharSequence longMsg = ctx.getText(R.string.clickForDetails);
        PendingIntent contentIntent = null;

        CharSequence text = Html.fromHtml(msg.toString());
        if (text != null) {
            // The pre-Holo dialog activity is used below SDK 11.
            Class<?> dialogActivityClass = PlatformCompat.getSdkVersion() < 11
                    ? UtilDialogActivityPreHolo.class
                    : UtilDialogActivityHolo.class;
            Intent intent = new Intent(ctx, dialogActivityClass);
            intent.putExtra("text", text);
            // Request code 0 with FLAG_CANCEL_CURRENT means a newer problem replaces the pending
            // intent. A tap then shows the latest text only.
            contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Id 1000 is also used by the short showNotification overload, so each replaces the
        // notification shown by the other.
        AppUtils.showNotification(ctx, 1000,
                R.drawable.app_icon_red, null,
                error, longMsg, contentIntent);
    }
    
    public static void showNotification(Context ctx, int id, int iconId, CharSequence tickerMsg,
            CharSequence title, CharSequence msg, PendingIntent contentIntent) {
        // A non-positive icon id falls back to the app icon.
        if (iconId <= 0) {
            iconId = R.drawable.app_icon;
        }
        NotificationManager mgr = (NotificationManager)ctx.getSystemService
                                        (Context.NOTIFICATION_SERVICE);
        Bitmap bm = null;

        try {
            Resources r = ctx.getResources();
            // A decode failure leaves bm null, and then no icon is set on the builder.
            bm = BitmapFactory.decodeResource(r, iconId);
        } catch (Exception e) {
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
                .setOngoing(false)
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerMsg)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(msg.toString()))
                .setAutoCancel(true);

        if (bm != null) {
            nb.setSmallIcon(iconId);
            // The large icon is set only from SDK 14 on.
            if (AppConstants.sdkVersion > 13) {
                nb.setLargeIcon(bm);
            }
        }
        if (contentIntent == null) {
            // With no intent given, an empty broadcast is used, so a tap only clears the
            // notification through auto-cancel.
            contentIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(), 0);
        }
        nb.setContentIntent(contentIntent);
        Notification n = nb.getNotification();
        mgr.notify(id, n);
    }

    /**
     * Shows a notification whose content intent is an empty broadcast.
     */
    public static void showNotification(Context ctx, int id, int iconId, CharSequence tickerMsg,
            CharSequence title, CharSequence msg) {
        AppUtils.showNotification(ctx, id, iconId, tickerMsg, title, msg,
                PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
    }

    public static void showNotification(Context ctx, CharSequence tickerMsg,
            CharSequence title, CharSequence msg) {
        AppUtils.showNotification(ctx, 1000,
                R.drawable.app_icon, tickerMsg, title, msg);
    }

    public static void showHourglass(Context ctx) {
        // Only one hourglass is shown at a time. A call while one is shown does nothing, even from
        // another Context.
        if (progressDialog == null) {
            progressDialog = HourglassDialog.show(ctx);
        }
    }

    public static void dismissHourglass() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ignored) {}
            // Cleared even when dismiss throws, so a later showHourglass creates a new one.
            progressDialog = null;
        }
    }

    public static void showHoloHourglass(SherlockFragmentActivity activity) {
        // Same single-instance rule as showHourglass. Any fragment left under the tag is removed
        // first.
        if (hourglassDialog == null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("holoHourglassDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            hourglassDialog = HourglassDialogFragment.newInstance();
            hourglassDialog.show(ft, "holoHourglassDialog");
        }
    }

    public static void dismissHoloHourglass() {
        if (hourglassDialog != null) {
            try {
                hourglassDialog.dismiss();
            }
            catch (Exception ignored) {}
            hourglassDialog = null;
        }
    }

    //
    // String utilities
    //

    public static String truncate(final String text) {
        // Texts of more than 200 chars keep the first 200 and get "...", so the result is at most
        // 203 chars.
        return (text.length() > 200) ? text.substring(0, 200) + "..." : text;
    }

    /**
     * Create a string from a single string that is repeated a number of times.
     * @param item Item to repeat
     * @param copies Number of copies requested
     * @param separator An optional separator inserted between each repetition (may be null)
     */
    public static String repeat(String item, int copies, String separator) {
        // Zero or negative copies give "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < copies; i++) {
            if (separator != null && i > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Remove any number of double quote from the beginning and end of the string
     */
    public static String stripQuotes(String t) {
        // Quotes inside are kept: ""a"b" gives a"b, and a string made only of quotes gives "".
        int i = 0;
        int j = t.length();
        for (; i < j; i++) {
            char c = t.charAt(i);
            if (c != '"') {
                break;
            }
        }
        if (i == j) {
            t = "";
        }
        else {
            for (j--; j > i;) {
                char c = t.charAt(j);
                if (c != '"') {
                    break;
                }
                j--;
            }
            t = t.substring(i, j + 1);
        }
        return t;
    }

    //
    // Localized text
    //

    public static Spanned formatHtml(Context ctx, final int msgId, final Object... params) {
        // Uses %-style placeholders, while formatHtmlMessage uses MessageFormat's {0}
        // placeholders, where a single quote escapes text.
        return Html.fromHtml(String.format(ctx.getString(msgId), params));
    }

    public static Spanned formatHtmlMessage(Context ctx, final int msgId, final Object... params) {
        return Html.fromHtml(MessageFormat.format(ctx.getString(msgId), params));
    }

    //
    // Byte-range format
    //

    public static String humanizeSize(long value) {
        // The sign is removed first and re-added at the end, so -2048 formats like 2048 with a
        // leading "-".
        boolean isNeg = value < 0;
        if (isNeg)
            value = -value;
        String text;

        // Binary units: the limits are 1024, 1024² and 1024³.
        if (value < 1024L) // byte (<1KB)
            text = String.format("%d B", value);
        else if (value < 1048576L) // KB
            text = sizeKbFormat.get().format(value / 1024.0);
        else if (value < 1073741824L) // MB
            text = sizeMbFormat.get().format(value / 1048576.0);
        else // GB
            text = sizeGbFormat.get().format(value / 1073741824.0);

        if (isNeg)
            text = "-" + text;

        return text;
    }

   /**
     * Same as humanizeSize(long), but with the alternative MB and GB formats.
     */
    public static String humanizeSizeShort(long value) {
        boolean isNeg = value < 0;
        if (isNeg)
            value = -value;
        String text;

        if (value < 1024L) // byte (<1KB)
            text = String.format("%d B", value);
        else if (value < 1048576L) // KB
            text = sizeKbFormat.get().format(value / 1024.0);
        else if (value < 1073741824L) // MB
            text = sizeMbFormatAlt.get().format(value / 1048576.0);
        else // GB
            text = sizeGbFormatAlt.get().format(value / 1073741824.0);

        if (isNeg)
            text = "-" + text;

        return text;
    }

    /**
     * Similar to humanizeSize(long), but reduces the number of decimals so that
     * the text fits in maxLength characters, at the risk of losing precision.
     */
    public static String humanizeSize(final long bytesSize, final int maxLength) {
        assert maxLength >= 6; //"999 KB"
        String text = AppUtils.humanizeSize(bytesSize);

        // Relies on the first space separating number and unit, as in "512 B". A text without a
        // space fails on sa[1].
        String[] sa = text.split(" ", 2);

        String number = sa[0];
        String unit = sa[1];

        // Room left for the number. Example: maxLength 6 with unit "KB" leaves 3. "123.45" then
        // becomes "123.5", which is still too long, and finally "123".
        final int maxNumberLength = maxLength - 1 - unit.length();

        if (number.length() > maxNumberLength) {
            // One decimal digit
            final double tempVal = Double.parseDouble(number.replace(',', '.'));
            number = String.format("%.1f", tempVal);

            if (number.length() > maxNumberLength) {
                // No decimal digit
                number = String.format("%.0f", tempVal);
            }
        }
        StringBuffer sb = new StringBuffer(number);
        sb.append(' ').append(unit);
        return sb.toString();
    }

    //
    // Duration format
    //

    public static String humanizeDurationMs(final Context ctx, long millis) {
        // Cached on the first call and cleared by setLocale, so the units reload in the new
        // language.
        if (durationUnitsLong == null) {
            durationUnitsLong = ctx.getResources().getStringArray(R.array.durationUnits1); }

        // Example: 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second. The units array needs at
        // least five entries: day singular, day plural, hour, minute, second. Zero units are
        // skipped. A trailing space remains when the seconds are 0 but another unit is shown.
        long ss = millis / 1000L; // Truncate
        int s = (int)(ss % 60);
        long mm = ss / 60;
        int m = (int)(mm % 60);
        long hh = mm / 60;
        int h = (int)(hh % 24);
        int d = (int)(hh / 24);

        StringBuffer result = new StringBuffer();
        // Process days
        if (d > 0)
            result.append(d).append(" ").append(durationUnitsLong[(d == 1) ? 0 : 1]).append(" ");

        // Process hours
        if (h > 0)
            result.append(h).append(" ").append(durationUnitsLong[2]).append(" ");

        // Process minutes
        if (m > 0)
            result.append(m).append(" ").append(durationUnitsLong[3]).append(" ");

        // Processed further even if all zero, in order to render "0 second" in this case
        if (s > 0 || result.length() == 0)
            result.append(s).append(" ").append(durationUnitsLong[4]);

        return result.toString();
    }

    public static String humanizeDurationMsShort(Context context, long millis) {
        if (durationUnitsShort == null) {
            durationUnitsShort = context.getResources().getStringArray(R.array.durationUnits2);
        }
        if (durationUnitsShort == null) {
            Log.w("3gwp.Util",
                    "humanizeDurationMsShort: Unable to load durationUnits2 resource (null) =>"
                    + " English version taken");
            durationUnitsShort = new String[] {
                    "day", "days", "hour", "hours", "mn", "mn", "sec", "secs"
            };
        }

        // Only the largest whole unit is shown, with one decimal. Example: 129600000 ms (36 hours)
        // gives "1.5" with the plural day unit. Values below 1.05 take the singular, since "%.1f"
        // then mostly yields "1.0", trimmed to "1". Seconds 0 and 1 both take the singular. The
        // array needs 8 entries.
        long ss = millis / 1000L;
        float ssf;
        if ((ssf = ss / (float)(24 * 60 * 60)) >= 1) {
            // >= day
            String s = String.format("%s %s", trimZeroDecimal(String.format("%.1f", ssf)),
                    durationUnitsShort[(ssf < 1.05) ? 0 : 1]);
            return s;
        }
        ss %= 24 * 60 * 60;
        if ((ssf = ss / (float)(60 * 60)) >= 1) {
            // >= hour
            String s = String.format("%s %s", trimZeroDecimal(String.format("%.1f", ssf)),
                    durationUnitsShort[(ssf < 1.05) ? 2 : 3]);
            return s;
        }
        ss %= 60 * 60;
        if ((ssf = ss / 60F) >= 1) {
            // >= minute
            String s = String.format("%s %s", trimZeroDecimal(String.format("%.1f", ssf)),
                    durationUnitsShort[(ssf < 1.05) ? 4 : 5]);
            return s;
        }
        ss %= 60;
        String s = String.format("%d %s", ss,
                durationUnitsShort[(ss < 1.05) ? 6 : 7]);
        return s;
    }

    /**
     * Trim trailing ",0" or ".0" if present.
     */
    private static String trimZeroDecimal(String s) {
        // The comma covers locales where String.format writes a comma decimal separator.
        if (s.endsWith(".0") || s.endsWith(",0"))
            s = s.substring(0, s.length() - 2);
        return s;
    }
    //
    // Version stuff
    //
    
    public static AppInfo getVersionSource() {
        return AppGlobals.APP_INFO;
    }
    
    public static String getAppVersion(Context ctx) {
        return AppGlobals.APP_INFO.getVersionName(ctx);
    }

    /**
     * @return A normalized version for the current running application, with
     * digits only, such as "1.7.2".
     */
    public static String getNormalizedAppVersion(Context ctx) {
       String applicationVersion = AppGlobals.APP_INFO.getVersionName(ctx);

       Matcher m = versionPattern.matcher(applicationVersion);
       if (! m.matches()) {
          throw new AppException("3gwp.Util", "Can't parse version (%s)", applicationVersion);
       }
       String newVersion = String.format("%s.%s.%s", m.group(1), m.group(2), m.group(3));
        // Any suffix is dropped: "1.7.2-beta" gives "1.7.2".
        return newVersion;
    }

    /**
     * @return The lexical order of the two versions given as input
     */
    public static int compareVersions(final String version1, final String version2) {
        return normalizeVersion(version1).compareTo(normalizeVersion(version2));
    }

    /**
     * Convert standard version string to a normalized one suitable for
     * simple string comparison.
     * @return Normalized version string, such as "001.005.003-Z" (no suffix),
     * "001.001.000-B" (alpha), or "001.002.003-D" (rc).
     */
    private static String normalizeVersion(String version) {
       Matcher m = versionPattern.matcher(version);
       if (! m.matches()) { throw new AppException("3gwp.Util", "Can't parse version (%s)", version); }

       long major, minor, patch;
       String suffix;

       try {
          major = Long.valueOf(m.group(1));
          minor = Long.valueOf(m.group(2));
          patch = Long.valueOf(m.group(3));
          suffix = m.group(4);
          // Keywords become letters that sort dev < alpha < beta < rc. Example: "1.1.0-alpha"
          // gives "001.001.000-B".
          if (suffix != null) {
             // Altering keywords for lexical ordering among suffixes
             suffix = suffix.replace("dev", "A").replace("alpha", "B").replace("beta", "C").replace("rc", "D");
          }
          else { suffix = "-Z"; // No suffix
          }
       } catch (NumberFormatException e) {
          throw new AppException(e, "3gwp.Util", "Can't parse version (%s)", version);
       }
       // Zero-padding to three digits makes string order match numeric order for parts up to 999.
       // Example: "1.10.0" becomes "001.010.000-Z", which sorts after "001.009.000-Z". A part of
       // 1000 or more gets four digits and no longer sorts numerically.
       String xVersion = String.format("%03d.%03d.%03d%s", major, minor, patch, suffix);
       return xVersion;
    }

    //
    // Date format
    //

    public static Calendar getCalendarForUsage(final NetworkType usage) {
        return Calendar.getInstance(getTimeZoneForUsage(usage));
    }

    public static TimeZone getTimeZoneForUsage(final NetworkType usage) {
        SettingsManager settingsManager = SettingsManager.requireInstance();
        // SettingsManager must already be created. Asserts are normally off, so a null instance
        // shows up as an exception on the next line.
        assert settingsManager != null;
        return settingsManager.getTimeZoneForUsageNow(usage);
    }
    
    public static String getGmtOffsetLabel(final TimeZone tz) {
        // Integer division truncates toward zero and drops minutes: +5:30 gives "GMT+5" and -3:30
        // gives "GMT-3". The offset is taken for the current instant, including DST.
        int offHours = (int)(tz.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000L));
        return String.format("GMT%+d", offHours);
    }

    /**
     * Move the date to the first day of the month. Hours, minutes,
     * seconds and milliseconds are reset.
     * The Calendar is assumed to be set on the desired timezone.
     */
    public static Calendar getStartOfMonth(final Calendar cal) {
        Calendar monthStartCal = getStartOfDay(cal);
        // getStartOfDay already returned a clone, so the input calendar stays untouched.
        monthStartCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        return monthStartCal;
    }

    public static Calendar getStartOfMonth(TimeZone tz) {
        return getStartOfMonth(Calendar.getInstance(tz));
    }

    /**
     * Return the first day of the week for the received calendar instance,
     * according to the cached first day of the week.
     */
    public static Calendar getStartOfWeek(final Calendar cal) {
        final int firstDayOfWeek = getFirstDayOfWeek();

        // Signed days back to the first day of the week, kept within -6..0. Example: with Monday
        // (2) as first day, a Sunday (1) gives 1, which is adjusted to -6.
        int diff = firstDayOfWeek - cal.get(Calendar.DAY_OF_WEEK);
        if (diff > 0) diff -= 7;

        Calendar weekStartCal = getStartOfDay(cal);
        weekStartCal.add(Calendar.DATE, diff);
        return weekStartCal;
    }
    
    public static Calendar getStartOfWeek(TimeZone tz) {
        return getStartOfWeek(Calendar.getInstance(tz));
    }

    /**
     * First day of the week for the default locale, forced to Monday for
     * Denmark and Sweden.
     */
    public static int getDefaultFirstDayOfWeek() {
       Locale locale = Locale.getDefault();
       Calendar calendar = Calendar.getInstance(locale);
       int firstDayOfWeek = calendar.getFirstDayOfWeek();
       String countryCode = locale.getCountry();
       // Monday is forced for Denmark and Sweden, whatever the locale data says.
       if (countryCode.equals("DK") || countryCode.equals("SE")) {
          firstDayOfWeek = Calendar.MONDAY;
       }
       return firstDayOfWeek;
    }
    
    private static int getFirstDayOfWeek() {
       // Normally set through setFirstDayOfWeek. Otherwise the locale default is computed, cached
       // by the assignment inside the log arguments, and logged as an error.
       if (firstDayOfWeekCache == -1) {
           Log.e("3gwp.Util",
                   String.format("getFirstDayOfWeek: firstDayOfWeekCache unitialized"
                           + " => take default(%d) for current locale",
                   firstDayOfWeekCache = getDefaultFirstDayOfWeek()));
       }
       return firstDayOfWeekCache;
    }

    public static synchronized Object getFirstDayOfWeekName() {
        if (weekdayNames == null) {
            weekdayNames = new DateFormatSymbols(currentLocale).getWeekdays();
        }
        // getWeekdays is indexed by the Calendar day constants 1..7 (index 0 unused), so the
        // cached first day maps straight in.
        return weekdayNames[getFirstDayOfWeek()];
    }

   /**
    * Test if a date is on the week-end, either Saturday or Sunday.
    */
   public static boolean isWeekend(Calendar calendar) {
       int day = calendar.get(Calendar.DAY_OF_WEEK);
       return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
   }
    
    public static Calendar getStartOfDay(Calendar cal) {
        Calendar day = (Calendar)cal.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    public static Calendar getStartOfDay(TimeZone tz) {
        return getStartOfDay(Calendar.getInstance(tz));
    }

    public static boolean isSameDay(long tm1, long tm2) {
        // Compares local days, cut at midnight in the default time zone.
        return Util2.isSameDay(tm1, tm2);
    }
    
    /**
     * Return the start date of the plan period containing the target date.
     * Starting from the reference date, goes back by whole periods until
     * not after the target date, then restores the reference hour and minute.
     *
     * @param targetDate The target date; must not be in the future
     * @param resetPeriod The period unit (day, week or month)
     * @param periodCount The number of units in one period
     * @param referenceDate The start date of one occurrence of the plan
     * @return The start date of the plan matching the target date.
     */
    public static Calendar getStartOfPlanForDate(Calendar targetDate, ResetPeriod resetPeriod,
            int periodCount, Calendar referenceDate) {
        // A target later than now, in its own time zone, throws.
        if (targetDate.after(Calendar.getInstance(targetDate.getTimeZone()))) {
            throw new AppException("3gwp.Util",
                    "getStartOfPlanForDate: target date out of range: %s",
                    formatMediumDate(targetDate));
        }

        int computeField = 0;
        int offset = 0;

        final int resetHour = referenceDate.get(Calendar.HOUR_OF_DAY);
        final int resetMinute = referenceDate.get(Calendar.MINUTE);

        // The loop compares the reference day at midnight. The reference hour and minute are
        // applied only at the end, so a result on the target's day can be later than the target's
        // time.
        Calendar resetDate = getStartOfDay(referenceDate);

        switch (resetPeriod) {
        case DAY:
            // A one-day period returns the target instance itself, unchanged and keeping its own
            // time of day.
            if (periodCount == 1)
                return targetDate;
            computeField = Calendar.DATE;
            offset = periodCount;
            break;
        case WEEK:
            computeField = Calendar.DATE;
            offset = 7 * periodCount;
            break;
        case MONTH:
            computeField = Calendar.MONTH;
            offset = periodCount;
            break;
        }
        // A reference day on or before the target is first moved forward past it. The next loop
        // then steps backwards. Example: monthly, count 1, reference Mar 15, target Feb 3 goes
        // Mar 15, Feb 15, Jan 15.
        while (!resetDate.after(targetDate)) {
            resetDate.add(computeField, offset);
        }
        while (resetDate.after(targetDate)) {
            // Calendar.add clamps the day of month, and the clamp carries into later steps. Mar 31
            // minus one month gives Feb 28 (or 29), and one more step gives Jan 28, not Jan 31.
            resetDate.add(computeField, -offset);
        }

        // Restore the reference hour and minute.
        resetDate.set(Calendar.HOUR_OF_DAY, resetHour);
        resetDate.set(Calendar.MINUTE, resetMinute);

        return resetDate;
    }

    public static Calendar getCalendar(long tm, TimeZone tz) {
        Calendar when = Calendar.getInstance(tz);
        when.setTimeInMillis(tm);
        return when;
    }

    /**
     * Guess if the locale time preference is 24h or 12h, by looking at
     * whether the short time format ends with "AM" or "PM".
     */
    public static boolean is24HourFormat() {
       Date d = new Date();
       TimeZone tz = TimeZone.getDefault();
       DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, currentLocale);
       df.setTimeZone(tz);
       String dateAlt = df.format(d);

       // Only a literal "AM" or "PM" at the end counts as 12-hour. Any other marker counts as
       // 24-hour.
       return !(dateAlt.endsWith("AM") || dateAlt.endsWith("PM"));
    }                                                                                                

    public static synchronized String formatShortDate(Calendar calendar) {
        // The per-thread format gets the calendar's zone before each use, so output follows the
        // calendar rather than the default zone.
        DateFormat sdf = shortDateFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatShortDateTime(Calendar calendar) {
        DateFormat sdf = shortDateTimeFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatMediumDate(Calendar calendar) {
        DateFormat sdf = mediumDateFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }
    
    public static synchronized String formatMediumDateTime(Calendar calendar) {
        DateFormat sdf = mediumDateTimeFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatMediumDateTime(long when, TimeZone tz) {
        return formatMediumDateTime(getCalendar(when, tz));
    }

    public static synchronized String formatMediumDateLongTime(Calendar calendar) {
        DateFormat sdf = mediumDateLongTimeFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatFullDate(Calendar calendar) {
        DateFormat sdf = fullDateFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatLongDateTime(Calendar calendar) {
        DateFormat sdf = longDateTimeFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static synchronized String formatLongDateShortTime(Calendar calendar) {
        DateFormat sdf = longDateShortTimeFormat.get();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * Localized short time (without seconds).
     */
    public static String formatShortTime(Calendar pCal) {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, currentLocale);
        df.setTimeZone(pCal.getTimeZone());
        return df.format(pCal.getTime());
    }

    public static String formatHour(int pH, TimeZone pTZ) {
       Calendar cal = Calendar.getInstance(pTZ);
       // Keeps today's date in pTZ. Only the hour and minute are set before formatting.
       cal.set(Calendar.HOUR_OF_DAY, pH);
       cal.set(Calendar.MINUTE, 0);
       return AppUtils.formatShortTime(cal);
    }

    /**
     * Format as defined by android.text.format.DateFormat.
     */
    public static String formatDate(Calendar calendar, boolean withSeconds) {
        return (String) android.text.format.DateFormat
                .format(withSeconds ? "d MMM yyyy kk:mm:ss" : "d MMM yyyy", calendar);
    }

    public static String formatDate(Calendar pCal) {
        return AppUtils.formatDate(pCal, false);
    }

    public static String formatIsoDateTime(long tm, TimeZone tz) {
        SimpleDateFormat sdf = (SimpleDateFormat)isoDateTimeFormat.get();
        sdf.setTimeZone(tz);
        return sdf.format(tm);
    }

    public static String formatIsoTimestamp(long tm, TimeZone tz) {
        SimpleDateFormat sdf = (SimpleDateFormat)isoTimestampFormat.get();
        sdf.setTimeZone(tz);
        return sdf.format(tm);
    }

    /**
     * Parses an ISO8601 date-time, or a date alone (then taken at midnight).
     */
    private static Date parseIsoDate(String s, final TimeZone tz) {
        SimpleDateFormat sdf = (SimpleDateFormat)isoDateTimeFormat.get();
        sdf.setTimeZone(tz);

        Date date;
        try {
            date = sdf.parse(s);
        } catch (ParseException e) {
            // Retry with the time part appended
            try {
                // A date alone fails the full pattern. Appending a midnight time lets the same
                // format accept it, in tz.
                date = sdf.parse(s + "T00:00:00.000");
            } catch (ParseException e2) {
                throw new AppException(AppException.NO_TAG, "Invalid ISO8601 date ('%s')", s);
            }
        }
        return date;
    }

    public static long parseIsoDateMs(String s, final TimeZone tz) {
        return parseIsoDate(s, tz).getTime();
    }
    
    //
    // ISO8601-like duration format: [-]P[nD]T[nH][nM]nS
    //

    public static String formatDuration(long ds){
        // Milliseconds are dropped and seconds are always written. Examples: 93784000 gives
        // "P1DT2H3M4S", 0 gives "PT0S", -61000 gives "-PT1M1S". parseDuration reads this form
        // back.
        final StringBuffer sb = new StringBuffer();

        if(ds < 0){
            sb.append('-');
            ds = -ds;
        }

        long ss = ds / 1000L; // Truncate
        int s = (int)(ss % 60);
        long mm = ss / 60;
        int m = (int)(mm % 60);
        long hh = mm / 60;
        int h = (int)(hh % 24);
        int d = (int)(hh / 24);

        sb.append('P');
        if(d > 0) sb.append(d).append('D');
        sb.append('T');
        if(h > 0) sb.append(h).append('H');
        if(m > 0) sb.append(m).append('M');
        sb.append(s).append('S');

        return sb.toString();
    }

    /**
     * Accepts an optional sign, then 'P', then numbers each ending in D, H, M or S, in any order
     * and repeatable. A 'T' may appear between them and is ignored. Example: "P1DT2H3M4S" gives
     * 93784000 ms, and "P" alone gives 0.
     */
    public static long parseDuration(String s) {
        long ds = 0;

        int state = 0; // 0: start, 1: after sign, 2: expecting number or 'T', 3: in number

        long value = 0;
        boolean neg = false;

        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (state) {
            case 0:
                if (c == '-' || c == '+') {
                    neg = (c == '-');
                    state = 1;
                    break;
                }
                // No sign: the 'P' is expected here =>fall through
            case 1:
                if (c != 'P')
                    throw new AppException(AppException.NO_TAG,
                            "Duration string (%s) must start with 'P'", s);
                state = 2;
                break;
            case 2:
                if (!Character.isDigit(c)) {
                    if (c != 'T')
                        throw new AppException(AppException.NO_TAG,
                                "Numeric char expected in duration string '%s' at position %d",
                                s, i);
                    break;
                }
                // First digit of a number
                value = Character.digit(c, 10);
                state = 3;
                break;
            case 3:
                if (Character.isDigit(c))
                    value = 10 * value + Character.digit(c, 10);
                else { // Unit letter
                    switch (c) {
                    case 'D': ds += 24 * 60 * 60 * 1000L * value; break;
                    case 'H': ds += 60 * 60 * 1000L * value; break;
                    case 'M': ds += 60 * 1000L * value; break;
                    case 'S': ds += 1000L * value; break;
                    default:
                        throw new AppException(AppException.NO_TAG,
                                "D,H,M,or S expected in duration string '%s' at position %d",
                                s, i);
                    }
                    state = 2;
                }
                break;
            }
        }

        // Parsing may only end after 'P', 'T' or a unit letter
        if (state != 2) {
            throw new AppException(AppException.NO_TAG, "Unexpected EOL in duration string '%s'", s);
        }

        return neg ? -ds : ds;
    }

    //
    // Misc
    //

    /**
     * Used to display parsing results.
     */
    public static String toListString(Object[] a) {
        // Arrays.toString without its brackets: {a, b} gives "a, b", and an empty array gives "".
        return (a == null) ? "null"
                : Arrays.toString(a).substring(1,
                        Arrays.toString(a).length() - 1);
    }

    public static String toListString(final List l) {
        return toListString(l.toArray());
    }

    public static String toListString(int[] a) {
        StringBuffer sb = new StringBuffer();
        for (int it : a) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(Integer.toString(it));
        }
        return sb.toString();
    }

    /**
     * @param col Any kind of collection of strings, list or set
     * @return Concatenated String items, separated with sep.
     */
    public static String join(Collection col, String sep) {
        StringBuilder sb = new StringBuilder();
        // Elements are cast to String, so a non-String element throws ClassCastException. Empty
        // items at the start add no separator, because sb is still empty: ["", "a"] gives "a".
        for (String itStr: (Collection<String>) col) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(itStr);
        }
        return sb.toString();
    }

    /**
     * Execute AppUtils.join(col, ",");
     */
    public static String join(Collection col) {
        return join(col, ",");
    }
    
    //
    // String codes for all supported locales
    //

    /**
     * Build the codes of the locales available on the device (plus "si-LK") that are
     * also supported by the application, without duplicates.
     * Codes are built as in AppUtils.toLocaleCode(Locale), such as "he" or "en-US".
     */
    private static synchronized String[] getSupportedLocaleCodes() {
       if (supportedLocaleCodes == null) {
            List<String> supportedLocales = new ArrayList<String>();
            // Sorts AppGlobals.SUPPORTED_LOCALE_TAGS in place, which the binarySearch below requires.
            Arrays.sort(AppGlobals.SUPPORTED_LOCALE_TAGS);
            Map<String, Object> langs = new HashMap<String, Object>();

            Locale[] locales = Locale.getAvailableLocales();
            List<Locale> availableLocales = new ArrayList<Locale>();
            // Add one optional locale: "si-LK"
            availableLocales.add(new Locale("si", "LK"));
            for (Locale ot : locales) availableLocales.add(ot);
            for (Locale locale : availableLocales) {
               String localeCode = toLocaleCode(locale);
               // langs only prevents duplicates, since several device locales can give the same
               // code.
               if (! langs.containsKey(localeCode)) {
                  if (Arrays.binarySearch(AppGlobals.SUPPORTED_LOCALE_TAGS, localeCode) >= 0) {
                     supportedLocales.add(localeCode);
                  }
                  langs.put(localeCode, null);
               }
            }

            supportedLocaleCodes = supportedLocales.toArray(new String[supportedLocales.size()]);
         }

         return supportedLocaleCodes;
    }

   /**
    * @return The localized labels of the supported locales, sorted.
    */
    public static synchronized String[] getLocaleLabels() {
       if (localeLabels == null) {
          List<String> locales = new ArrayList<String>();
          // Maps each label back to its code. Two codes with the same label keep only the last
          // one.
          labelToLocaleCode = new Hashtable<String, String>();
          for (String it : getSupportedLocaleCodes()) {
             String label = getLocaleLabel(it);
             locales.add(label);
             // Store conversion map for later reference
             labelToLocaleCode.put(label, it);
          }
          // Natural String order. getLocaleIndex's binarySearch relies on this same order.
          Collections.sort(locales);
          localeLabels = locales.toArray(new String[locales.size()]);
       }
       return localeLabels;
    }

    /**
     * Return the index of the locale, from its code, in the sorted array returned by getLocaleLabels().
     * @return Index of the locale, -1 if not found among the supported languages.
     */
    public static int getLocaleIndex(String locale) {
       final String label = getLocaleLabel(locale);
       int index = Arrays.binarySearch(localeLabels, label);
       // Any insertion point is reported as -1.
       if (index < 0)
          index = -1;
       return index;
    }

   /**
    * @param index The 0-based index in the AppUtils.localeLabels cache
    * @return The raw locale code (like "he")
    */
    public static String getLocaleCode(int index) {
       String selectedLabel = AppUtils.localeLabels[index];
       return labelToLocaleCode.get(selectedLabel);
    }

    /**
     * @return The label of the locale in its own language, with its country if
     * the code has one.
     */
    private static String getLocaleLabel(String locale) {
       Locale l = toLocale(locale);
       // The display language must be non-empty, or the capitalization below fails.
       String label = l.getDisplayLanguage(l);

       // Capitalize the first letter
       label = label.substring(0, 1).toUpperCase(l) + label.substring(1);
       if (locale.length() > 2) {
          String country = l.getDisplayCountry(l);
          if (country.length() > 0) {
             return String.format("%s (%s)", label, country);
          }
       }
       // Java's Locale turns "he" into the legacy "iw", so Hebrew can arrive under either code.
       if (locale.equals("he") || locale.equals("iw")) {
          // Show the code for Hebrew
          label = String.format("%s (%s)", label, locale);
       }
       return label;
    }

   /**
    * @return A compact string representation of the locale: "lg" (ex: "en")
    * or "lg-CO" (ex: "en-US") if the country is set.
    */
    private static String toLocaleCode(Locale locale) {
       StringBuffer sb = new StringBuffer(locale.getLanguage());
       String country = locale.getCountry();
       if (country.length() > 0) {
          // Country values "HANS" and "HANT" become "CN" and "TW", the codes used in
          // supportedLocales.
          if (country.equals("HANS")) { // China (simplified)
             country = "CN";
          }
          else if (country.equals("HANT")) { // Taiwan (traditional)
             country = "TW";
          }
          sb.append('-').append(country);
       }
       return sb.toString();
    }

   /**
    * @return The locale code of the current resources configuration, such as
    * "en-US" or "he". Falls back to the default locale, then to US.
    */
    public static String getCurrentLocaleCode(Context ctx) {
        Locale currentLocale = ctx.getResources().getConfiguration().locale;
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
            if (currentLocale == null) {
                currentLocale = Locale.US;
            }
            Log.w("3gwp.Util", String.format("Current locale is null => assume %s", currentLocale));
        }
        return toLocaleCode(currentLocale);
    }

   /**
    * Build the Locale instance from a locale code such as "en" or "en-US".
    */
    private static Locale toLocale(String localeTag) {
       int length = localeTag.length();
       Locale locale;
       // Expects "ll" or "ll-CC". With assertions off, a longer tag still splits after the first
       // two chars, e.g. "en-US" gives ("en", "US").
       if (length > 2) { // 2-char language + '-' + country code
          assert localeTag.charAt(2) == '-' && length == 5;
          locale = new Locale(localeTag.substring(0, 2), localeTag.substring(3));
       }
       else { // No country (the whole text is just the language)
          assert length == 2;
          locale = new Locale(localeTag);
       }

       return locale;
    }

   /**
    * Set the locale for the whole application: the Java default locale, the
    * resources configuration, and the cached localized formats.
    */
    public static void setLocale(Context ctx, String localeTag) {
       Locale newLocale = toLocale(localeTag);
       Locale.setDefault(newLocale);

       Resources res = ctx.getResources();

       // Change locale settings in the app.
       DisplayMetrics dm = res.getDisplayMetrics();
       android.content.res.Configuration conf = res.getConfiguration();
       conf.locale = newLocale;
       res.updateConfiguration(conf, dm);

       currentLocale = newLocale;

       // ThreadLocal.set replaces only the calling thread's formats. Formats already created on
       // other threads keep the previous locale. The size, number-holder and ISO formats besides
       // numberFormat are not replaced here.
       shortDateFormat.set(DateFormat.getDateInstance(DateFormat.SHORT, currentLocale));
       mediumDateFormat.set(DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale));
       longDateFormat.set(DateFormat.getDateInstance(DateFormat.LONG, currentLocale));
       fullDateFormat.set(DateFormat.getDateInstance(DateFormat.FULL, currentLocale));
       mediumDateLongTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
               DateFormat.LONG, currentLocale));
       longDateTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.LONG,
               DateFormat.LONG, currentLocale));
       longDateShortTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.LONG,
               DateFormat.SHORT, currentLocale));
       mediumDateTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
               DateFormat.MEDIUM, currentLocale));
       shortDateTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.SHORT,
               DateFormat.SHORT, currentLocale));

       numberFormat.set(NumberFormat.getNumberInstance(currentLocale));

       // Invalidate all our cached localized stuff
       weekdayNames = null;
       // firstDayOfWeekCache and the locale label caches are kept as they are.
       durationUnitsShort = durationUnitsLong = null;
    }

    /**
     * Return the localized names of the days listed in weekdayOrder.
     */
    public static String[] getWeekdayNames() {
        Locale locale = getLocale();
        String[] allDays = new DateFormatSymbols(locale).getWeekdays();
        String[] days = new String[weekdayOrder.length];
        for (int i = 0; i < weekdayOrder.length; i++) {
            // getWeekdays is indexed by Calendar day constant, index 0 unused.
            days[i] = allDays[weekdayOrder[i]];
        }
        return days;
    }

    /**
     * @return The 0-based index in weekdayOrder of a Calendar day of the week,
     * -1 if not found.
     */
    public static int getWeekdayIndex(int day) {
        for (int i = 0; i < weekdayOrder.length; i++) {
            if (day == weekdayOrder[i])
                return i;
        }
        return -1;
    }

    public static int getWeekday(final int weekdayIndex) {
        // Valid indexes are 0..2. Any other index throws.
        return weekdayOrder[weekdayIndex];
    }
}

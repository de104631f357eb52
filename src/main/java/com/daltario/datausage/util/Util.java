package com.daltario.datausage.util;

import app.pkgcheck.PackageVerifier;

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
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

public class Util {

private static final String TAG = "3gw.Util";
private static final String G3W_SD_PRIVATE_DIR = "private";

private static final String CANNOT_PARSE_VERSION = "Can't parse version (%s)";

public static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");
public static final TimeZone TZ_GMT = TZ_UTC;
/**
 * Static initializers run in textual order, so TZ_UTC must stay declared above this line or it
 * would still be null here.
 */
public static final Calendar EPOCH = getCalendarFromTimeInMillis(0, TZ_UTC);
/**
 * Computed in int. 86,400,000 fits, but a larger factor would overflow before widening to long.
 */
public static final long MS_PER_DAY = 24 * 60 * 60 * 1000;
public static final long MS_PER_HOUR = 60 * 60 * 1000;
public static final long MS_PER_MIN = 60 * 1000;
public static final long SECONDS_PER_DAY = MS_PER_DAY / 1000;
public static final long SECONDS_PER_HOUR = MS_PER_HOUR / 1000;
public static final long SECONDS_PER_MIN = MS_PER_MIN / 1000;
public static final String DEFAULT_ISO8601_TIME = "T00:00:00.000";  // for if when we have date w/o time
public static final Calendar FIRST_PLAUSIBLE_USAGE_DATE = Calendar.getInstance();

/**
 * Three dot-separated numbers, then an optional "-..." part and an optional "_..." part. Group 4
 * is greedy, so in "1.2.3-beta_7" it captures "-beta_7" and group 5 is empty; group 5 only matches
 * when no '-' part precedes it.
 */
private static final Pattern RE_VERSION_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?(_.+)?");


static {
	// Calendar months are zero-based, so 05 means June. Seconds and milliseconds are not set and
	// keep the values from class loading.
	Util.FIRST_PLAUSIBLE_USAGE_DATE.set(2009, 05, 1, 0, 0);
}

// Supported languages in translation order:
private static String[] supportedLanguages = null;

// Array of supported languages in alphabetic order (with country name included):
private static String[] languageNames = null;

// hash table mapping language names such as "English", "Francais",... to language codes:
private static Map<String, String> langNameToCodeMap = null;

/**
 * First day of week codes in order: Saturday, Sunday, Monday (Java SE
 * constants):
 */
private static int[] firstDayOfWeekCodes = { Calendar.SATURDAY,
		Calendar.SUNDAY, Calendar.MONDAY };

/**
 * Cached localized array of day names:
 */
private static String[] weekdayNamesCache = null;

/**
 * Cached first day of week:
 */
private static int firstDayOfWeekCache = -1;

/**
 * The default locale when the app is started.
 */
private static Locale systemLocale = Locale.getDefault();

/**
 * The current (active) locale in the app: (with the introduction of Locale
 * selection in Preferences this locale may be different from
 * Locale.getDefault()).
 */
static Locale currentLocale = systemLocale;

/**
 * DateFormat instances are not thread-safe, so each thread gets its own. initialValue reads
 * currentLocale at a thread's first use. onLocaleChanged replaces the instance only for the
 * calling thread, so other threads keep the locale they started with.
 */
private final static ThreadLocal<DateFormat> dateFormatShort = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateFormatMedium = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateFormatLong = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateInstance(DateFormat.LONG, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateFormatFull = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateInstance(DateFormat.FULL, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateTimeFormatMediumLong = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.LONG, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateTimeFormatLongLong = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateTimeFormatLongShort = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateTimeFormatMedium = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.MEDIUM, currentLocale);
	}
};

private final static ThreadLocal<DateFormat> dateTimeFormatShort = new ThreadLocal<DateFormat>() {
	@Override
	protected final DateFormat initialValue() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT, currentLocale);
	}
};

private final static ThreadLocal<SimpleDateFormat> iso8601DateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
	@Override
	protected final SimpleDateFormat initialValue() {
		// Locale.US keeps ASCII digits whatever the app locale. The zone comes from the caller
		// through setTimeZone.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	}
};

private final static ThreadLocal<SimpleDateFormat> iso8601DateFormat = new ThreadLocal<SimpleDateFormat>() {
	@Override
	protected final SimpleDateFormat initialValue() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}
};

private final static ThreadLocal<NumberFormat> KB_FORMATTER = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		// '#' drops zero decimals: 1024 bytes give "1 KB" and 1536 give "1.5 KB". Symbols come
		// from the default locale at a thread's first use.
		return new DecimalFormat("0.# KB");
	}
};

private final static ThreadLocal<NumberFormat> MB_FORMATTER = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		return new DecimalFormat("0.## MB");
	}
};

private final static ThreadLocal<NumberFormat> MB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		return new DecimalFormat("0.# MB");
	}
};

private final static ThreadLocal<NumberFormat> GB_FORMATTER = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		return new DecimalFormat("0.## GB");
	}
};

private final static ThreadLocal<NumberFormat> GB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		return new DecimalFormat("0.# GB");
	}
};

private final static ThreadLocal<NumberFormat> numberFormat = new ThreadLocal<NumberFormat>() {
	@Override
	protected final NumberFormat initialValue() {
		return NumberFormat.getNumberInstance(currentLocale);
	}
};

private static Hourglass hourglass = null;

private static Dialog currentToast = null;

private static Handler handler = null;

private static String[] durationUnits1 = null;
private static String[] durationUnits2 = null;

private static String [] REBEL_LAUNCHERS = {
	"com.sec.android.app.twlauncher",
	"com.sec.android.app.launcher",
	"com.gtp.nextlauncher"
};

static {
	// binarySearch in hasForcedMarginsAroundWidgets needs this array sorted.
	Arrays.sort(REBEL_LAUNCHERS);
}

private static Boolean hasForcedWidgetMargins = null;

/* --------------------------------------------------------------------------
 * Locale handling:
 * ------------------------------------------------------------------------ */


public static Locale getSystemLocale() {
	return systemLocale;
}

public static Locale getCurrentLocale() {
	return currentLocale;
}

/**
 * Expects a Calendar day constant 1..7; getFirstDayOfWeekName uses it as an array index.
 */
public static synchronized void onFirstDayOfWeekChanged(int firstDayOfWeekCode) {
	Util.firstDayOfWeekCache = firstDayOfWeekCode;
}

public static void onLocaleChanged(Locale locale) {
	currentLocale = locale;
	dateFormatShort.set(DateFormat.getDateInstance(DateFormat.SHORT,
			currentLocale));
	dateFormatMedium.set(DateFormat.getDateInstance(DateFormat.MEDIUM,
			currentLocale));
	dateFormatLong.set(DateFormat.getDateInstance(DateFormat.LONG,
			currentLocale));
	dateFormatFull.set(DateFormat.getDateInstance(DateFormat.FULL,
			currentLocale));
	dateTimeFormatMediumLong.set(DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.LONG, currentLocale));
	dateTimeFormatLongLong.set(DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.LONG, currentLocale));
	dateTimeFormatLongShort.set(DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.SHORT, currentLocale));
	dateTimeFormatMedium.set(DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale));
	dateTimeFormatShort.set(DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT, currentLocale));
	numberFormat.set(NumberFormat.getNumberInstance(currentLocale));
	// Locale-derived caches are dropped; getFirstDayOfWeekName rebuilds its names on the next
	// call.
	synchronized (Util.class) {
		weekdayNamesCache = null;
	}
	durationUnits2 = null;
	durationUnits1 = null;
}

public static void onLanguageChanged(String languageCode) {
	// The code is split into language and country, as in setLocaleForApp.
	onLocaleChanged(getLocaleForLanguageCode(languageCode));
}

/* --------------------------------------------------------------------------
 * Device related functions:
 * ------------------------------------------------------------------------ */

/**
 * Returns true if device supports telephony.
 */
public static boolean hasFeatureTelephony(Context context) {
	return (context.getPackageManager()
			.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
}

public static boolean isAirplaneModeOn(Context context) {
	return (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
}

public static Display getDisplay(Context context) {
	return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
}

/**
 * Does the screen resolution match quarter of the VGA resolution, i.e. is it
 * 240x320 pixels or 320x240?
 * 
 * @return true if screen is Quarter VGA at the current orientation
 */
public static boolean isScreenInQvga(Context context) {
	return isScreenInQvgaPortrait(context) || isScreenInQvgaLandscape(context);
}

public static boolean isScreenInQvgaPortrait(Context context) {
	Display d = Util.getDisplay(context);
	// Only exactly 240x320 pixels in portrait counts.
	return isScreenInPortraitMode(context) && d.getWidth() == 240 && d.getHeight() == 320;
}

public static boolean isScreenInQvgaLandscape(Context context) {
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	Display d = wm.getDefaultDisplay();
	return Util.isScreenInLandscapeMode(context) && d.getWidth() == 320 && d.getHeight() == 240;
}

public static int getScreenOrientation(Context context) {
	final Configuration config = context.getResources().getConfiguration();
	return config.orientation;
}

public static boolean isScreenInLandscapeMode(Context context) {
	return (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE);
}

public static boolean isScreenInPortraitMode(Context context) {
	return (getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT);
}

public static float getDisplayDensity(Context context) {
	return context.getResources().getDisplayMetrics().density;
}

public static float dipsToPixels(Context context, float dips) {
	return getDisplayDensity(context) * dips;
}

public static float pixelsToDips(Context context, float pixels) {
	return pixels / getDisplayDensity(context);
}

public static boolean hasForcedMarginsAroundWidgets(Context context) {
	// Computed once per process, so a later change of home launcher is not seen.
	if (hasForcedWidgetMargins == null) {
		boolean value = true;
		if (Build.VERSION.SDK_INT >= 14) {
			// Find the default home launcher:
			final PackageManager pm = context.getPackageManager();
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				String taskAffinity = resolveInfo.activityInfo.taskAffinity;
				if (taskAffinity != null) {
					// Margins are assumed unless the default home launcher's task affinity is in
					// REBEL_LAUNCHERS. With no resolvable launcher or affinity, the default of
					// true stands.
					value = Arrays.binarySearch(REBEL_LAUNCHERS, taskAffinity) < 0;
				}
			}
		} else {
			value = false;
		}
		hasForcedWidgetMargins = value;
	}
	return hasForcedWidgetMargins;
}
/* --------------------------------------------------------------------------
 * String & Text Util functions:
 * ------------------------------------------------------------------------ */

public static float centerTextVertically(String text, Paint paint, RectF bounds) {
	float textHeight = paint.descent() - paint.ascent();
	// Returns the baseline y. With top 0, height 100, ascent -30 and descent 10: textHeight is 40
	// and y = 0 + 70 - 10 = 60, so the glyphs span 30..70, centred on 50.
	return  bounds.top + (bounds.height() + textHeight) / 2 - paint.descent();
}

public static float centerTextHorizontally(String text, Paint paint, RectF bounds) {
	Paint.Align textAlign = paint.getTextAlign();
	float res;

	// Returns an x offset from the bounds' left edge (bounds.left is not added) that centres text
	// drawn with the paint's alignment. For LEFT, with width 100 and text width 40, that is 30.
	if (textAlign == Paint.Align.CENTER) {
		res = bounds.width() / 2f;
	} else {
		float textWidth = paint.measureText(text);
		if (textAlign == Paint.Align.LEFT) {
			res = (bounds.width() - textWidth) / 2;
		} else {
			res = (bounds.width() + textWidth) / 2;
		}
	}
	return res;
}

/**
 * Show a popup toast message construct by the parameters
 * 
 * @param context
 * @param msg
 * @param duration Duration in milliseconds
 */
public static synchronized void toast(Context context, String msg, long duration) {
	if (handler == null){
		try{
			// new Handler() throws on a thread without a Looper, and then no toast is shown at
			// all. The Handler is bound to the first caller's thread, which also runs every later
			// removal.
			handler = new Handler();
		}catch(Exception ex){
			return;
		}
	}
	// Only one toast exists at a time; the previous one is dismissed first.
	cancelToast(); // cancel the current toast if any

	currentToast = new Dialog(context);
	currentToast.getLayoutInflater();
	final TextView toastText = new TextView(context);
	toastText.setText(msg);
	currentToast.setContentView(toastText);
	try{
		currentToast.show(); // put the toast in the place
	} catch(Exception ex) { // in some rare case ?! let's use the standard Toast.show():
		// When the Dialog cannot be shown, a standard Toast is used. It always uses LENGTH_LONG,
		// so duration is ignored on this path.
		currentToast = null;
		try{
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}catch(Exception ex2){
			return;
		}
		return;
	}
	final Dialog shownToast = currentToast;
	handler.postDelayed(new Runnable() { // schedule the toast removal
		@Override
		public void run() {
			synchronized (Util.class) {
				if (currentToast == shownToast) {
					cancelToast();
				}
			}
		}
	}, duration);
}

public static void toast(Context context, int resId, long duration) {
	final String msg = context.getString(resId);
	toast(context, msg, duration);
}

public static synchronized void cancelToast() {
	if (currentToast != null) {
		try {
			currentToast.cancel();
		} catch (Exception e) {
			// ignore
		}
		currentToast = null;
	}
}

/* --------------------------------------------------------------------------
 * Dialogs and popup messages:
 * ------------------------------------------------------------------------ */



public static void alert(Context context, String msg, Object... args) {
	alert(context, null, msg, args);
}

public static void alert(Context context, DialogInterface.OnClickListener clickListener, String msg, Object... args) {
}

public static void alert(Context context, int templateId, Object... args) {
	// The template is already formatted with args, so an empty array is passed to keep the text
	// from being formatted again.
	alert(context, null, context.getString(templateId, args), new Object[0]);
}

public static void alert(Context context, DialogInterface.OnClickListener clickListener, int templateId, Object... args) {
	// No varargs are passed, so the already formatted text is not formatted again.
	alert(context, clickListener, context.getString(templateId, args));
}

private static void _alertDialog(final Context context, int type,
                                 final DialogInterface.OnClickListener clickListener,
                                 String msg, Object... args) {
}

/* --------------------------------------------------------------------------
 * Info popup dialogs
 * ------------------------------------------------------------------------ */

public static void info(Context context, String msg, Object... args) {
	info(context, null, msg, args);
}

public static void info(final Context context, final DialogInterface.OnClickListener clickListener, String msg, Object... args) {
}

public static void info(Context context, int templateId, Object... args) {
	// As in alert, an empty array keeps the formatted text from a second formatting.
	info(context, null, context.getString(templateId, args), new Object[0]);
}

public static void info(Context context, final DialogInterface.OnClickListener clickListener, int templateId, Object... args) {
	info(context, clickListener, context.getString(templateId, args));
}

/* --------------------------------------------------------------------------
 * Warning popup dialog
 * ------------------------------------------------------------------------ */

public static void warning(Context context, String msg, Object... args) {
	warning(context, null, msg, args);
}

public static void warning(final Context context, final DialogInterface.OnClickListener clickListener, String msg,
                           Object... args) {

}

public static void warning(Context context, int templateId, Object... args) {
	// As in alert, an empty array keeps the formatted text from a second formatting.
	warning(context, null, context.getString(templateId, args), new Object[0]);
}

public static void warning(Context context, final DialogInterface.OnClickListener clickListener, int templateId,
                           Object... args) {
	warning(context, clickListener, context.getString(templateId, args));
}

/* --------------------------------------------------------------------------
 * Status bar notifications:
 * ------------------------------------------------------------------------ */
public static final int HB_NO_SPACE = 1;
public static final int HB_SHORT_UNIT = 2;
public static final int HB_LOWERCASE_UNIT = 4;

public static void notifyLongInfoInStatusBar(Context context, CharSequence ticker, CharSequence msg) {
}

public static void notifyLongProblemInStatusBar(Context context, CharSequence ticker, CharSequence msg) {
}

/**
 * Send a popup notification in the status bar
 * 
 * @param context
 * @param notifId
 *            Id of the notification (useful if need to cancel it)
 * @param imageId
 *            Id of the image icon
 * @param ticker
 *            Tooltip in the notification bar
 * @param title
 *            Title of the notification
 * @param msg
 *            Text of the notification
 * @param dialogMsg
 *            if not null, this text is put in a dialog intent
 */
private static void _notifyUserInStatusBarWithDialog(Context context, int notifId, int imageId, CharSequence ticker,
                                                     CharSequence title, CharSequence msg, CharSequence dialogMsg) {
	PendingIntent pendingIntent = null;
	if (dialogMsg != null) {
		final Intent i = new Intent(context, UtilDialogActivity.class).putExtra(EXTRA_TEXT, dialogMsg);
	}
	notifyUserInStatusBar(context, notifId, imageId, ticker, title, msg, pendingIntent);
}

public static void notifyUserInStatusBar(Context context, int notifId, int imageId, CharSequence ticker, CharSequence title, CharSequence msg, PendingIntent pendingIntent) {
	// Resource id 0 never resolves, so no bitmap is decoded and no icon is set.
	if (imageId <= 0)
		imageId = 0;

	Bitmap icon = null;
	try {
		icon = BitmapFactory.decodeResource(context.getResources(), imageId);
	} catch (Exception e) {
		icon = null;
	}

	final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

	// msg is parsed as HTML, so literal '<' and '&' must be escaped; a null msg throws.
	builder.setOngoing(false)
			.setWhen(System.currentTimeMillis())
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(Html.fromHtml(msg.toString()))
			.setAutoCancel(true);

	// The small icon is set only when imageId decodes as a bitmap. The large icon also needs SDK
	// 14 or newer.
	if (icon != null) {
		builder.setSmallIcon(imageId);
		if (Constants.androidSdkLevel > 13)
			builder.setLargeIcon(icon);
	}
	// Without a caller intent, an empty broadcast PendingIntent is attached; setAutoCancel makes a
	// tap dismiss the notification.
	if (pendingIntent == null)
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
	builder.setContentIntent(pendingIntent);

	final Notification notification = builder.build();

	final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	// Posting with a notifId that is already shown replaces that notification.
	nm.notify(notifId, notification);
}

public static void notifyUserInStatusBar(Context context, int notifId, int imageId, CharSequence ticker, CharSequence title, CharSequence msg) {
	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
	notifyUserInStatusBar(context, notifId, imageId, ticker, title, msg, pendingIntent);
}


public static void notifyUserInStatusBar(Context context, CharSequence ticker, CharSequence title,
                                         CharSequence msg) {
}

public static void cancelUserNotifInStatusBar(Context context, int notifId) {
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	nm.cancel(notifId);
}

public static void cancelUserNotifInStatusBar(Context context) {
	// Removes only the notification posted with id 1000.
	cancelUserNotifInStatusBar(context, 1000);
}

/* --------------------------------------------------------------------------
 * Hourglass popup dialog
 * ------------------------------------------------------------------------ */

public static void showHourglass(Context context) {
	// Only one hourglass exists. Calls while it is shown are ignored, even with another context.
	if (hourglass == null) {
		hourglass = Hourglass.show(context);
	}
}

public static void hideHourglass() {
	if (hourglass != null) {
		try {
			hourglass.dismiss();
		} catch (Exception ex) {
			// ignore
		}
		// Cleared even if dismiss threw, so the next show creates a fresh one.
		hourglass = null;
	}
}

private static class Hourglass extends Dialog {

	public Hourglass(Context context) {
		// Theme 0 selects the context's default dialog theme.
		super(context, 0);
	}

	public static Hourglass show(Context context) {
		Hourglass hg = new Hourglass(context);
		ProgressBar pb = new ProgressBar(context);
		pb.setIndeterminate(true);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hg.addContentView(pb, params);
		hg.show();
		return hg;
	}

}

/* --------------------------------------------------------------------------
 * String & Text Util functions:
 * ------------------------------------------------------------------------ */

/**
 * Intent extra key for the text shown by UtilDialogActivity
 */
public static final String EXTRA_TEXT = "text";

public static String capitalize(String s) {
	// An empty string throws StringIndexOutOfBoundsException. This overload upper-cases with the
	// default locale.
	return s.substring(0, 1).toUpperCase() + s.substring(1);
}

public static String capitalize(String s, Locale locale) {
	return s.substring(0, 1).toUpperCase(locale) + s.substring(1);
}

public static String clipString(String str, int maxLen) {
	// A longer string is cut to maxLen and gets "...": "abcdef" with 5 gives "abcde...", so the
	// result can be maxLen + 3 long.
	return (str.length() > maxLen) ? (str.substring(0, maxLen) + "...") : str;
}

public static String repeatString(String s, int count, String separator) {
	final StringBuffer buf = new StringBuffer();
	for (int i = 0; i < count; ++i) {
		if (separator != null && i > 0)
			buf.append(separator);
		buf.append(s);
	}
	return buf.toString();
}

public static String stripChar(String s, char c) {
	final int l = s.length();
	int i = 0;
	// Strips c from both ends only: "--a-b--" with '-' gives "a-b". Empty or all-c input gives "".
	while (i < l && s.charAt(i) == c) {
		++i;
	}
	if (i == l)
		return "";

	int end = l;
	// The scan cannot pass i, because s.charAt(i) != c stops it there at the latest.
	while (--end > i && s.charAt(end) == c) {
	}
	s = s.substring(i, end + 1);
	return s;
}

/**
 * Load a string resource with embedded printf style formats and convert into
 * styled text, currently only supports Html
 * 
 * @param context
 * @param resourceId
 * @param args
 * @return
 */
@SuppressWarnings("deprecation")
public static Spanned formatStyledTextResource(Context context,
		int resourceId, Object... args) {
	// Arguments are substituted before HTML parsing, so markup inside args is interpreted too.
	return Html.fromHtml(String.format(context.getString(resourceId), args));
}

/**
 * Load a string resource with numbered parameters (in curly braces, ex: {0})
 * into styled text, currently only supports Html
 * 
 * @param context
 * @param resourceId
 * @param args
 * @return
 */
@SuppressWarnings("deprecation")
public static Spanned formatStyledTextResourceWithNumberedParams(
		Context context, int resourceId, Object... args) {
	// MessageFormat treats a single quote as an escape, so literal apostrophes in the resource
	// must be doubled.
	return Html.fromHtml(MessageFormat.format(context.getString(resourceId),
			args));
}

public static String formatTextResourceWithNumberedParams(Context context,
		int resourceId, Object... args) {
	return MessageFormat.format(context.getString(resourceId), args);
}

public static String humanizeBytes(long bytes) {
	final boolean negative = bytes < 0;
	// Negated so the thresholds work on the magnitude; the sign is added back at the end.
	if (negative) {
		bytes = -bytes;
	}
	String formattedValue;
	// Binary thresholds. A value just under one step rounds up in the smaller unit: 1048575 bytes
	// show as "1024 KB".
	if (bytes < 1024) {
		formattedValue = String.format("%d B", bytes);
	} else if (bytes < 1024 * 1024) {
		formattedValue = KB_FORMATTER.get().format(bytes / 1024.0);
	} else if (bytes < 1024 * 1024 * 1024) {
		formattedValue = MB_FORMATTER.get().format(bytes / 1048576.0);
	} else {
		formattedValue = GB_FORMATTER.get().format(bytes / 1073741824.0);
	}
	// Use the decimal separator of the default locale:
	formattedValue = formattedValue.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
	return negative ? ("-" + formattedValue) : formattedValue;
}

/**
 * Same as humanizeBytes but using a short version ("0.0 MB" instead of "0.00 MB" or "0 MB")
 * 
 * @param bytes
 * @return
 */
public static String humanizeBytesShort(long bytes) {
	final boolean negative = bytes < 0;
	if (negative) {
		bytes = -bytes;
	}
	String formattedValue;
	if (bytes < 1024) {
		formattedValue = String.format("%d B", bytes);
	} else if (bytes < 1024 * 1024) {
		formattedValue = KB_FORMATTER.get().format(bytes / 1024.0);
	} else if (bytes < 1024 * 1024 * 1024) {
		// One decimal instead of two: 2.57 MB shows as "2.6 MB" here and as "2.57 MB" in
		// humanizeBytes.
		formattedValue = MB_FORMATTER_SHORT.get().format(bytes / 1048576.0);
	} else {
		formattedValue = GB_FORMATTER_SHORT.get().format(bytes / 1073741824.0);
	}
	// Use the decimal separator of the default locale:
	formattedValue = formattedValue.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
	return negative ? ("-" + formattedValue) : formattedValue;
}

/**
 * Same as humanizeBytes but shortened to fit in a box of given width
 * 
 * @param bytes
 * @param maxBoxWidth
 * @param flags combination of HB_NO_SPACE, HB_SHORT_UNIT, HB_LOWERCASE_UNIT
 * @return
 */
public static String humanizeBytesFitWidth(long bytes, int maxBoxWidth, int flags) {
	assert maxBoxWidth >= 6;
	// default formatting:
	boolean noSpace = (flags & HB_NO_SPACE) != 0;
	boolean shortUnit = (flags & HB_SHORT_UNIT) != 0;
	boolean lowerCaseUnit = (flags & HB_LOWERCASE_UNIT) != 0;
	String console = humanizeBytes(bytes);
	// Relies on humanizeBytes always putting one space between number and unit, so splits[1]
	// always exists.
	String[] splits = console.split(" ", 2);
	String value = splits[0];
	String unit = splits[1];

	// First letter only: "KB" becomes "K", and "B" stays "B".
	if (shortUnit)
		unit = unit.substring(0, 1);
	if (lowerCaseUnit)
		unit = unit.toLowerCase();
	// Characters left for the number. With width 6 and no flags, "12.34 GB" leaves 6 - 1 - 2 = 3,
	// so "12.3" is still too long and "12 GB" results. The integer form is not shortened further,
	// so the result can exceed maxBoxWidth.
	int max = maxBoxWidth - (noSpace ? 0 : 1) - unit.length(); // length for value (ex: 1.0)
	if (value.length() > max) {
		try {
			// humanizeBytes may already use a locale comma, which parseDouble does not accept.
			double f = Double.parseDouble(value.replace(',', '.'));
			value = String.format(Locale.getDefault(), "%.1f", f);
			if (value.length() > max) {
				value = String.format(Locale.getDefault(), "%.0f", f);
			}
		} catch (NumberFormatException e) {
			return console; // no change
		}
	}
	StringBuffer buf = new StringBuffer(value);
	if (!noSpace) {
		buf.append(' ');
	}
	buf.append(unit);
	String text = buf.toString();
	text = text.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
	return text;
}

public static String humanizeDurationMs(Context context, long duration) {
	// durationUnits1 must be non-null with five entries: day, days, then the hour, minute and
	// second units. Zero parts are skipped, and leftover milliseconds are dropped. Under one
	// second the result is "0" with the second unit. Example: 90061000 ms gives 1 day, 1 hour, 1
	// min, 1 sec.
	long n = duration / 1000;
	int sec = (int)(n % 60);
	n /= 60;
	int min = (int)(n % 60);
	n /= 60;
	int hrs = (int) (n % 24);
	n /= 24;
	int days = (int)n;
	if (durationUnits1 == null) {
		durationUnits1 = new String[] { "day", "days", "hour", "min", "sec" };
	}
	StringBuffer buf = new StringBuffer();
	if (days > 0){
		buf.append(days).append(" ").append(durationUnits1[days == 1 ? 0 : 1]).append(" ");
	}
	if (hrs > 0){
		buf.append(hrs).append(" ").append(durationUnits1[2]).append(" ");
	}
	if (min > 0){
		buf.append(min).append(" ").append(durationUnits1[3]).append(" ");
	}
	if (sec > 0 || buf.length() == 0){
		buf.append(sec).append(" ").append(durationUnits1[4]);
	}
	return buf.toString();
}

public static String humanizeDurationMsShort(Context context, long duration) {
	String text;
	// onLocaleChanged resets durationUnits2, so English units are used until it is filled again.
	// Units come in singular/plural pairs: day 0/1, hour 2/3, minute 4/5, second 6/7.
	if (durationUnits2 == null) {
		Log.w(TAG, "humanizeDurationMsShort: Unable to load durationUnits2 resource (null) => English version taken");
		durationUnits2 = new String[] { "day", "days", "hour", "hours", "mn", "mn", "sec", "secs" };
	}
	long seconds = duration / 1000;
	float f;
	// Uses the largest unit whose value is at least 1, with one decimal and any trailing ".0"
	// trimmed: 5400000 ms gives "1.5 hours". Values under 1.05 print as "1.0" and so take the
	// singular unit.
	if ((f = seconds / 86400.0f) >= 1.0f) {
		text = String.format("%s %s", trimTrailingDot0(String.format("%.1f", f)),
				durationUnits2[f < 1.05 ? 0 : 1]);
	} else {
		seconds = seconds % 86400;
		if ((f = seconds / 3600.0f) >= 1.0f) {
			text = String.format("%s %s", trimTrailingDot0(String.format("%.1f", f)),
					durationUnits2[f < 1.05 ? 2 : 3]);
		} else {
			seconds = seconds % 3600;
			if ((f = seconds / 60.0f) >= 1.0f) {
				text = String.format("%s %s", trimTrailingDot0(String.format("%.1f", f)),
						durationUnits2[f < 1.05 ? 4 : 5]);
			} else {
				seconds = seconds % 60;
				// Whole seconds only; 0 and 1 take the singular unit.
				text = String.format("%d %s", seconds, durationUnits2[seconds < 1.05 ? 6 : 7]);
			}
		}
	}
	return text;
}

/**
 * Trim trailing .0 or ,0 to be more compact:
 * 
 * @param value
 * @return
 */
private static String trimTrailingDot0(String value) {
	if (value.endsWith(".0") || value.endsWith(",0")) {
		value = value.substring(0, value.length() - 2);
	}
	return value;
}


/**
 * @return the License being used
 */
public static G3wLicense getLicense() {
	return new G3wLicense(G3wLicense.LicenseType.GOOGLE_PLAY);
}

/* --------------------------------------------------------------------------
 * Version functions:
 * ------------------------------------------------------------------------ */

public static String getVersionName(Context context) {
	// Stays "" when the package cannot be found. simplifyVersionName then throws, since the
	// pattern needs three numbers.
	String version = "";
	try {
		version = PackageVerifier.getPackageInfoCompat(context.getPackageManager(),
				context.getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
	}
	return version;
}

public static String getSimplifiedVersionName(Context context) {
	String version = getVersionName(context);
	return simplifyVersionName(version);
}

/**
 * Remove the ending -alpha/-beta/-rc/-dev from version name
 * 
 * @param version
 *            original version name
 * @return corresponding simplifed version name (ex: 1.0.2)
 */
private static String simplifyVersionName(String version) {
	final Matcher m = RE_VERSION_NAME.matcher(version);
	if (!m.matches()) {
		throw new G3WatchdogException(TAG, CANNOT_PARSE_VERSION, version);
	}
	// Keeps only the numbers: "2.4.10-beta_3" gives "2.4.10".
	return String.format("%s.%s.%s", m.group(1), m.group(2), m.group(3));
}


/**
 * @param version
 *            version name
 * @return <=0 if version is not bigger than otherVersion, bigger than 0
 *         otherwise
 */
public static int compareVersionNames(String version, String otherVersion,
		boolean compareSuffix) {
	String s1 = getNormalizedVersionNameForCompare(version, compareSuffix);
	String s2 = getNormalizedVersionNameForCompare(otherVersion, compareSuffix);
	// Only the sign is meaningful. Without the suffix, "1.2.3-beta" and "1.2.3" compare equal.
	return s1.compareTo(s2);
}

public static int compareVersionNames(String version, String otherVersion) {
	return compareVersionNames(version, otherVersion, true);
}

public static int compareVersionNamesNoStateSuffix(String version, String otherVersion) {
	return compareVersionNames(version, otherVersion, false);
}

/**
 * Convert versionName such as 1.2.3-beta into normalized versionNameForSorting
 * such as 001.002.003-C which will be comparable with x.y.z.. versions
 * 
 * @param version
 * @param includeSuffix
 * @return
 */
private static String getNormalizedVersionNameForCompare(String version, boolean includeSuffix) {
	final Matcher m = RE_VERSION_NAME.matcher(version);
	if (!m.matches()) {
		throw new G3WatchdogException(TAG, CANNOT_PARSE_VERSION, version);
	}

	final long major;
	final long minor;
	final long release;
	final String stageSuffix;

	try {
		// The regex already guarantees digits, so NumberFormatException here only comes from a
		// number too large for a long.
		major = Long.valueOf(m.group(1));
		minor = Long.valueOf(m.group(2));
		release = Long.valueOf(m.group(3));
		if (includeSuffix) {
			final String tmpSuffix = m.group(4);
			if (tmpSuffix != null) {
				// Stages map to letters that sort dev < alpha < beta < rc. A missing suffix
				// becomes "-Z" so a release sorts after all its pre-releases: "1.2.3-beta" gives
				// "001.002.003-C" and "1.2.3" gives "001.002.003-Z". Any other suffix text is kept
				// and compared by character code.
				stageSuffix = tmpSuffix.replace("dev", "A")
						.replace("alpha", "B").replace("beta", "C")
						.replace("rc", "D");
			} else {
				stageSuffix = "-Z";
			}
		} else {
			stageSuffix = "";
		}
	} catch (NumberFormatException e) {
		throw new G3WatchdogException(e, TAG, CANNOT_PARSE_VERSION, version);
	}

	// Zero-padding makes plain string order match numeric order: "1.10.0" becomes "001.010.000",
	// which sorts after "001.009.000". This holds only while each number is at most 999; a fourth
	// digit breaks the ordering.
	return String.format("%03d.%03d.%03d%s", major, minor, release, stageSuffix);
}

/* --------------------------------------------------------------------------
 * Calendar and Time functions:
 * ------------------------------------------------------------------------ */

public static Calendar getStartOfMonthDate(Calendar date) {
	Calendar cal = Util.getStartOfDayDate(date);
	// Time stays at 00:00 from getStartOfDayDate; only year, month and day are replaced.
	cal.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
	return cal;
}

public static Calendar getStartOfThisMonthDate(TimeZone tz) {
	return Util.getStartOfMonthDate(Calendar.getInstance(tz));
}

public static Calendar getStartOfThisMonthDate() {
	return Util.getStartOfMonthDate(Calendar.getInstance());
}

public static boolean sameMonth(Calendar date1, Calendar date2) {
	// Calendar.equals also compares time zone and week settings. Both dates must therefore come
	// from equally configured Calendars to count as the same month.
	return getStartOfMonthDate(date1).equals(getStartOfMonthDate(date2));
}

/**
 * Calculate start of week (at 00h00) using getFirstDayOfWeek()
 * 
 * @param date
 * @return
 */
public static Calendar getStartOfWeekDate(Calendar date) {
	// diff lies in -6..6. A positive diff would land in the future, so 7 is subtracted. With
	// Monday first (2), Sunday (1) gives diff 1 and offset -6, the previous Monday. Wednesday (4)
	// gives -2, and Monday itself gives 0.
	final int diff = getFirstDayOfWeek() - date.get(Calendar.DAY_OF_WEEK);
	final int offset = diff > 0 ? diff - 7 : diff;
	final Calendar cal = Util.getStartOfDayDate(date);
	cal.add(Calendar.DAY_OF_MONTH, offset);
	return cal;
}

/**
 * @param tz
 * @return Calendar for day at 00h of first day of this week
 */
public static Calendar getStartOfThisWeekDate(TimeZone tz) {
	return Util.getStartOfWeekDate(Calendar.getInstance(tz));
}

/**
 * @return Calendar for day at 00h of first day of this week
 */
public static Calendar getStartOfThisWeekDate() {
	return Util.getStartOfWeekDate(Calendar.getInstance());
}

public static boolean sameWeek(Calendar date1, Calendar date2) {
	// As in sameMonth, Calendar.equals also compares zone and week settings.
	return getStartOfWeekDate(date1).equals(getStartOfWeekDate(date2));
}

public static int getFirstDayOfWeekForDefaultLocale() {
	Locale locale = Locale.getDefault();
	int firstDay = Calendar.getInstance(locale).getFirstDayOfWeek();
	String country = locale.getCountry();
	// Denmark and Sweden are forced to Monday whatever the Calendar data reports.
	if (country.equals("DK") || country.equals("SE")) {
		firstDay = Calendar.MONDAY;
	}
	return firstDay;
}

/**
 * @return first day of week for current Locale (1 being Sunday,...)
 */
public static int getFirstDayOfWeek() {
	// -1 means no value was set through onFirstDayOfWeekChanged. The default, taken from
	// Locale.getDefault() rather than currentLocale, is then cached and logged once.
	if (firstDayOfWeekCache == -1) {
		firstDayOfWeekCache = getFirstDayOfWeekForDefaultLocale();
		Log.e(TAG, String.format("getFirstDayOfWeek: firstDayOfWeekCache unitialized => take default(%d) for current locale",
				firstDayOfWeekCache));
	}
	return firstDayOfWeekCache;
}

/**
 * @return localized name of first day of week for current Locale
 */
public static synchronized Object getFirstDayOfWeekName() {
	if (weekdayNamesCache == null) {
		weekdayNamesCache = (new DateFormatSymbols(currentLocale))
				.getWeekdays();
	}
	// getWeekdays is indexed by Calendar day constants 1..7, with index 0 unused.
	return weekdayNamesCache[getFirstDayOfWeek()];
}

public static boolean isWeekEndDay(Calendar date) {
	final int day = date.get(Calendar.DAY_OF_WEEK);
	return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
}

/**
 * Return Calendar for same day as "date" but at 00h00 ("00:00" or "12:00 AM")
 * 
 * @param date
 * @return
 */
public static Calendar getStartOfDayDate(Calendar date) {
	// Cloned so the caller's Calendar is left unchanged. HOUR_OF_DAY is used because setting HOUR
	// to 0 would leave afternoon times at 12:00.
	Calendar date2 = (Calendar) date.clone();
	date2.set(Calendar.HOUR_OF_DAY, 0);
	date2.set(Calendar.MINUTE, 0);
	date2.set(Calendar.SECOND, 0);
	date2.set(Calendar.MILLISECOND, 0);
	return date2;
}

public static long getStartOfDayDateMs(long time) {
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(time);
	return getStartOfDayDate(cal).getTimeInMillis();
}

public static Calendar getTodayAt00h00(TimeZone tz) {
	return Util.getStartOfDayDate(Calendar.getInstance(tz));
}

/**
 * @return Calendar for today at 00h00 (hour 00h, minute 00)
 */
public static Calendar getTodayAt00h00() {
	return getTodayAt00h00(TimeZone.getDefault());
}

/**
 * @return same as getTodayAt00h00 but return time in millis since epoch
 */
public static long getTodayAt00h00Ms() {
	return getTodayAt00h00().getTimeInMillis();
}


/**
 * Return 24h00 time for same date (i.e. 00h00 of the next day)
 * 
 * @param date
 * @return
 */
public static Calendar getEndOfDayDate(Calendar date) {
	final Calendar date2 = getStartOfDayDate(date);
	// Adding a calendar day keeps wall-clock 00:00. On a daylight-saving change the span is
	// therefore 23 or 25 hours rather than MS_PER_DAY.
	date2.add(Calendar.DAY_OF_MONTH, 1);
	return date2;
}

/**
 * Return 24h00 time of the day of "time" ex: if it is Sunday, 24h00 =
 * Monday 00:00
 * 
 * @param time
 * @return
 */
public static long getEndOfDayDateMs(long time) {
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(time);
	// Hour 24 relies on the lenient Calendar rolling over to 00:00 of the next day.
	cal.set(Calendar.HOUR_OF_DAY, 24);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
	return cal.getTimeInMillis();
}

/**
 * Return a calendar date pointing tonight at 24h00
 * 
 * @param tz
 * @return
 */
public static Calendar getTonightAt24h00(TimeZone tz) {
	return Util.getEndOfDayDate(Calendar.getInstance(tz));
}

public static Calendar getTonightAt24h00() {
	return getTonightAt24h00(TimeZone.getDefault());
}

/**
 * @return next day at 00h00 in millis since epoch
 */
public static long getTonightAt24h00Ms() {
	return getTonightAt24h00().getTimeInMillis();
}

public static boolean sameDay(Calendar date1, Calendar date2) {
	return sameDay(date1.getTimeInMillis(), date2.getTimeInMillis());
}

public static boolean sameDay(long date1, long date2) {
	// Days are cut at local midnight in the default time zone, whatever the Calendars' zones.
	long d1 = getStartOfDayDateMs(date1);
	long d2 = getStartOfDayDateMs(date2);
	return d1 == d2;
}

public static Calendar getStartOfMonthlyPlanDate(Calendar date, int renewalDay) {
	Calendar cal = getStartOfDayDate(date); // 00h00
	// Before the renewal day, the period began last month. With renewalDay 15, the 10th gives the
	// 15th of the previous month and the 20th gives the 15th of this month.
	if (cal.get(Calendar.DAY_OF_MONTH) < renewalDay) {
		cal.add(Calendar.MONTH, -1); // previous month
	}
	// With a lenient Calendar (the default), a renewal day past the month's length is not clamped:
	// 31 in a 30-day month becomes the 1st of the next month.
	cal.set(Calendar.DAY_OF_MONTH, renewalDay);
	return cal;
}

/**
 * @param timeInMillis
 * @param tz
 * @return Calendar in time zone tz set to timeInMillis
 */
public static Calendar getCalendarFromTimeInMillis(long timeInMillis,
		TimeZone tz) {
	Calendar c = Calendar.getInstance(tz);
	c.setTimeInMillis(timeInMillis);
	return c;
}

/**
 * @return Calendar in default time zone set to timeInMillis
 */
public static Calendar getCalendarFromTimeInMillis(long timeInMillis) {
	return getCalendarFromTimeInMillis(timeInMillis, TimeZone.getDefault());
}

/* --------------------------------------------------------------------------
 * Formatting date & time display
 * ------------------------------------------------------------------------ */

/**
 * Detects whether we are in 24h or 12h mode
 * 
 * @return if today time is "10:30 AM", uses24hTime() returns false
 */
public static boolean uses24hTime() {
	String s = formatTimeShort(new Date(), TimeZone.getDefault());
	// 12-hour mode is recognised only by a trailing "AM" or "PM" in the current locale's short
	// time. Locales with other markers or a leading marker read as 24-hour.
	return !(s.endsWith("AM") || s.endsWith("PM"));
}

public static synchronized String formatDateShort(Calendar cal) {
	DateFormat dateFormat = dateFormatShort.get();
	// The thread-local instance is reused by later calls on this thread, so its zone is set on
	// every call rather than left from the previous one.
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateTimeShort(Calendar cal) {
	DateFormat dateFormat = dateTimeFormatShort.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateTimeShort(long msSinceEpoch) {
	return formatDateTimeShort(getCalendarFromTimeInMillis(msSinceEpoch));
}

public static synchronized String formatDateMedium(Calendar cal) {
	DateFormat dateFormat = dateFormatMedium.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateTimeMedium(Calendar cal) {
	DateFormat dateFormat = dateTimeFormatMedium.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateTimeMedium(long msSinceEpoch,
		TimeZone tz) {
	return formatDateTimeMedium(getCalendarFromTimeInMillis(msSinceEpoch, tz));
}

public static synchronized String formatDateLong(Calendar cal) {
	DateFormat dateFormat = dateFormatLong.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateFull(Calendar cal) {
	DateFormat dateFormat = dateFormatFull.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateMediumTimeLong(Calendar cal) {
	DateFormat dateFormat = dateTimeFormatMediumLong.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateLongTimeLong(Calendar cal) {
	DateFormat dateFormat = dateTimeFormatLongLong.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static synchronized String formatDateLongTimeShort(Calendar cal) {
	DateFormat dateFormat = dateTimeFormatLongShort.get();
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static String formatTimeShort(Calendar cal) {
	DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
			getCurrentLocale());
	dateFormat.setTimeZone(cal.getTimeZone());
	return dateFormat.format(cal.getTime());
}

public static String formatTimeShort(Date d, TimeZone tz) {
	DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
			getCurrentLocale());
	dateFormat.setTimeZone(tz);
	return dateFormat.format(d);
}

public static String formatHourShort(int hours, TimeZone tz) {
	Calendar cal = Calendar.getInstance(tz);
	cal.set(Calendar.HOUR_OF_DAY, hours);
	// Date and seconds are those of now in tz; the short format shows only hours and minutes.
	cal.set(Calendar.MINUTE, 0);
	return formatTimeShort(cal);
}

public static String getCalendarAsStr(Calendar cal, boolean withSeconds) {
	return (String) android.text.format.DateFormat.format(
			withSeconds ? "d MMM yyyy kk:mm:ss" : "d MMM yyyy", cal);
}

public static String getCalendarAsStr(Calendar cal) {
	return getCalendarAsStr(cal, false);
}

public static String formatIso8601DateTimeString(long ms, TimeZone tz) {
	SimpleDateFormat df = iso8601DateTimeFormat.get();
	df.setTimeZone(tz);
	return df.format(ms);
}

public static String formatIso8601DateTimeString(Calendar cal) {
	return formatIso8601DateTimeString(cal.getTimeInMillis(),
			cal.getTimeZone());
}

public static String formatIso8601DateString(long ms, TimeZone tz) {
	SimpleDateFormat df = iso8601DateFormat.get();
	df.setTimeZone(tz);
	return df.format(ms);
}

public static String formatIso8601DateString(Calendar cal) {
	return formatIso8601DateString(cal.getTimeInMillis(), cal.getTimeZone());
}

/**
 * Convert a pure ISO8601 date/time string to java.util.Date. Try to parse
 * from the date only (and filling times with 00:00) if the default
 * (complete) parse format does not work.
 * 
 * @param isoDate
 * @param tz
 * @return
 */
public static Date parseIso8601DateTimeString(String isoDate, TimeZone tz) {
	SimpleDateFormat df = iso8601DateTimeFormat.get();
	df.setTimeZone(tz);
	Date try1 = null;
	try {
		// The pattern has no zone field, so tz decides the instant. DateFormat.parse stops at the
		// end of the pattern and ignores trailing text such as a zone suffix.
		try1 = df.parse(isoDate);
	} catch (ParseException ignore) {
		try {
			// Date-only input such as "yyyy-MM-dd" is retried with DEFAULT_ISO8601_TIME appended,
			// giving midnight in tz.
			try1 = df.parse(isoDate + DEFAULT_ISO8601_TIME);
		} catch (ParseException ignored) {
			throw new G3WatchdogException(G3WatchdogException.NO_LOG, "Invalid ISO8601 date ('%s')",  isoDate);
		}
	}

	return try1;
}

public static Calendar parseIso8601DateTimeStringToCal(String isoDate, TimeZone tz) {
	// The returned Calendar is in the default zone, not tz; only the instant is read in tz.
	return Util.getCalendarFromTimeInMillis(parseIso8601DateTimeStringToMs(isoDate, tz));
}

public static long parseIso8601DateTimeStringToMs(String isoDate, TimeZone tz) {
	return parseIso8601DateTimeString(isoDate, tz).getTime();
}

/**
 * @param duration
 * @return ISO 8601-formatted string representing a duration in milliseconds
 *         (same as Duration type in xsd)
 */
public static String formatIso8601DurationString(long duration) {
	final StringBuffer b = new StringBuffer();

	if (duration < 0) {
		b.append('-');
		duration = -duration;
	}

	b.append('P');

	// Sub-second milliseconds are dropped. 'T' and the seconds part are always written: 0 gives
	// "PT0S", 3600000 gives "PT1H0S", and 90061000 gives "P1DT1H1M1S".
	final long durationSeconds = duration / 1000;
	int s = (int) (durationSeconds % 60);
	long sm = durationSeconds / 60;
	int min = (int) (sm % 60);
	long smh = sm / 60;
	int h = (int) (smh % 24);
	long d = (int) (smh / 24);

	if (d > 0) {

		b.append(d).append('D');
	}

	b.append('T');

	if (h > 0) {

		b.append(h).append('H');
	}

	if (min > 0) {

		b.append(min).append('M');
	}

	b.append(s).append('S');

	return b.toString();
}

/**
 * @param durationString
 *            ISO 8601 duration (ex: P1DT2H3M4S), with an optional leading sign
 * @return duration in milliseconds decoded from the duration string
 */
public static long parseIso8601DurationStringToMs(String durationString) {
	long result = 0L;
	long partCount = 0L;
	boolean negative = false;
	int state = 0;
	for (int i = 0; i < durationString.length(); ++i) {
		char c = durationString.charAt(i);
		switch (state) {
		// Without a sign, control falls through into case 1, so the same character is checked as
		// the 'P'.
		case 0: // optional sign
			if (c == '-' || c == '+') {
				negative = c == '-';
				state = 1;
				break;
			}
			// no sign: 'P' expected right away
		case 1: // 'P' expected
			if (c != 'P') {
				throw new G3WatchdogException(G3WatchdogException.NO_LOG,
						"Duration string (%s) must start with 'P'",
						durationString);
			}
			state = 2;
			break;
		// 'T' is accepted anywhere a part may start and changes nothing: 'M' always means minutes,
		// never months. Y and W parts and fractions such as "1.5S" are rejected.
		case 2: // first digit of a duration part (or the 'T' separator) expected
			if (!Character.isDigit(c)) {
				if (c != 'T') {
					throw new G3WatchdogException(G3WatchdogException.NO_LOG,
							"Numeric char expected in duration string '%s' at position %d",
							durationString, i);
				}
				break;
			}
			partCount = Character.digit(c, 10);
			state = 3;
			break;

		case 3: // next digit or unit mark expected
			if (Character.isDigit(c)) { // next digit in part value
				partCount = partCount * 10 + Character.digit(c, 10);
				break;
			}
			switch (c) {
			case 'D': // Day => ms
				result += MS_PER_DAY * partCount;
				break;
			case 'H': // Hour => ms
				result += MS_PER_HOUR * partCount;
				break;
			case 'M': // Minute => ms
				result += MS_PER_MIN * partCount;
				break;
			case 'S': // Second => ms
				result += 1000L * partCount;
				break;
			default:
				throw new G3WatchdogException(G3WatchdogException.NO_LOG,
						"D,H,M,or S expected in duration string '%s' at position %d",
						durationString, i);
			}
			state = 2; // another part expected
			break;
		default:
			break;
		}
	}
	// Only state 2 means every number was closed by a unit. An empty string ends in state 0 and
	// throws; "P" alone returns 0. Example: "P1DT2H3M4S" gives 86400000 + 7200000 + 180000 + 4000
	// = 93784000 ms.
	if (state != 2) {
		throw new G3WatchdogException(G3WatchdogException.NO_LOG,
				"Unexpected EOL in duration string '%s'", durationString);
	}
	return negative ? -result : result;
}

/**
 * @param arr
 * @return array elements as "string1, string2, string3"
 */
public static String objArrayToString(Object[] arr) {
	// Strips the brackets of Arrays.toString. An empty array gives "", and a null one gives the
	// text "null".
	return (arr == null) ? "null" : Arrays.toString(arr).substring(1,
			Arrays.toString(arr).length() - 1);
}

/**
 * @param l
 * @return list elements as "string1, string2, string3"
 */
public static String objListToString(List<?> l) {
	// Relies on List.toString wrapping the elements in brackets, as the standard collections do.
	return (l == null) ? "null" : l.toString().substring(1, l.toString()
			.length() - 1);
}

/**
 * @param arr
 * @return array as elements "1, 2, 3"
 */
public static String intArrayToString(int[] arr) {
	StringBuffer sb = new StringBuffer();
	for (int i : arr) {
		if (sb.length() > 0) {
			sb.append(", ");
		}
		sb.append(Integer.toString(i));
	}
	return sb.toString();
}

/**
 * Parse strings using current Locale
 */
public static float parseFloat(String source) {
	try {
		// NumberFormat.parse reads a leading number and ignores the rest, so "12abc" gives 12.
		// ParseException is rethrown as NumberFormatException, as Float.parseFloat would throw.
		return numberFormat.get().parse(source).floatValue();
	} catch (ParseException e) {
		throw new NumberFormatException(e.getMessage());
	}
}

public static double parseDouble(String source) {
	try {
		return numberFormat.get().parse(source).doubleValue();
	} catch (ParseException e) {
		throw new NumberFormatException(e.getMessage());
	}
}


public static String getStackTrace(Throwable t) {
	final StringWriter writer = new StringWriter();
	t.printStackTrace(new PrintWriter(writer, true));
	return writer.getBuffer().toString();
}

/**
 * Return supported translation codes in the order of the available locales.
 * Uses both ISO language and country codes when needed (ex: "zh-TW",
 * "zh-CN").
 * 
 * @return array of supported language codes
 */
public static synchronized String[] getSupportedLanguageCodes() {
    if (supportedLanguages == null) {
        final List<String> supportedLanguagesList = new ArrayList<>();
        final String[] orderedLanguages = { "bg", "ca", "cs", "da", "de", "el-GR",
                "en", "es", "fr", "he", "hi", "hr", "hu", "in", "it", "iw",
                "ja", "ko", "lt", "lv", "mr", "nb", "nl", "pl", "pt-BR",
                "pt-PT", "ro", "ru", "si-LK", "sk", "sl", "sr", "sv", "tr",
                "uk", "zh-CN", "zh-TW"};
        // Sorted only so binarySearch below works. Output order comes from the available locales,
        // not from this array.
        Arrays.sort(orderedLanguages);
        final Map<String, String> madeLangList = new HashMap<>();
        final Locale[] locales = Locale.getAvailableLocales();
        final List<Locale> localeList = new ArrayList<>();
        localeList.add(new Locale("si", "LK"));	// always include si-LK
        for (Locale locale : locales) {
            localeList.add(locale);
        }
        for (Locale locale : localeList) {
            String lang = getLanguageCodeForLocale(locale);
            if (!madeLangList.containsKey(lang)) {
                // Matching is on the exact code: "en" is added only if a locale with no country is
                // available, since "en-US" is not in the list.
                if (Arrays.binarySearch(orderedLanguages, lang) >= 0) {
                    supportedLanguagesList.add(lang);
                }
                madeLangList.put(lang, null);
            }
        }
        supportedLanguages = supportedLanguagesList.toArray(new String[supportedLanguagesList.size()]);
    }
    return supportedLanguages;
}

/**
 * Return translation language names (ex: "Français", "简体中文", "中国傳統的"),
 * sorted alphabetically
 * 
 * @return names of the languages of getSupportedLanguageCodes()
 */
public static synchronized String[] getSupportedLanguageNames() {
	if (languageNames == null) {
		List<String> namesList = new ArrayList<String>();
		langNameToCodeMap = new Hashtable<String, String>();
		for (String lang : getSupportedLanguageCodes()) {
			String langName = getLanguageNameForCode(lang);
			namesList.add(langName);
			langNameToCodeMap.put(langName, lang);
		}
		// Natural String order by UTF-16 code unit, not locale collation.
		// getSupportedLanguageNameIndexForLanguageCode binary-searches this same order.
		Collections.sort(namesList);
		languageNames = (String[]) namesList.toArray(new String[namesList
				.size()]);
	}
	return languageNames;
}

/**
 * 
 * @param name
 *            language name (ex: "Nederlands", "Français")
 * @return corresponding language code (ex: nl, fr)
 */
public static String getSupportedLanguageCodeForName(String name) {
	// langNameToCodeMap is filled by the static initializer; name must match one of the
	// getSupportedLanguageNames strings exactly.
	return langNameToCodeMap.get(name);
}

/**
 * 
 * @param code
 *            language code (ex: fr, en,...)
 * @return index to correct language name in getSupportedLanguageNames()
 */
public static int getSupportedLanguageNameIndexForLanguageCode(String code) {
	String name = getLanguageNameForCode(code);
	// Falls back to the name without its parenthesised part, so "Name (Country)" becomes "Name".
	// binarySearch's negative insertion point is turned into -1.
	int idx = Arrays.binarySearch(languageNames, name);
	if (idx < 0) {
		name = name.replaceAll("\\([^\\(]*\\)", "").trim();
		idx = Arrays.binarySearch(languageNames, name);
	}
	return idx < 0 ? -1 : idx;
}

/**
 * 
 * @param index
 *            index pointing to language in language name list (see
 *            getSupportedLanguageNames())
 * @return language code (see getSupportedLanguageCodes())
 */
public static String getSupportedLanguageCodeForIndexInLanguageNames(int index) {
	// index must come from the getSupportedLanguageNames array.
	final String name = languageNames[index];
	return langNameToCodeMap.get(name);
}


/**
 * @param langCode
 *            language code (see getSupportedLanguageCodes)
 * @return Corresponding language name (ex: "Letzeburgesch" for lb)
 */
public static String getLanguageNameForCode(String langCode) {
	Locale locale = getLocaleForLanguageCode(langCode);
	String name = capitalize(locale.getDisplayLanguage(locale), locale);
	// Codes with a country part show the country in parentheses, named in the language itself.
	if (langCode.length() > 2) {
		String country = locale.getDisplayCountry(locale);
		if (country.length() > 0) {
			name = String.format("%s (%s)", name, country);
		}
	}
	if (langCode.equals("he") || langCode.equals("iw")) {
		// Very confusing for hebrew: Hebrew (he), Hebrew (iw):
		// => set as: Hebrew (iw)
		name = String.format("%s (%s)", name, langCode);
	}
	return name;
}

/**
 * @param locale
 * @return "language[-country]" (ex: en-US)
 */
public static String getLanguageCodeForLocale(Locale locale) {
	StringBuffer sb = new StringBuffer(locale.getLanguage());
	String country = locale.getCountry();
	if (country.length() > 0) {
		// map zh-Hans to zh-CN and zh-Hant to zh-TW
		if (country.equals("HANS")) {
			country = "CN";
		} else if (country.equals("HANT")) {
			country = "TW";
		}
		sb.append('-').append(country);

	}
	return sb.toString();
}

public static String getCurrentLanguageCode(Context context){
	Configuration config = context.getResources().getConfiguration();
	Locale locale = config.locale;
	if(locale == null){
		locale = Locale.getDefault();
		if(locale == null){
			locale = Locale.US;
		}
		Log.w(TAG, String.format("Current locale is null => assume %s", locale));
	}
	return Util.getLanguageCodeForLocale(locale);
}


/**
 * Containing "[language]-[country]" buffer (ex: en-US), return corresponding
 * Locale (ex: Locale("en", "US")
 * 
 * @param lang
 *            language code
 * @return corresponding Locale ([language]-[country])
 */
public static Locale getLocaleForLanguageCode(String lang) {
	Locale locale;
	int length = lang.length();
	if (length > 2) {
		// Codes must be "ll" or "ll-CC". The asserts are not checked unless assertions are
		// enabled.
		assert lang.charAt(2) == '-' && length == 5;
		String language = lang.substring(0, 2);
		String country = lang.substring(3);
		locale = new Locale(language, country);
	} else {
		assert length == 2;
		locale = new Locale(lang);
	}
	return locale;
}

public static void setLocaleForApp(Context context, String languageCode) {
	Locale locale = getLocaleForLanguageCode(languageCode);
	// The JVM default locale, the resource configuration and the cached formatters are updated in
	// that order. humanizeBytes and the first-day-of-week default read Locale.getDefault().
	Locale.setDefault(locale);
	Resources res = context.getResources();
	Configuration config = res.getConfiguration();
	config.locale = locale;
	res.updateConfiguration(config, res.getDisplayMetrics());
	onLocaleChanged(locale);
}

public static String[] getFirstDayOfWeekNames() {
	return getFirstDayOfWeekNames(currentLocale);
}

/**
 * @param locale
 * @return localized name of first week names, see firstDayOfWeekCodes for
 *         order of codes
 */
public static String[] getFirstDayOfWeekNames(Locale locale) {
	DateFormatSymbols dfs = new DateFormatSymbols(locale);
	String[] names = dfs.getWeekdays();
	String[] result = new String[firstDayOfWeekCodes.length];
	for (int i = 0; i < firstDayOfWeekCodes.length; ++i) {
		// The result follows firstDayOfWeekCodes: Saturday, Sunday, Monday.
		result[i] = names[firstDayOfWeekCodes[i]];
	}
	return result;
}

public static int getIndexOfNameForFirstDayOfWeekCode(int code) {
	for (int i = 0; i < firstDayOfWeekCodes.length; ++i) {
		if (code == firstDayOfWeekCodes[i]) {
			return i;
		}
	}
	// Days other than Saturday, Sunday and Monday have no entry.
	return -1;
}

public static int getFirstDayOfWeekCodeForIndex(int index) {
	return firstDayOfWeekCodes[index];
}

/* --------------------------------------------------------------------------
 * Cryptography Util:
 * ------------------------------------------------------------------------ */

public static byte[] computeSha1Digest(String plaintext, String salt) {
	try {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// The plaintext bytes are followed by the salt bytes, so swapping the arguments changes
		// the digest. The salt uses the platform default charset, which is UTF-8 on Android.
		digest.update(plaintext.getBytes("UTF-8"));
		digest.update(salt.getBytes());
		return digest.digest();
	} catch (Exception ex) {
		throw new G3WatchdogException(ex,TAG, "Can't calculate digest");
	}
}

public static String computeSha1DigestAsHexString(String plaintext, String salt) {
	return byteArrayToHexString(computeSha1Digest(plaintext, salt));
}

public static boolean checkSha1Digest(String refHexString, String plaintext, String salt) {
	byte[] answer = computeSha1Digest(plaintext, salt);
	byte[] expected = hexStringToByteArray(refHexString);
	// Compares raw bytes, so the letter case of the reference hex string does not matter.
	return Arrays.equals(answer, expected);
}

final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

public static String byteArrayToHexString(byte[] bytes) {
	char[] hexChars = new char[bytes.length * 2];
	for ( int j = 0; j < bytes.length; j++ ) {
		// Masking avoids sign extension: (byte)0xA0 is -96, and -96 >>> 4 on an int would be a
		// huge index. Output is uppercase with two characters per byte, so {0x0F, 0xA0} gives
		// "0FA0".
		int v = bytes[j] & 0xFF;
		hexChars[j * 2] = hexArray[v >>> 4];
		hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	}
	return new String(hexChars);
}

public static byte[] hexStringToByteArray(String s) {
	// Expects an even number of hex digits in either case. An odd length throws at charAt(i+1). A
	// non-hex character makes Character.digit return -1, which is not rejected.
	int len = s.length();
	byte[] data = new byte[len / 2];
	for (int i = 0; i < len; i += 2) {
		data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
				+ Character.digit(s.charAt(i+1), 16));
	}
	return data;
}

/* --------------------------------------------------------------------------
 * 3gw files (permanent private files):
 * ------------------------------------------------------------------------ */

/**
 * @param context
 *            Context with which to perform the writing
 * @return 3gw dir where all files are stored
 */
public static File get3gwFilesDir(Context context) {
	return context.getFilesDir();
}

/**
 *
 * @param context
 *            Context with which to perform the writing
 * @param filename
 *            Name of file in 3gw dir
 * @return File path with context.getFilesDir()
 */
public static File get3gwFilePath(Context context, String filename) {
	return new File(get3gwFilesDir(context), filename);
}

/**
 * Write a string to a file in the 3gw dir
 * 
 * @param context
 * @param filename
 * @param string
 * @return false if writing to file failed
 */
public static boolean writeTo3gwFile(Context context, String filename,
		String string, boolean append) {
	return writeToFile(get3gwFilePath(context, filename), string, append);
}

public static boolean writeTo3gwFile(Context context, String filename,
		String string) {
	return writeTo3gwFile(context, filename, string, false);
}

public static String readFrom3gwFile(Context context, String filename) {
	return readFromFile(get3gwFilePath(context, filename));
}


/**
 * Write a string to an app private file
 */
public static boolean writeTo3gwPrivateFile(Context context, String filename, String string, boolean append) {
	boolean ok = false;
	// Only IOException is caught; other exceptions reach the caller.
	try {
		OutputStreamWriter writer = open3gwPrivateFileForWrite(context, filename, append);
		try {
			writer.write(string);
		} finally {
			writer.close();
		}
		ok = true;
	} catch (IOException ignore) {
	}
	return ok;
}

public static boolean writeTo3gwPrivateFile(Context context, String filename,
		String string) {
	return writeTo3gwPrivateFile(context, filename, string, false);
}

public static boolean appendTo3gwPrivateFile(Context context,
		String filename, String string) {
	return writeTo3gwPrivateFile(context, filename, string, true);
}

public static OutputStreamWriter open3gwPrivateFileForWrite(Context context,
		String filename, boolean append) throws FileNotFoundException {
	final int mode = append ? Context.MODE_PRIVATE | Context.MODE_APPEND
			: Context.MODE_PRIVATE;
	// openFileOutput takes a bare name. A name with a path separator throws
	// IllegalArgumentException, which writeTo3gwPrivateFile does not catch.
	final FileOutputStream os = context.openFileOutput(filename, mode);
	return new OutputStreamWriter(os);
}

public static String readFrom3gwPrivateFile(Context context, String filename) {
	return readFromFile(new File(context.getFilesDir(), filename));
}

/**
 * @param path
 * @return file content, or null if reading or closing the file failed
 */
public static String readFromFile(String path) {
	BufferedReader reader = null;
	try {
		String text;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n". CRLF becomes LF, and a file without a
				// final newline gains one. An empty file gives "".
				sb.append(line).append("\n");
			}
			text = sb.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return text;
	} catch (Exception ex) {
		// null covers a missing file, a read error and a failed close alike.
		return null;
	}
}

public static String readFromFile(File path) {
	return readFromFile(path.getAbsolutePath());
}

/**
 * @param path A file path
 * @param string A string to write to the file
 * @param append A flag indicating if the string is to be appended/added to the file
 * @return true if the file was written and closed, false if any problem encountered
 */
public static boolean writeToFile(String path, String string, boolean append) {
	FileOutputStream fos = null;
	try {
		try {
			fos = new FileOutputStream(path, append);
			// Always UTF-8, unlike open3gwPrivateFileForWrite, whose writer uses the platform
			// default charset.
			fos.write(string.getBytes(Charset.forName("UTF-8")));
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		// true only after close succeeds; a failing close also yields false.
		return true;
	} catch (Exception ex) {
		return false;
	}
}

public static boolean writeToFile(File path, String string, boolean append) {
	return writeToFile(path.getAbsolutePath(), string, append);
}

/**
 * Delete the directory, including all of its content
 * @param dir: the starting directory
 */
public static void deleteDir(File dir) {
    File[] subFiles = dir.listFiles();
    if (subFiles != null) {
	    for (File subPath : subFiles) {
	        // Children go first because File.delete fails on a non-empty directory. For a plain
	        // file, listFiles returns null and the file is just deleted. Failures are not
	        // reported.
	        deleteDir(subPath);
	    }
    }
    dir.delete();
}

static {
	// Runs last in class initialization, after the explicit "= null" initializers above. If moved
	// before them, those assignments would wipe the caches filled here.
	// getSupportedLanguageCodeForName and the index lookups read langNameToCodeMap and
	// languageNames without a null check and depend on this.
	Util.getSupportedLanguageCodes();
	Util.getSupportedLanguageNames();
}
}

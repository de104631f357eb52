/*
 * Static helpers used across the app for screen checks, short-lived dialogs and notifications,
 * text and size formatting, version comparison, calendar arithmetic, ISO 8601 date and duration
 * conversion, and locale lists. Date and number formatters are not thread safe, so each lives in a
 * ThreadLocal slot built from the shared LOCALE. setLocale changes LOCALE, the calling thread's
 * formatters and the weekday and duration-unit caches together. The toast dialog, hourglass
 * fragment and progress dialog are each held in one static reference, and timed dismissals go
 * through one lazily created Handler. The locale code and display-name tables are built by the
 * static block at the end, and the index lookups read those tables directly.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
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

import net.cyronor.android.g3watchdogpro.AppConstants;
import net.cyronor.android.g3watchdogpro.AppGlobals;
import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;

public class Util2 {
	/**
	 * Shared UTC zone; the alias below is the same instance, so the two compare equal by identity.
	 */
	public static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
	public static final TimeZone UTC_ZONE_ALIAS = UTC_ZONE;
	/**
	 * Calendar fixed at epoch millisecond 0 in UTC; it relies on UTC_ZONE being set above, since
	 * static fields initialize in textual order. It is one shared mutable instance, so a caller
	 * that changes it changes it for every other user.
	 */
	public static final Calendar EPOCH_CALENDAR = getCalendarAt(0, UTC_ZONE);
    public static final Calendar CUTOFF_CALENDAR = Calendar.getInstance();// = 01/06/2009
    static {
        CUTOFF_CALENDAR.set(2009, 5, 1, 0, 0);
    }

    /**
     * Groups 1 to 3 capture the three numeric parts, group 4 an optional '-' qualifier and group 5
     * an optional '_' suffix. matches() requires the whole string to fit, e.g. "1.2.3-beta2" or
     * "1.2.3_x"; a greedy group 4 also swallows any '_' text that follows the qualifier.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(
	"(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?(_.+)?");

    /**
     * Locale tables start null and are filled once by getSupportedLocaleCodes and
     * getLocaleDisplayNames; LOCALE_NAME_TO_CODE maps each display name back to its tag.
     */
    private static String LOCALE_CODES[]= null;
    private static String LOCALE_DISPLAY_NAMES[]= null;
    private static Map<String, String> LOCALE_NAME_TO_CODE= null;

    // Week day order: Saturday, Sunday then Monday
    private static int WEEK_DAY_ORDER[]= { Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY };
			
	/**
	 * Weekday names from DateFormatSymbols, indexed by Calendar day constants 1 to 7 with index 0
	 * empty; setLocale clears it so the next read uses the new locale.
	 */
	private static String WEEKDAY_NAMES[]= null;

	/**
	 * -1 means unset; getFirstDayOfWeek then computes it from the default locale, unless
	 * setFirstDayOfWeekCache has stored a value first.
	 */
	private static int FIRST_DAY_OF_WEEK_CACHE= -1;

	/**
	 * Locale behind every formatter below and the weekday names; it starts as the JVM default and
	 * changes only through setLocale.
	 */
	static Locale LOCALE= Locale.getDefault();

	// Date and number formats are not thread safe: one instance per thread
	private static final ThreadLocal<DateFormat> SHORT_DATE = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			// initialValue runs once per thread on its first get(), so each thread captures LOCALE
			// as it is at that moment; the same holds for every formatter slot below.
			return DateFormat.getDateInstance(DateFormat.SHORT, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> MEDIUM_DATE = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.MEDIUM, LOCALE);
		}
	};


	private static final ThreadLocal<DateFormat> LONG_DATE = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.LONG, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> FULL_DATE = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.FULL, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> MEDIUM_DATE_LONG_TIME = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.LONG, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> LONG_DATE_LONG_TIME = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.LONG, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> LONG_DATE_SHORT_TIME = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.SHORT, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> MEDIUM_DATE_MEDIUM_TIME = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.MEDIUM, LOCALE);
		}
	};

	private static final ThreadLocal<DateFormat> SHORT_DATE_SHORT_TIME = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT, LOCALE);
		}
	};

	private static final ThreadLocal<SimpleDateFormat> ISO_DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			// Locale.US keeps the digits ASCII whatever the user's locale is. The pattern has
			// milliseconds but no zone designator, because each caller sets the zone before
			// formatting or parsing.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		}
	};

	private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	private static final ThreadLocal<NumberFormat> KB_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			// "0.#" keeps at most one decimal and drops it when zero, e.g. 1.0 gives "1 KB" and
			// 1.46 gives "1.5 KB". The separator follows the default locale, so it may be a comma.
			return new DecimalFormat("0.# KB");
		}
	};

	private static final ThreadLocal<NumberFormat> MB_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			// Up to two decimals, e.g. 1.456 gives "1.46 MB"; the short variants below keep one.
			return new DecimalFormat("0.## MB");
		}
	};

	private static final ThreadLocal<NumberFormat> MB_FORMAT_SHORT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			return new DecimalFormat("0.# MB");
		}
	};

	private static final ThreadLocal<NumberFormat> GB_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			return new DecimalFormat("0.## GB");
		}
	};

	private static final ThreadLocal<NumberFormat> GB_FORMAT_SHORT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			return new DecimalFormat("0.# GB");
		}
	};
	
	private static final ThreadLocal<NumberFormat> NUMBER_FORMAT = new ThreadLocal<NumberFormat>() {
		@Override
		protected final NumberFormat initialValue() {
			// Replaced for the calling thread by setLocale, like the date formatters.
			return NumberFormat.getNumberInstance(LOCALE);
		}
	};

	/**
	 * Non-null while an hourglass dialog from showProgressDialog is up; showProgressDialog skips
	 * showing another while it is set.
	 */
	private static HourglassDialog progressDialog= null;
	private static HourglassDialogFragment hourglassFragment = null;
	
	// Dialog approach
	private static Dialog toastDialog = null;
	
	// DialogFragment approach
	private static ToastDialogFragment toastFragment = null;
	
	/**
	 * Created on the first toast call. A no-argument Handler binds to the creating thread's
	 * Looper, so every timed dismissal runs on that thread.
	 */
	private static Handler handler = null;

	/**
	 * Stores the first day of the week used by getStartOfWeek and getCurrentWeekdayName. Those use
	 * it both as a Calendar day constant and as an array index, so it must be 1 to 7; storing -1
	 * brings back the locale default on the next read.
	 */
	public static synchronized void setFirstDayOfWeekCache(int value) {
		FIRST_DAY_OF_WEEK_CACHE = value;
	}

	public static Locale getLocale() {
		return LOCALE;
	}
	
	/**
	 * True for a 240x320 portrait display ((int)(320 * 0.75f) is 240) or for the 320x240 landscape
	 * case below.
	 */
	public static boolean isQvgaScreen(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return
			(isPortrait(context) && display.getWidth() == (int) (320 * 0.75f) && display.getHeight() == 320)
			|| isLandscapeQvgaScreen(context);
	}

	/**
	 * Display size is compared in raw pixels, so only an exact 320x240 landscape display matches.
	 */
	public static boolean isLandscapeQvgaScreen(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return isLandscape(context) && display.getWidth() == (int) (320 * 1.00f) && display.getHeight() == (int) (240 * 1.00f);
	}
		
	private static int getOrientation(Context context) {
		Resources res = context.getResources();
		return res.getConfiguration().orientation;
	}

	public static boolean isLandscape(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait(Context context) {
		return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Density is the scale from dp to pixels, e.g. 1.5 on a screen where 1 dp is 1.5 px.
	 */
	public static float getDisplayDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	// To convert dp units to pixel units
	public static float dpToPx(Context context, float dp) {
		// Example: 10 dp at density 1.5 gives 15 px; pxToDp below divides the same way.
		float density = getDisplayDensity(context);
		return dp * density;
	}

	// To convert pixel units to dp units
	public static float pxToDp(Context context, float px) {
		return px / getDisplayDensity(context);
	}
	
	// Task affinities of known third party launchers
	private static String LAUNCHER_TASK_AFFINITIES[]= { 
		"com.sec.android.app.twlauncher",
		"com.sec.android.app.launcher",
		"com.gtp.nextlauncher"
	};
	
	// Sorted for binary search
	static { Arrays.sort(LAUNCHER_TASK_AFFINITIES); }
	
	/**
	 * Null until the first isNotKnownLauncher call; after that the result is kept for the life of
	 * the process, so a change of home app is not seen.
	 */
	private static Boolean launcherCheckCache= null;
	
	/**
	 * Resolves the default home activity and looks up its task affinity in the sorted list above.
	 * Returns true when that affinity is absent from the list and false when it is listed. It also
	 * returns true when nothing resolves or the affinity is null, because result keeps its initial
	 * value in those cases.
	 */
	public static boolean isNotKnownLauncher(Context context) {
		if (launcherCheckCache == null) {
			boolean result = true;
			// Before API level 14 the lookup is skipped and the launcher counts as known, so the
			// method returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				PackageManager pm= context.getPackageManager();
				Intent i= new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				ResolveInfo ri= pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (ri != null && ri.activityInfo != null) {
					String affinity= ri.activityInfo.taskAffinity;
					if (affinity != null) {
						// binarySearch returns a negative index when the key is absent, which
						// works only because the static block sorted the array.
						result= Arrays.binarySearch(LAUNCHER_TASK_AFFINITIES, affinity) < 0;
					}
				}
			} else {
				// Before ICS: assume it is a known launcher
				result= false;
			}
			launcherCheckCache= result;
		}
		
		return launcherCheckCache;
	}
	
	/**
	 * Get y offset to apply to center a text vertically in a rectangle.
	 */
	public static float getTextVerticalCenterOffset(Paint paint, RectF r) {
		// Ascent is negative, so descent minus ascent is the full glyph height. Example: top 0,
		// height 100, ascent -20, descent 5 gives height 25 and a baseline at 0 + 62.5 - 5 = 57.5.
		// The glyphs then span 37.5 to 62.5, centered on 50.
		float fontSize= paint.descent() - paint.ascent();
		return r.top + (fontSize + r.height()) / 2 - paint.descent();
	}
	
	/**
	 * Shows text in a no-title DialogFragment and closes it after durationMs. Only one toast
	 * fragment exists at a time: a new call dismisses the previous one first. Being synchronized,
	 * it shares the Util2.class monitor with the dismissal runnable.
	 */
	@SuppressLint("CommitTransaction")
	public synchronized static void showToastDialog(SherlockFragmentActivity activity, String text, long durationMs) {
		if (handler == null) {
			// Handler creation throws on a thread with no Looper; the toast is then silently not
			// shown and the handler stays null for a later call.
			try {
				handler= new Handler();
			} catch (Exception e) {
				return;
			}
		}
		
		dismissToastDialog();
		
		// Any fragment still attached under the same tag is removed in the same transaction that
		// shows the new one, so two copies never stack up.
		FragmentManager fm= activity.getSupportFragmentManager();
		FragmentTransaction ft= fm.beginTransaction();
		
        Fragment prev = fm.findFragmentByTag("holoToastDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back pop the toast like any dialog
        // fragment.
        ft.addToBackStack(null);
	
        toastFragment = ToastDialogFragment.newInstance(text);
        toastFragment.show(ft, "holoToastDialog");
		
		// The timer closes this toast only, not a newer one shown meanwhile.
		final ToastDialogFragment shownToast= toastFragment;
		// The runnable compares by identity, so a toast replaced before its delay ran out is not
		// dismissed by the older timer.
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (Util2.class) {
					if (toastFragment == shownToast) dismissToastDialog();
				}
			}
		}, durationMs);
	}
	
	public static void showToastDialog(SherlockFragmentActivity activity, int resId, long durationMs) {
		showToastDialog(activity, activity.getString(resId), durationMs);
	}

	/**
	 * dismiss() may throw, for instance once the activity state is saved; the error is ignored and
	 * the reference is cleared either way, so later calls start fresh.
	 */
	public synchronized static void dismissToastDialog() {
		if (toastFragment != null) {
			try {
				toastFragment.dismiss();
			} catch (Exception e) { }
			toastFragment= null;
		}		
	}	
	
	/**
	 * Dialog-based variant of showToastDialog for a plain Context. It inflates the toast layout
	 * into a Dialog and closes it after durationMs, falling back to a system Toast when the dialog
	 * cannot be shown.
	 */
	private static synchronized void showToast(Context context, String text, long durationMs) {
		if (handler == null) {
			try {
				handler= new Handler();
			} catch (Exception e) {
				return;
			}
		}
		
		// Only one dialog toast is kept; the previous one is cancelled before the field is
		// overwritten.
		dismissToast();
		
		toastDialog= new Dialog(context);
		LayoutInflater inflater= toastDialog.getLayoutInflater();
		View panel = inflater.inflate(R.layout.toast, null);
		TextView tv= (TextView) panel.findViewById(R.id.tvMessage);
		tv.setText(text);
		toastDialog.setContentView(panel);

		// When show() fails, the field is cleared and a LENGTH_LONG system Toast is tried instead,
		// ignoring durationMs. No timer is posted in that case.
		try {
			toastDialog.show();
		} catch (Exception e) {
			toastDialog= null;
			try {
				// Fall back on standard toast
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			} catch (Exception e2) {
				// Too bad...
			}
			
			return;
		}

		final Dialog shownToast= toastDialog;
		// Same identity check as showToastDialog, so only the toast created by this call is
		// cancelled.
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (Util2.class) {
					if (toastDialog == shownToast) dismissToast();
				}
			}
		}, durationMs);
	}
	
	/**
	 * Shows the localized "cancelled" string through the dialog toast for the given duration.
	 */
	public static void showCancelledToast(Context context, long duration) {
		showToast(context, context.getString(R.string.cancelled), duration);
	}

	
	/**
	 * cancel() errors are swallowed and the field cleared, so calling this with nothing shown does
	 * nothing.
	 */
	public synchronized static void dismissToast() {
		if (toastDialog != null) {
			try {
				toastDialog.cancel();
			} catch (Exception e) { }
			
			toastDialog= null;
		}
	}

	public static void showAlertDialog(Context context, String format, Object... args) {
		showAlertDialog(context, null, format, args);
	}
	
	/**
	 * A null context is ignored; otherwise this builds an app-icon dialog whose OK button calls
	 * listener, which may be null.
	 */
	public static void showAlertDialog(final Context context, OnClickListener listener, final String format, final Object... args) {
		if (context != null) {
			showIconDialog(context, R.drawable.app_icon, listener, format, args);
		}
	}
	
	public static void showAlertDialog(Context context, int resId, Object... args) {
		// The resource string is formatted with args first and then passed as the single "%s"
		// argument. A '%' inside the result is therefore not read a second time as a format code.
		showAlertDialog(context, "%s", context.getString(resId, args));
	}
	
    public static void showAlertDialog(Context context, OnClickListener listener, int resId, Object... args) {
		showAlertDialog(context, listener, "%s", context.getString(resId, args));
	}

	private static void showIconDialog(Context context, int iconrId, OnClickListener listener, String format, Object... args) {
		// AlertDialog with the given icon, the app name as title and one neutral OK button. Any
		// failure while building or showing is logged at warning level and not rethrown.
		try {
			new AlertDialog.Builder(context)
			.setIcon(iconrId)
			.setTitle(R.string.appName)
			.setNeutralButton(android.R.string.ok, listener)
			.setMessage(String.format(format, args))
			.show();
		} catch (Exception e) {
			// Log.isLoggable lets the log tag's level setting silence this message.
			if (Log.isLoggable("3gwp.Util", Log.WARN)) {			
				Log.w("3gwp.Util", String.format("_alertDialog(): failed to build AlertDialog: %s", e));
			}
		}
	}
	
	public static void showInfoDialog(Context context, String format, Object... args) {
		showInfoDialogWithListener(context, null, format, args);
	}
	
    /**
     * Shares the null-context check of showAlertDialog but uses the info icon.
     */
    private static void showInfoDialogWithListener(Context context, OnClickListener listener, String format, Object... args) {
    	if (context != null) {
    		showIconDialog(context, R.drawable.info, listener, format, args);
    	}
    }
    
    public static void showInfoDialog(Context context, int resId, Object... args) {
    	showInfoDialogWithListener(context, null, "%s", context.getString(resId, args));
    }
	
    /**
     * Shows a formatted tip string as an info dialog; listener runs when OK is pressed.
     */
    public static void showClickHeaderTip(Context context, OnClickListener listener, Object... args) {
    	showInfoDialogWithListener(context, listener, "%s", context.getString(R.string.ubaClickHdrTip, args));
    }		
    
    /**
     * Same as showAlertDialog with the warning icon.
     */
    public static void showWarningDialog(Context context, final OnClickListener listener, final String format, final Object... args) { 
    	if (context != null) {
    		showIconDialog(context, R.drawable.warning, listener, format, args);
    	}
    }
    
    public static void showWarningDialog(Context context, int resId, Object... args) {
    	showWarningDialog(context, null, "%s", context.getString(resId, args));
    }
    
    /**
     * Posts notification id 1000 with a red app icon and a null ticker. A tap opens a dialog
     * activity showing tickerText, parsed as HTML. The 3-argument postNotification also uses id
     * 1000, so each replaces the other.
     */
    public static void showProblemNotification(Context context, CharSequence tickerText) {
		final CharSequence contentTitle= context.getText(R.string.g3wProblem);
		final CharSequence contentText = context.getText(R.string.clickForDetails);
		Spanned spanned= Html.fromHtml(tickerText.toString());
		PendingIntent pendingIntent= null;
		if (spanned != null) {
			// The pre-holo activity class is chosen below API level 11; otherwise the holo one.
			Class cls = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
					// No action bar: no holo theme
					UtilDialogActivityPreHolo.class :
					UtilDialogActivityHolo.class;
			Intent i = new Intent(context, cls);
			i.putExtra("text", spanned);
			// FLAG_CANCEL_CURRENT drops any earlier pending intent for the same activity, so a tap
			// always shows the latest text and not an old extra.
			pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// If the HTML parse gave null, pendingIntent is still null here and postNotification swaps
		// in an empty broadcast.
		Util2.postNotification(context, 1000, R.drawable.app_icon_red, null, contentTitle, contentText, pendingIntent);
    }
    
    /**
     * Builds an auto-cancelling, non-ongoing notification stamped with the current time and posts
     * it under id. A later post with the same id replaces it. contentText is run through
     * Html.fromHtml, so it must not be null.
     */
    public static void postNotification(Context context, int id, int iconRid, 
			CharSequence tickerText, CharSequence contentTitle, CharSequence contentText, PendingIntent pendingIntent) {
		// Zero or negative resource ids fall back to the app icon.
		if (iconRid <= 0) {
			iconRid= R.drawable.app_icon;
		}
		
		Bitmap bitmap= null;
		try {
			// Decoding failures are ignored; the bitmap then stays null.
			bitmap= BitmapFactory.decodeResource(context.getResources(), iconRid);
		} catch (Exception e) { }
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder
			.setOngoing(false)
			.setWhen(System.currentTimeMillis())
			.setTicker(tickerText)
			.setContentTitle(contentTitle)
			.setContentText(Html.fromHtml(contentText.toString())).setAutoCancel(true);
		// The small icon is set only when the resource decoded as a bitmap, and the large icon
		// only when AppConstants.sdkVersion is above 13.
		if (bitmap != null) {
			builder.setSmallIcon(iconRid);
			if (AppConstants.sdkVersion > 13) {
				builder.setLargeIcon(bitmap);
			}
		}
        if (pendingIntent == null) {
    		// With no intent supplied, an empty broadcast is used. Tapping then only clears the
    		// notification, thanks to auto-cancel.
    		pendingIntent =  PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        }
        builder.setContentIntent(pendingIntent);

        // getNotification() is the support builder's call that produces the Notification object.
        Notification notification = builder.getNotification(); 
		
		NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}
	    
	public static void postNotification(Context context, int id, int iconRid, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		// Always passes an empty broadcast as the content intent.
		postNotification(context, id, iconRid, tickerText, contentTitle, contentText, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	}
	
	public static void postNotification(Context context, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
		// Uses id 1000 and the normal app icon.
		postNotification(context, 1000, R.drawable.app_icon, tickerText, contentTitle, contentText);
	}

	/**
	 * Not synchronized: it relies on being called from one thread. A second call while a dialog is
	 * up keeps the existing one.
	 */
	public static void showProgressDialog(Context context) {
		if (progressDialog == null) {
			progressDialog = HourglassDialog.show(context);
		}
	}

	/**
	 * Errors from dismiss() are ignored so the reference is always cleared.
	 */
	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) { }
			progressDialog = null;
		}
	}
	
	/**
	 * Shows the frameless hourglass fragment unless one is already referenced. Any stale fragment
	 * under the same tag is removed first, and the transaction goes on the back stack.
	 */
	public static void showHourglassFragment(SherlockFragmentActivity activity) {
		// DialogFragment approach
		if (hourglassFragment == null) {
			FragmentManager fm= activity.getSupportFragmentManager();
			FragmentTransaction ft= fm.beginTransaction();
 
	        Fragment prev = fm.findFragmentByTag("holoHourglassDialog");
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);
	        
	        hourglassFragment = HourglassDialogFragment.newInstance();
	        hourglassFragment.show(ft, "holoHourglassDialog");
		}
	}
	
	/**
	 * Dismiss errors are ignored and the reference cleared, so the next showHourglassFragment call
	 * creates a new fragment.
	 */
	public static void dismissHourglassFragment() {
		if (hourglassFragment != null) {
			try {
				hourglassFragment.dismiss();
			} catch (Exception e) { }
			hourglassFragment= null;
		}		
	}

	/**
	 * Dialog fragment that shows the message inflated from toast_dialog; showToastDialog creates
	 * and dismisses it.
	 */
	public static final class ToastDialogFragment extends SherlockDialogFragment {
		private String messageText;
		
		/**
		 * The text travels in the arguments Bundle and not a field, so the framework can restore
		 * it when it recreates the fragment.
		 */
		public static ToastDialogFragment newInstance(String text) {
			ToastDialogFragment frag = new ToastDialogFragment();
			Bundle args = new Bundle();
			args.putString("text", text);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reads back the "text" argument stored by newInstance; a fragment created any other
			// way has no arguments, and this line would fail.
			messageText= getArguments().getString("text");
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view= inflater.inflate(R.layout.toast_dialog, container, false);
			TextView tv= (TextView) view.findViewById(R.id.tvText);
			tv.setText(messageText);
			return view;
		}		
	}
	
	/**
	 * Frameless dialog fragment that shows the hourglass_dialog layout; showHourglassFragment
	 * manages its one instance.
	 */
	public static final class HourglassDialogFragment extends SherlockDialogFragment {
		public static HourglassDialogFragment newInstance() {
			return new HourglassDialogFragment();
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
				
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view= inflater.inflate(R.layout.hourglass_dialog, container, false);
			return view;
		}		
	}

	private static final class HourglassDialog extends Dialog {
		private HourglassDialog(Context context) {
			super(context, R.style.hourGlass);
		}

		/**
		 * Builds an indeterminate ProgressBar at wrap-content size inside a hourGlass-styled
		 * dialog and shows it at once. The caller must keep the returned dialog to dismiss it.
		 */
		public static HourglassDialog show(Context context) {
			HourglassDialog dialog = new HourglassDialog(context);

			ProgressBar progressBar= new ProgressBar(context);
			progressBar.setIndeterminate(true);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.addContentView(progressBar, params);

			dialog.show();

			return dialog;
		}
	}
	
	/**
	 * Up to 200 chars are returned as they are. Above that, the first 200 are kept plus "...".
	 */
	public static String truncateForDisplay(String message) {
		// Example: a 250-character message becomes its first 200 characters plus "...", 203 in
		// all.
		return
			message.length() <= 200 ?
			message : message.substring(0, 200) + "...";
	}

	/**
	 * Example: ("ab", 3, "-") gives "ab-ab-ab"; times of zero or less gives "".
	 */
	public static String repeatString(String s, int times, String delim) {
		StringBuffer result= new StringBuffer();
		for (int i= 0; i < times; ++i) {
			if (i > 0) {
				result.append(delim);
			}
			result.append(s);
		}

		return result.toString();
	}
	
	/**
	 * Discard any leading and trailing '"'.
	 */
	public static String stripQuotes(String text) {
		// Example: "\"\"abc\"" gives "abc"; a string of only quotes, or an empty string, returns
		// "".
		int i= 0;
		int len= text.length();
		while (i < len && text.charAt(i) == '\"') {
			++i;
		}
		
		if (i == len) {
			return "";
		}
		
		int j= len - 1;
		// The j > i bound stops the backward scan before the first kept character, so at least one
		// character always remains.
		while (j > i && text.charAt(j) == '\"') {
			--j;
		}
		
		return text.substring(i, j + 1);
	}
	
	/**
	 * Convenience method to format a string containing HTML tags using the specified format arguments.
	 * This way it is possible to use '%s', etc...in HTML templates.
	 *
	 * @see java.lang.String#format
	 *
	 * @param resId   the string
	 * @param formatArgs   the parameters
	 */
	public static Spanned formatHtml(Context context, int resId, Object... formatArgs) {
	   // String.format runs before the HTML parse, so argument text containing '<' or '&' is
	   // parsed as markup too.
	   return Html.fromHtml(String.format(context.getString(resId), formatArgs));
	}

	/**
	 * Convenience method to format a string containing HTML tags using the specified format arguments.
	 * This way it is possible to use '{0}', etc...in HTML templates.
	 *
	 * @see java.text.MessageFormat#format
	 *
	 * @param resId   the string
	 * @param formatArgs   the parameters
	 */
	public static Spanned formatHtmlMessage(Context context, int resId, Object... formatArgs) {
		// MessageFormat treats a single quote as an escape character, so literal apostrophes in
		// the resource template must be doubled.
		return Html.fromHtml(MessageFormat.format(context.getString(resId), formatArgs));
	}
	
	/**
	 * Sizes use powers of 1024 and the sign is handled separately. Examples: 512 gives "512 B",
	 * 1536 gives "1.5 KB", 3,000,000 gives "2.86 MB", and -1536 gives "-1.5 KB".
	 */
	public static String formatFileSize(long size) {		
	    boolean negate= size < 0;
	    if (negate) {
	        size= -size;
	    }
	    String result;
	    if (size < 1024) {
            result= String.format("%d B", size);
	    } else if (size < 1024 * 1024) {
            result= KB_FORMAT.get().format(size / 1024.);
	    } else if (size < 1024 * 1024 * 1024) {
            result= MB_FORMAT.get().format(size / (1024. * 1024.));
	    } else {
            result= GB_FORMAT.get().format(size / (1024. * 1024. * 1024));
	    }
	    
	    return negate ? "-" + result : result;
	}

	/**
	 * Same thresholds as formatFileSize, with one decimal for MB and GB, e.g. 3,000,000 gives "2.9
	 * MB".
	 */
	public static String formatFileSizeCompact(long size) {		
	    boolean negate= size < 0;
	    if (negate) {
	        size= -size;
	    }
	    String result;
	    if (size < 1024) {
            result= String.format("%d B", size);
	    } else if (size < 1024 * 1024) {
            result= KB_FORMAT.get().format(size / 1024.);
	    } else if (size < 1024 * 1024 * 1024) {
            result= MB_FORMAT_SHORT.get().format(size / (1024. * 1024.));
	    } else {
            result= GB_FORMAT_SHORT.get().format(size / (1024. * 1024. * 1024));
	    }
	    
	    return negate ? "-" + result : result;
	}
	
	/**
	 * Fits the number part into fixedWidth minus one minus the unit length. Example with width 6:
	 * 1,000,000 bytes is "976.56 MB"... no: it is 976.5625 KB, formatted "976.6 KB". The limit is
	 * 6 - 1 - 2 = 3, so "%.1f" still gives "976.6" and "%.0f" gives "977", for "977 KB".
	 */
	public static String formatFileSizeWithWidth(long size, int fixedWidth) {
		assert fixedWidth >= 6;
		int maxNumLen = fixedWidth - 1;
		// formatFileSize always puts one space between number and unit, so the split yields
		// exactly two parts.
		String parts[] = formatFileSize(size).split(" ", 2);
		String numberPart = parts[0];
		String unitPart = parts[1];
		maxNumLen -= unitPart.length();
		if (numberPart.length() > maxNumLen) {
			// A comma decimal separator from the locale is turned into a point so parseDouble
			// accepts it. String.format below then uses the default locale's separator again.
			double num = Double.parseDouble(numberPart.replace(',', '.'));
			numberPart = String.format("%.1f", num);
			if (numberPart.length() > maxNumLen) {
				numberPart = String.format("%.0f", num);
			}
		}
		StringBuffer buff= new StringBuffer(numberPart);
		buff.append(' ');
		buff.append(unitPart);

		return buff.toString();
	}
			
	/**
	 * Unit names loaded from resources on first use and cleared by setLocale. Index 0 is the
	 * singular day and 1 the plural; 2, 3 and 4 are used for hours, minutes and seconds.
	 */
	private static String DURATION_UNITS_LONG[]= null;
	
    /**
     * Formats a duration as days, hours, minutes and seconds with localized unit names.
     * 
     * @param durationMs duration in milliseconds
     * @return humanized duration string
     */
    public static String humanizeDuration(Context context, long durationMs) {
    	if (DURATION_UNITS_LONG == null) {
    		DURATION_UNITS_LONG= context.getResources().getStringArray(R.array.durationUnits1);
    	}
    	// Splits the duration into whole seconds, minutes and hours within their unit, plus total
    	// days. Example: 90,061,000 ms gives d=1, h=1, min=1, sec=1.
    	int sec= (int) ((durationMs / 1000) % 60);
    	int min= (int) ((durationMs / (1000 * 60)) % 60);
    	int h= (int) ((durationMs / (1000 * 60 * 60)) % 24);
    	int d= (int) ((durationMs / (1000 * 60 * 60 * 24)));

    	StringBuffer timeStr= new StringBuffer();
 
    	// Only days pick singular or plural; hours, minutes and seconds always use one name each.
    	if (d > 0) {
    		timeStr
    		.append(d).append(" ")
    		.append(DURATION_UNITS_LONG[d == 1 ? 0 : 1]).append(" ");
    	}
    	
    	if (h > 0) {
    		timeStr
    		.append(h).append(" ")
    		.append(DURATION_UNITS_LONG[2]).append(" ");
    	}
    	
    	if (min > 0) {
    		timeStr
    		.append(min).append(" ")
    		.append(DURATION_UNITS_LONG[3]).append(" ");
    	}
    	
    	// Zero parts are skipped, but seconds print when nothing else did, so 0 ms gives "0" plus
    	// the seconds unit.
    	if (sec > 0 || timeStr.length() == 0) {
    		timeStr
    		.append(sec).append(" ")
    		.append(DURATION_UNITS_LONG[4]);
    	}
    	
    	return timeStr.toString();
    }
    
	private static String DURATION_UNITS_SHORT[]= null;

	/**
	 * Formats a duration in its largest unit (days, hours, minutes or seconds) with one decimal.
	 */
	public static String humanizeDurationShort(Context context, long durationMs) {
    	// Resource strings are read through the current Context once and reused until setLocale
    	// clears them.
    	if (DURATION_UNITS_SHORT == null) {
    		DURATION_UNITS_SHORT= context.getResources().getStringArray(R.array.durationUnits2);
    	}
    	if (DURATION_UNITS_SHORT == null) {
    		Log.w(
    			"3gwp.Util",
    			"humanizeDurationMsShort: Unable to load durationUnits2 resource (null) => English version taken");
    		// English fallback laid out as singular/plural pairs: indexes 0-1 days, 2-3 hours, 4-5
    		// minutes, 6-7 seconds.
    		DURATION_UNITS_SHORT= new String[] { "day", "days", "hour", "hours", "mn", "mn", "sec", "secs" };
    	}
    	
    	long seconds= durationMs / 1000;

    	float days= seconds / 86400f;
    	
    	// Only the largest non-zero unit is shown, with one decimal. The 1.05 bound makes any
    	// value that rounds to "1.0" singular: 1.04 days prints "1" with the singular unit, and
    	// 1.5 days prints "1.5" with the plural one.
    	if (days >= 1) {
    		return String.format(
    			"%s %s",
    			stripTrailingZero(String.format("%.1f", days)),
    			DURATION_UNITS_SHORT[days < 1.05 ? 0 : 1]);
    	}
    	
    	// Hours come from the remainder after whole days, though the days branch above has already
    	// returned for any whole day. Example: 5,400,000 ms is 5400 s, giving 1.5 hours and "1.5"
    	// with the plural hours unit.
    	long remainingSeconds= seconds % (3600 * 24);
    	
    	float hours= remainingSeconds / 3600f;
    	if (hours >= 1) {
    		return String.format(
    			"%s %s",
    			stripTrailingZero(String.format("%.1f", hours)),
    			DURATION_UNITS_SHORT[hours < 1.05 ? 2 : 3]);
    	}
    	
    	long secondsInHour= remainingSeconds % 3600;

    	float minutes= secondsInHour / 60f;
    	if (minutes >= 1) {
    		return String.format(
    			"%s %s",
    			stripTrailingZero(String.format("%.1f", minutes)),
    			DURATION_UNITS_SHORT[minutes < 1.05 ? 4 : 5]);
    	}
    	
    	long secondsInMinute= secondsInHour % 60;
    	// Under a minute, whole seconds are printed with no decimal; 0 and 1 take the singular
    	// unit.
    	return String.format("%d %s", secondsInMinute, DURATION_UNITS_SHORT[secondsInMinute < 1.05 ? 6 : 7]);
    }
	
	/**
	 * Handles both '.' and ',' separators, since "%.1f" follows the default locale, e.g. "2,0"
	 * becomes "2".
	 */
	private static String stripTrailingZero(String s) {
		return s.endsWith(".0") || s.endsWith(",0") ? s.substring(0, s.length() - 2) : s;
	}

	//====================================================================
	// App
	//====================================================================

	static public AppInfo getAppInfo() {
		return AppGlobals.APP_INFO;
	}
	
	static public String getAppVersion(Context context) {
		// Delegates to the shared APP_INFO object using the given Context.
		return AppGlobals.APP_INFO.getVersionName(context);
	}
	
	/**
	 * Drops the qualifier and suffix, e.g. "1.2.3-beta2" gives "1.2.3". A name that does not fit
	 * VERSION_PATTERN throws LoggedException.
	 */
	static public String getAppVersionNumber(Context context) { 
		String versionName= AppGlobals.APP_INFO.getVersionName(context);
		Matcher m= VERSION_PATTERN.matcher(versionName);
		if (!m.matches()) {
			throw new LoggedException("3gwp.Util", "Can't parse version (%s)", versionName);
		}

		// Ignore suffix
		return String.format("%s.%s.%s", m.group(1), m.group(2), m.group(3));
	}

	/**
	 * Both versions become fixed-width strings, so plain String.compareTo orders them; the result
	 * is negative, zero or positive like compareTo.
	 */
	private static int compareVersionsWith(String v1, String v2, boolean includeSuffix) {
		return normalizeVersion(v1, includeSuffix).compareTo(normalizeVersion(v2, includeSuffix));
	}

	/**
	 * Compare 2 n.n.n or n.n.n-qualifier versions such as "0.1.3" < "0.1.5-rc2",
	 * "0.1.4-alpha3" < "0.1.4-rc1", "0.1.4-rc1" < "0.1.4".
	 */
	public static int compareVersions(String v1, String v2) {
		return compareVersionsWith(v1, v2, true);
	}

	/**
	 * Compare versions after stripping qualifier if any
	 */
	public static int compareVersionsNoSuffix(String v1, String v2) {
		return compareVersionsWith(v1, v2, false);
	}

	/**
	 * Example: "0.1.5-rc2" becomes "000.001.005-D2" and "0.1.4" becomes "000.001.004-Z". Each
	 * numeric part is zero-padded to three digits, so the string order matches number order only
	 * while each part is below 1000.
	 */
	private static String normalizeVersion(String version, boolean includeSuffix) {
		Matcher m= VERSION_PATTERN.matcher(version);
		if (!m.matches()) {
			throw new LoggedException("3gwp.Util", "Can't parse version (%s)", version);
		}
		
		long major, minor, revision;
		String suffix;
		try {
			major= Long.valueOf(m.group(1));
			minor= Long.valueOf(m.group(2));
			revision= Long.valueOf(m.group(3));
			
			if (includeSuffix) {
				suffix= m.group(4);
				// Qualifier words become letters that sort dev < alpha < beta < rc. "-Z" for a
				// plain release sorts after all of them, because 'Z' is greater than 'A' to 'D'.
				suffix= suffix != null ?
						suffix
						.replace("dev", "A")
						.replace("alpha", "B")
						.replace("beta", "C")
						.replace("rc", "D")
					: "-Z"; // No suffix: sorts after any qualifier
			} else {
				suffix= "";
			}
		} catch (NumberFormatException e) {
			// Long.valueOf fails only if a digit run is too long for a long; that case is rethrown
			// as LoggedException like a pattern mismatch.
			throw new LoggedException(e, "3gwp.Util", "Can't parse version (%s)", version);
		}
		
		return
			String.format(
					"%03d.%03d.%03d%s",
					major, minor, revision, suffix);
	}
    
	//====================================================================
	// Date and time
	//====================================================================
   
    /**
     * Get a calendar in the time zone used for the given network type.
     */
    public static Calendar getCalendarForPeriod(NetworkType nt) {
    	// Returns the current time in the zone that getTimeZoneForPeriod yields for this network
    	// type.
    	return Calendar.getInstance(getTimeZoneForPeriod(nt));
    }
    
    public static TimeZone getTimeZoneForPeriod(NetworkType nt) {
    	// Reads the zone from the settings manager instance for the given network type; the assert
    	// runs only when assertions are enabled.
    	SettingsManager sm = SettingsManager.requireInstance();
    	assert sm != null;
		TimeZone zone= sm.getTimeZoneForUsageNow(nt);
		return zone;
    }
    
    public static String formatGmtOffset(TimeZone zone) {
    	// Uses the offset in effect right now, including daylight saving, and truncates to whole
    	// hours. +5:30 gives "GMT+5", and a zero offset gives "GMT+0".
    	return String.format("GMT%+d", zone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
    }

    public static Calendar getStartOfMonth(Calendar cal) {
    	// Works on a copy: truncateToDay clones, then year, month and day 1 are set, so the
    	// caller's calendar is unchanged.
    	Calendar start= truncateToDay(cal);
		int month= cal.get(Calendar.MONTH);
		start.set(cal.get(Calendar.YEAR), month, 1);
	
		return start;
    }
    
    public static Calendar getStartOfMonth(TimeZone zone) {
    	return getStartOfMonth(Calendar.getInstance(zone));
    }
    
    /**
     * Compute the start of the week containing the given date.
     */
    public static Calendar getStartOfWeek(Calendar cal) {
    	// Finds how many days back the first day of the week lies. Example with Monday (2) first:
    	// on Wednesday (4) beg is -2; on Sunday (1) beg is +1, which the check turns into -6, back
    	// to the previous Monday.
    	int today= cal.get(Calendar.DAY_OF_WEEK);
    	int beg= getFirstDayOfWeek() - today;
    	if (beg > 0) {
    		beg-= 7;
    	}
    	
    	// The offset is applied to a midnight-truncated copy, so the result is 00:00 on the week's
    	// first day in the calendar's zone.
    	Calendar c= truncateToDay(cal);
    	c.add(Calendar.DATE, beg);
    	
    	return c;
    }
    
    public static Calendar getStartOfWeek(TimeZone zone) {
    	return getStartOfWeek(Calendar.getInstance(zone));
    }
    
    /**
     * Uses the JVM default locale, not LOCALE, so it can differ after setLocale until the default
     * also changes.
     */
    public static int computeFirstDayOfWeek() {
    	Locale l= Locale.getDefault();
        Calendar c= Calendar.getInstance(l);

        int baseWeekday= c.getFirstDayOfWeek();
        String country= l.getCountry();
        if (country.equals("DK") || country.equals("SE")) {
        	baseWeekday= Calendar.MONDAY;
        }
        
        return baseWeekday;
    }

	private static int getFirstDayOfWeek() {
		if (FIRST_DAY_OF_WEEK_CACHE == -1) {
			FIRST_DAY_OF_WEEK_CACHE= computeFirstDayOfWeek();
			// Logged at error level because getStartOfWeek and getCurrentWeekdayName normally
			// expect the value to be set through setFirstDayOfWeekCache beforehand.
			Log.e("3gwp.Util", String.format("getFirstDayOfWeek: firstDayOfWeekCache unitialized => take default(%d) for current locale", FIRST_DAY_OF_WEEK_CACHE));
		}
		return FIRST_DAY_OF_WEEK_CACHE;
	}
	
	/**
	 * Returns the localized name of the configured first day of the week; the names are cached
	 * until setLocale clears them.
	 */
	public static synchronized Object getCurrentWeekdayName() {
		if (WEEKDAY_NAMES == null) {
			DateFormatSymbols fs= new DateFormatSymbols(LOCALE);
			WEEKDAY_NAMES= fs.getWeekdays();
		}
		
		// getWeekdays is indexed by Calendar constants (SUNDAY is 1), so the first-day value maps
		// straight to its name.
		return WEEKDAY_NAMES[getFirstDayOfWeek()];
	}
	
	/**
	 * Saturday and Sunday are the weekend days whatever the locale.
	 */
	public static boolean isWeekend(Calendar cal) {
		int dayOfWeek= cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}
    
	/**
	 * Reset last four(4) fields in a calendar: hour, minute, second and millisecond.
	 */
	public static Calendar truncateToDay(Calendar cal) {
		// Cloning keeps the caller's calendar and its zone unchanged; the copy is midnight of the
		// same day in that zone.
		Calendar c= (Calendar) cal.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}
    
    /**
     * Uses the default time zone, so the day boundary follows the device's current zone.
     */
    public static long truncateToDay(long timeMillis) {
		Calendar c= Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		c= truncateToDay(c);
		return c.getTimeInMillis();
    }
    
	/**
	 * Midnight of today in the given zone.
	 */
	public static Calendar truncateToDay(TimeZone zone) {
		return truncateToDay(Calendar.getInstance(zone));
	}

    /**
     * Return start of next day (default time zone) in epoch milliseconds
     * @param msec
     * @return
     */
	public static long getNextDayStart(long msec) {
		Calendar c= Calendar.getInstance();
		c.setTimeInMillis(msec);
		// Calendar is lenient by default, so hour 24 rolls over to 00:00 of the following day;
		// e.g. any time on one day gives that day's following midnight in the default zone.
		c.set(Calendar.HOUR_OF_DAY, 24);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		return c.getTimeInMillis();
	}

	/**
	 * Check if 2 values are the same day (days cut at local midnight in the default time zone).
	 * 
	 * @param value1
	 * @param value2
	 * @return
	 */
	public static boolean isSameDay(long value1, long value2) {
		// Both instants are truncated in the default zone, so two times just either side of local
		// midnight are different days even if only a second apart.
		return truncateToDay(value1) == truncateToDay(value2);
	}

	/**
	 * Compute start of period containing date <code>d</code>.
	 * 
	 * @param d target date
	 * @param periodType quota period type
	 * @param quotaPeriod number of period units
	 * @param planStart plan start
	 * @return
	 */
	public static Calendar getPlanStart(Calendar d, int periodType, int quotaPeriod, Calendar planStart) {
		// d is compared with the current time in its own zone; a future target date throws.
		if (d.after(Calendar.getInstance(d.getTimeZone()))) {
			throw new LoggedException("3gwp.Util", "getStartOfPlanForDate: target date out of range: %s", formatMediumDate(d));
		}

		// Preserve time of day
		int hour= planStart.get(Calendar.HOUR_OF_DAY);
		int minute= planStart.get(Calendar.MINUTE);

		// The search starts from planStart's midnight and works backward; the hour and minute
		// saved above are put back at the end.
		Calendar start= truncateToDay(planStart);

		int interval, field;
		// The ONE case steps by days, the TWO case by weeks of seven days, and the THREE case by
		// months; quotaPeriod sets how many units make one cycle.
		switch (periodType) {
		case SettingsManager.QuotaPeriodType.ONE:
			interval= quotaPeriod;
			// A one-day cycle starts on the target date itself, so the caller's own calendar
			// object is returned, not a copy.
			if (interval == 1) {
				// Requested date is cycle start
				return d;
			}
			field= Calendar.DAY_OF_MONTH;
			break;

		case SettingsManager.QuotaPeriodType.TWO:
			interval= quotaPeriod * 7;
			field= Calendar.DAY_OF_MONTH;
			break;

		case SettingsManager.QuotaPeriodType.THREE:
			interval= quotaPeriod;
			field= Calendar.MONTH;
			break;

		default:
			// Unknown period type
			interval= 0;
			field= 0;
			break;
		}

		// Steps back one cycle at a time until the start is no longer after d. Example, monthly
		// with one month: planStart the 15th two months after d's month at 08:30, d the 20th. It
		// moves back two months to the 15th of d's month and returns it at 08:30. A planStart
		// already at or before d is returned with no steps.
		while (start.after(d)) {
			start.add(field, -interval);
		}
		
		// Restore time
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, minute);

		return start;
	}	

    //----------------------------------------------
    // Date and time formatting
    //
    
	public static Calendar getCalendarAt(long millis, TimeZone tz) {
		// Calendar in the given zone set to an absolute epoch instant.
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(millis);
		return cal;
	}
	
	/**
	 * Formats the current time in LOCALE's short time style and treats a trailing "AM" or "PM" as
	 * a 12-hour clock; locales with other markers count as 24-hour.
	 */
	public static boolean is24HourClock() {
		Date now= new Date();
	    TimeZone tz= TimeZone.getDefault();
		DateFormat f= DateFormat.getTimeInstance(DateFormat.SHORT, LOCALE);
		f.setTimeZone(tz);
		String hourTxt= f.format(now);
		return !(hourTxt.endsWith("AM") || hourTxt.endsWith("PM"));
	}
    
    /**
     * Synchronized on top of the per-thread formatter. The zone is set from the calendar on each
     * call, because the thread's formatter keeps whatever zone the previous call left; all the
     * formatters below follow the same pattern.
     */
    synchronized public static String formatShortDate(Calendar cal) {
    	DateFormat f= SHORT_DATE.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }
    
    synchronized public static String formatShortDateTime(Calendar cal) {
    	DateFormat f= SHORT_DATE_SHORT_TIME.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }

	synchronized public static String formatMediumDate(Calendar cal) {
    	DateFormat f= MEDIUM_DATE.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }

    synchronized public static String formatMediumDateTime(Calendar cal) {
    	DateFormat f= MEDIUM_DATE_MEDIUM_TIME.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }

    /**
     * Wraps the instant in a calendar for tz and reuses the calendar overload, so the output is in
     * that zone.
     */
    synchronized public static String formatMediumDateTime(long msec, TimeZone tz) {
    	return formatMediumDateTime(getCalendarAt(msec, tz));
    }

    synchronized public static String formatDateTimeLongTime(Calendar cal) {
    	DateFormat f= MEDIUM_DATE_LONG_TIME.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }
    
    synchronized public static String formatLongDateLongTime(Calendar cal) {
    	DateFormat f= LONG_DATE_LONG_TIME.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }
    
    synchronized public static String formatLongDateShortTime(Calendar cal) {
    	DateFormat f= LONG_DATE_SHORT_TIME.get();
    	TimeZone tz= cal.getTimeZone();
    	f.setTimeZone(tz);
    	return f.format(cal.getTime());
    }
    
    /**
     * Format the time of day in short style.
     * 
     * @param cal
     * @return
     */
    public static String formatTime(Calendar cal) {
    	// Builds a fresh formatter on each call instead of using a ThreadLocal slot; it still uses
    	// LOCALE and the calendar's zone.
    	DateFormat timeFormat= DateFormat.getTimeInstance(DateFormat.SHORT, LOCALE);
    	TimeZone tz= cal.getTimeZone();
    	timeFormat.setTimeZone(tz);
    	return timeFormat.format(cal.getTime()); 
    }
    
	/**
	 * The date stays today in tz and only hour and minute are set, so a daylight-saving change
	 * today can shift the printed hour.
	 */
	public static String formatHourOfDay(int hourOfDay, TimeZone tz) {
		Calendar c= Calendar.getInstance(tz);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, 0);
		return formatTime(c);
	}
	    
    /**
     * Format a date as "d MMM yyyy", optionally followed by the time.
     * 
     * @return String
     */
    public static String formatDateWithOptionalTime(Calendar cal, boolean withTime) {
    	// Uses Android's text DateFormat with fixed day-month-year order and default-locale month
    	// names, so it ignores LOCALE's own date style.
    	String timePattern= withTime ? "d MMM yyyy kk:mm:ss" : "d MMM yyyy";
    	return (String) android.text.format.DateFormat.format(timePattern, cal);
    }
    
    public static String formatDateOnly(Calendar cal) {
    	return formatDateWithOptionalTime(cal, false);
    }
    
    
    //----------------------------------------------
    // ISO 8601 tools
    //   

    public static String formatIsoDateTime(long timeUtcEpochMillis, TimeZone zone) {
    	// The thread's ISO formatter is switched to zone before each use. The output has no zone
    	// designator, so reading it back needs the same zone.
    	SimpleDateFormat isoDateTimeFormat= ISO_DATE_TIME_FORMAT.get();
    	isoDateTimeFormat.setTimeZone(zone);
		return isoDateTimeFormat.format(timeUtcEpochMillis);
	}

    public static String formatIsoDate(long timeUtcEpochMillis, TimeZone zone) {
    	SimpleDateFormat isoDateFormat= ISO_DATE_FORMAT.get();
    	isoDateFormat.setTimeZone(zone);
		return isoDateFormat.format(timeUtcEpochMillis);
	}
 
	/**
	 * Full "yyyy-MM-dd'T'HH:mm:ss.SSS" text is tried first; on failure the input is read as a bare
	 * date and padded to midnight.
	 */
	private static Date parseIsoDateTime(String isoDateTime, TimeZone zone) {
    	SimpleDateFormat isoDateTimeFormat= ISO_DATE_TIME_FORMAT.get();
    	isoDateTimeFormat.setTimeZone(zone);
		try {
			return	isoDateTimeFormat.parse(isoDateTime);
		} catch (ParseException e) {
			// Try date only
			try {
				// Example: "2000-01-02" becomes "2000-01-02T00:00:00.000", so date-only strings
				// parse as midnight in zone.
				return	isoDateTimeFormat.parse(isoDateTime + "T00:00:00.000");
			} catch (ParseException e2) {
				throw new LoggedException(LoggedException.NO_TAG, "Invalid ISO8601 date ('%s')", isoDateTime);
			}
		}
	}
    
	/**
	 * Epoch milliseconds of the parsed value; invalid input throws LoggedException.
	 */
	public static long parseIsoDateTimeMillis(String isoDateTime, TimeZone zone) {
		return parseIsoDateTime(isoDateTime, zone).getTime();
	}

    
    
    //============================================
    // ISO 8601 durations
    //============================================

    /**
     * Convert elapsed time in milliseconds to an ISO 8601 like duration ("PnDTnHnMnS"),
     * starting with a '-' sign if negative.
     * 
     * @param elapsedTime elapsed time in milliseconds
     * @return duration string
     */
    public static String formatDurationIso(long elapsedTime) {
    	// Example: 3,723,000 ms gives "PT1H2M3S", 90,061,000 ms gives "P1DT1H1M1S", 0 gives
    	// "PT0S", and -1000 gives "-PT1S". Milliseconds below a second are dropped.
    	StringBuffer result= new StringBuffer();
    	
    	if (elapsedTime < 0) {
    		result.append('-');
    		elapsedTime= -elapsedTime;
    	}
    	
    	result.append('P');
    	
    	int sec= (int) ((elapsedTime / 1000) % 60);
    	int min= (int) ((elapsedTime / (1000 * 60)) % 60);
    	int h= (int) ((elapsedTime / (1000 * 60 * 60)) % 24);
    	int d= (int) ((elapsedTime / (1000 * 60 * 60 * 24)));
    	
    	if (d > 0) {
    		result.append(d).append('D');
    	}
    	
    	// 'T' and the seconds are always written, even when both are zero, while zero days, hours
    	// and minutes are left out.
    	result.append('T');
    	
    	if (h > 0) {
    		result.append(h).append('H');
    	}
    	
    	if (min > 0) {
    		result.append(min).append('M');
    	}
    	
    	result.append(sec).append('S');

    	return result.toString();
    }

    /**
     * Inverse method of formatDurationIso().
     * 
     * @param isoDuration duration string to convert
     * @return duration in milliseconds
     */
    public static long parseDurationIso(String isoDuration) {
    	// Single-pass parser. The state is 0 before an optional sign, 1 before 'P', 2 between
    	// units and 3 inside a digit run; time accumulates milliseconds.
    	long time= 0;
    	boolean negate= false;
    	int state= 0;
    	long n= 0;
    	for (int i= 0; i < isoDuration.length(); ++i) {
    		char c= isoDuration.charAt(i);
    		switch (state) {
			// A leading '+' or '-' is taken once. Any other first character falls through to state
			// 1, so it must itself be the 'P'.
			case 0:
				if (c == '-' || c == '+') {
					negate= (c == '-');
					state= 1;
					break;
				}
				// Fall through
			case 1:
				if (c != 'P') {
    	    		throw new LoggedException(LoggedException.NO_TAG, "Duration string (%s) must start with 'P'", isoDuration);
    	    	}
				state= 2;
				break;
				
			// Between units, 'T' is skipped wherever it appears and the next digit starts a
			// number. 'M' therefore always means minutes, even before 'T'.
			case 2:
				if (!Character.isDigit(c)) {
					if (c != 'T') {
						throw new LoggedException(LoggedException.NO_TAG, "Numeric char expected in duration string '%s' at position %d", isoDuration, i);
					}
					break;
				}
				n= Character.digit(c, 10);
				state= 3;
				break;
				
			// Digits extend n in base 10. A unit letter adds n times that unit in milliseconds and
			// returns to state 2, e.g. "P1DT2H3S" gives 86,400,000 + 7,200,000 + 3,000 =
			// 93,603,000.
			case 3:
				if (Character.isDigit(c)) {
					n= n * 10 + Character.digit(c, 10);
				} else {
					switch (c) {
					case 'D':
						time+= n * (1000 * 60 * 60 * 24);
						break;
						
					case 'H':
						time+= n * (1000 * 60 * 60);
						break;
						
					case 'M':
						time+= n * (1000 * 60);
						break;
						
					case 'S':
						time+= n * 1000;
						break;
						
					default:
						throw new LoggedException(LoggedException.NO_TAG, "D,H,M,or S expected in duration string '%s' at position %d", isoDuration, i);
					}
					state= 2;
				}
				break;
			}
    	}
    	
    	// Ending inside a number such as "PT5", or before 'P' as with "" or "-", throws. "P" or
    	// "PT" alone parse as 0.
    	if (state != 2) {
    		throw new LoggedException(LoggedException.NO_TAG, "Unexpected EOL in duration string '%s'", isoDuration);
    	}
    	
    	return negate ? -time : time;
    }

    //----------------------------------------------
    // Convenience short-hand array to string function(s)
    //   
    
    /**
     * Same as java.util.Arrays.toString, without the enclosing brackets.
     * @param array
     * @return
     */
	public static String arrayToString(Object[] array) {
		// Arrays.toString gives "[a, b]", and the brackets are cut off, giving "a, b"; an empty
		// array gives "". Arrays.toString(null) returns "null", which is passed through unchanged.
		String full = java.util.Arrays.toString(array);
		return array == null ? "null" : full.substring(1, full.length() - 1);
	}

	public static String listToString(List<?> array) {
		return arrayToString(array.toArray());
	}
	
	/**
	 * Comma-space separated, e.g. {1, 2, 3} gives "1, 2, 3"; an empty array gives "".
	 */
	public static String intArrayToString(int[] array) {
		StringBuffer b= new StringBuffer();
		for (int n : array) {
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append(Integer.toString(n));
		}
		
		return b.toString();
	}
	
	/**
	 * The delimiter is written only once the builder is non-empty, so leading empty strings add no
	 * delimiter, e.g. ["", "x"] gives "x".
	 */
	public static String joinStrings(Collection<String> coll, String delim) {
		StringBuilder b= new StringBuilder();
		for (String s : coll) {
			if (b.length() > 0) {
				b.append(delim);
			}
			b.append(s);
		}
		
		return b.toString();
	}
	
	public static String joinStrings(Collection<String> coll) {
		return joinStrings(coll, ",");
	}
	
	/**
	 * Collects the tags of the platform's available locales, plus si-LK listed first, that appear
	 * in SUPPORTED_LOCALE_TAGS. Each tag is kept once, in encounter order. The result is cached
	 * for the process.
	 */
	private static synchronized String[] getSupportedLocaleCodes() {
		if (LOCALE_CODES == null) {
			List<String> allTagSet= new ArrayList<String>();

			// Sorted for binary search
			Arrays.sort(AppGlobals.SUPPORTED_LOCALE_TAGS);

			// Tags already seen, so a tag produced by several locales is tested and added only
			// once.
			Map<String, Object> tagSet= new HashMap<String, Object>();
			List<Locale> list= new ArrayList<Locale>();
			list.add(new Locale("si", "LK"));
			for (Locale l : Locale.getAvailableLocales()) {
				list.add(l);
			}
			for (Locale l : list) {
				String tag= localeToTag(l);
				if (!tagSet.containsKey(tag)) {
					// The binary search needs the in-place sort above; that sort reorders the
					// shared AppGlobals array for every other user too.
					if (Arrays.binarySearch(AppGlobals.SUPPORTED_LOCALE_TAGS, tag) >= 0) {
						allTagSet.add(tag);
					}
					tagSet.put(tag, null);
				}
			}

			LOCALE_CODES= allTagSet.toArray(new String[allTagSet.size()]);
		}

		return LOCALE_CODES;
	}

	/**
	 * Builds the sorted display-name list and the name-to-tag map in one pass, so each name's
	 * index in LOCALE_DISPLAY_NAMES resolves back to its tag through the map.
	 */
	public synchronized static String[] getLocaleDisplayNames() {
		if (LOCALE_DISPLAY_NAMES == null) {
			List<String> nameSet= new ArrayList<String>();
			// If two tags yield the same display name, the list holds the name twice and the map
			// keeps the later tag.
			LOCALE_NAME_TO_CODE= new Hashtable<String, String>();
			for (String code : getSupportedLocaleCodes()) {
				String name= getLocaleDisplayName(code);
				nameSet.add(name);
				LOCALE_NAME_TO_CODE.put(name, code);
			}
			// Sorting lets findLocaleDisplayIndex binary-search the names; the map is keyed by
			// name, so it does not depend on order.
			Collections.sort(nameSet);
			LOCALE_DISPLAY_NAMES= nameSet.toArray(new String[nameSet.size()]);
		}

		return LOCALE_DISPLAY_NAMES;
	}
	
	/**
	 * Return index in display name array matching the given locale code.
	 * 
	 * @param localeCode
	 * @return -1 if locale code is unsupported
	 */
	public static int findLocaleDisplayIndex(String localeCode) {
		// Reads LOCALE_DISPLAY_NAMES directly, which the static block at the end has already
		// filled. Example: a "fr-FR" tag whose "Name (Country)" form is not listed is retried with
		// the parenthesized part removed, matching a plain language entry.
		String name= getLocaleDisplayName(localeCode); 
		int index= Arrays.binarySearch(LOCALE_DISPLAY_NAMES, name);
		if (index < 0) {
			// Strip optional country
			String strippedName= name.replaceAll("\\([^\\(]*\\)", "").trim();
			index= Arrays.binarySearch(LOCALE_DISPLAY_NAMES, strippedName);
		}
		return index < 0 ? -1 : index;
	}
	
	/**
	 * Return locale code corresponding to index in display name array.
	 * 
	 * @param displayIndex index in display name array
	 * @return
	 */
	public static String getLocaleCodeByIndex(int displayIndex) {
		// displayIndex must be a valid index in the sorted array, as returned by
		// findLocaleDisplayIndex; -1 or a larger value throws.
		String displayName= LOCALE_DISPLAY_NAMES[displayIndex];		
		return LOCALE_NAME_TO_CODE.get(displayName);
	}

	private static String getLocaleDisplayName(String localeCode) {
		Locale l= tagToLocale(localeCode);
		// The language name is shown in that language itself, with the first letter upper-cased
		// using the same locale's rules.
		String language= l.getDisplayLanguage(l);
	
		// Capitalize first letter
		language= language.substring(0, 1).toUpperCase(l) + language.substring(1);
	
		String result= language;
		
		// Add country name when the code has a country part
		if (localeCode.length() > 2) {
			String country= l.getDisplayCountry(l);
			if (country.length() > 0) {
				result= String.format("%s (%s)", language, country);
			}
		}
		
		// Both Hebrew codes get the code appended in parentheses, so the two entries stay distinct
		// when the sorted list is searched.
		if (localeCode.equals("he") || localeCode.equals("iw")) {
			// Hebrew may be coded "he" or "iw": show the code
			result= String.format("%s (%s)", result, localeCode);
		}
		
		return result;	
	}
	
	/**
	 * Produces "ll" or "ll-CC"; the HANS and HANT script-style country values map to CN and TW so
	 * they match the supported tag list.
	 */
	private static String localeToTag(Locale l) {
		StringBuffer tag= new StringBuffer(l.getLanguage());
		String country= l.getCountry();
		if (country.length() > 0) {
			if (country.equals("HANS")) {// Simplified (mainland China)
				country= "CN";
			} else if (country.equals("HANT")) {// Traditional (Taiwan)
				country= "TW";
			}
			tag.append('-').append(country);
		}
		return tag.toString();
	}
	
	public static String getCurrentLocaleTag(Context context) {
		Locale l= context.getResources().getConfiguration().locale;
		// Falls back to the JVM default, then to Locale.US, and logs which locale was assumed.
		if (l == null) {
			l= Locale.getDefault();
			if (l == null) {
				l= Locale.US;
			}
			Log.w("3gwp.Util", String.format("Current locale is null => assume %s", l));
		}
		
		return localeToTag(l);
	}	
	
	/**
	 * Accepts only two-letter codes or the five-character "ll-CC" form; the asserts check this
	 * only when assertions are enabled.
	 */
	private static Locale tagToLocale(String tag) {
		Locale l;
		int length= tag.length();
		if (length > 2) {
			assert tag.charAt(2) == '-' && length == 5;
			l= new Locale(tag.substring(0, 2), tag.substring(3));
		} else {
			assert length == 2;
			l= new Locale(tag);
		}
		
		return l;
	}
	
	/**
	 * Switches the app language. It sets the JVM default and the resources configuration, then
	 * LOCALE, then rebuilds the formatters and clears cached names. ThreadLocal.set replaces the
	 * formatters of the calling thread only.
	 */
	public static void setLocale(Context context, String tag) {
		Locale l= tagToLocale(tag);
		// Locale.setDefault also affects computeFirstDayOfWeek, getWeekdayNamesInOrder is
		// unaffected since it uses LOCALE, and the default-locale DecimalFormat size formats pick
		// it up only when first created on a thread.
		Locale.setDefault(l);
		Resources rs = context.getResources();  
		Configuration config = rs.getConfiguration();  
		config.locale = l;
		// updateConfiguration makes resource lookups such as the duration unit arrays resolve in
		// the new language.
		rs.updateConfiguration(config, rs.getDisplayMetrics());  
		
		LOCALE= l;
		
		// Update cache of pre-allocated formatters
		SHORT_DATE.set(DateFormat.getDateInstance(DateFormat.SHORT, LOCALE));
		MEDIUM_DATE.set(DateFormat.getDateInstance(DateFormat.MEDIUM, LOCALE));
		LONG_DATE.set(DateFormat.getDateInstance(DateFormat.LONG, LOCALE));
		FULL_DATE.set(DateFormat.getDateInstance(DateFormat.FULL, LOCALE));

		MEDIUM_DATE_LONG_TIME.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, LOCALE));
		LONG_DATE_LONG_TIME.set(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, LOCALE));
		LONG_DATE_SHORT_TIME.set(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, LOCALE));
		MEDIUM_DATE_MEDIUM_TIME.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, LOCALE));
		SHORT_DATE_SHORT_TIME.set(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LOCALE));

		NUMBER_FORMAT.set(NumberFormat.getNumberInstance(LOCALE));

		// Cleared under the class lock because getCurrentWeekdayName fills the array while holding
		// the same lock.
		synchronized (Util2.class) {
			WEEKDAY_NAMES= null;
		}
		
		// Reset duration caches
		DURATION_UNITS_SHORT= DURATION_UNITS_LONG= null;
	}

	/**
	 * Returns the localized names of Saturday, Sunday and Monday in that order, using LOCALE; this
	 * is the same order indexOfWeekDay and getWeekDayAt use.
	 */
	public static String[] getWeekdayNamesInOrder() {
		Locale l= Util2.getLocale();
		DateFormatSymbols fs= new DateFormatSymbols(l);
		String w[]= fs.getWeekdays();
		String result[]= new String[WEEK_DAY_ORDER.length];
		for (int i= 0; i < WEEK_DAY_ORDER.length; ++i) {
			result[i]= w[WEEK_DAY_ORDER[i]];
		}

		return result;
	}

	/**
	 * Return index of week day constant in local order
	 * 
	 * @param calendarDay
	 * @return -1 if not found
	 */
	public static int indexOfWeekDay(int calendarDay) {
		// Example: Calendar.SUNDAY gives 1, and any day outside the three listed, such as TUESDAY,
		// gives -1.
		for (int i= 0; i < WEEK_DAY_ORDER.length; ++i) {
			if (calendarDay == WEEK_DAY_ORDER[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Inverse of indexOfWeekDay; an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getWeekDayAt(int index) {
		return WEEK_DAY_ORDER[index];
	}

	// Build the locale caches eagerly
	static {
		// Runs after all the field initializers above, since static code runs in textual order, so
		// the "= null" initializers cannot wipe the tables afterwards. findLocaleDisplayIndex and
		// getLocaleCodeByIndex read the arrays directly and depend on this having run.
		getSupportedLocaleCodes();
		getLocaleDisplayNames();
	}
}

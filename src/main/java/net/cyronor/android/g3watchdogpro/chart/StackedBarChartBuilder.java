package net.cyronor.android.g3watchdogpro.chart;

import android.content.Context;
import android.content.res.TypedArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.error.LoggedException;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider;
import net.cyronor.android.g3watchdogpro.history.HistoryProvider.HistoryEntry;
import net.cyronor.android.g3watchdogpro.report.UsageReportsActivity;
import net.cyronor.android.g3watchdogpro.usage.Usage.NetworkType;
import net.cyronor.android.g3watchdogpro.usage.Usage.Period;
import net.cyronor.android.g3watchdogpro.util.Util2;

import org.achartengine.b.b;
import org.achartengine.c.c;

/**
 * Builds a stacked bar chart of history entries, one bar per entry, drawing each entry's total
 * bytes with its received bytes stacked over it.
 */
public class StackedBarChartBuilder {

	private int backgroundColor, labelColor, receivedColor, transmittedColor;

	public org.achartengine.a_2 buildChart(Context ctx, List<HistoryEntry> entries,
			Period period, NetworkType networkType, int rows, TimeZone tz) {
 
		// Theme colors (indexes in the History styleable)
		TypedArray a = ctx.getTheme().obtainStyledAttributes(R.styleable.History);
		backgroundColor = a.getColor(17, 0);
		labelColor = a.getColor(18, 0);
		transmittedColor = a.getColor(19, 0);
		receivedColor = a.getColor(20, 0);
		a.recycle();
		
		// Series titles
		String[] titles = { ctx.getString(R.string.transmitted), ctx.getString(R.string.received) };
		final int MAX_ROWS = 500;
		assert entries.size() <= MAX_ROWS;
		// Fixed-size arrays: rows must not exceed MAX_ROWS, or the unit conversion loop below
		// overruns them. Rows past the last entry stay 0.
		double[] rxValues = new double[MAX_ROWS];
		double[] totalValues = new double[MAX_ROWS];

		// Example: rows = 30 gives ymax = 30.6, so the last bar is not clipped.
		double ymax = rows * 1.02;             // add some margin (< 1 row) 

		int row = 0; long maxBytes = -1;

		for (HistoryEntry entry : entries) {
			if (row >= rows) break;
			long rxBytes, txBytes;
			switch (networkType) {
			case LOCAL:
				rxBytes = entry.localRxBytes;
				txBytes = entry.localTxBytes;
				break;
			case ROAMING:
				rxBytes = entry.roamingRxBytes; 
				txBytes = entry.roamingTxBytes;
				break;
			default: // PLAN
				rxBytes = entry.planRxBytes; 
				txBytes = entry.planTxBytes;
				break;
			}

			// Get graph size according to maximum rxBytes + txBytes
			long totalBytes = rxBytes + txBytes;
			maxBytes = (totalBytes > maxBytes) ? totalBytes : maxBytes;
			// rxValues holds received bytes and totalValues the received + transmitted total. Drawn
			// together, the part of the total above the received bar shows the transmitted bytes.
			rxValues[row] = rxBytes;
			totalValues[row] = totalBytes;
 
			row++;
		}
		
		// Choose axis unit according to maxBytes
		String maxKBMBGB = Util2.formatFileSizeCompact(maxBytes);
		String[] maxKBMBGB_parts = maxKBMBGB.split(" ");
		// Expects "number unit", e.g. "1,5 MB" gives 1.5 and "MB". The comma is replaced because
		// the size may be formatted with a decimal comma.
		float ymaxLabel = Float.valueOf(maxKBMBGB_parts[0].replace(',', '.'));
		String unit = maxKBMBGB_parts[1];
		long unitBytes;
		// Units are powers of 1024. Example: maxBytes = 1572864 gives "1.5 MB", so unitBytes =
		// 1048576 and that bar becomes 1.5.
		if (unit.equals("KB")) unitBytes = 1024;
		else if (unit.equals("MB")) unitBytes = 1024*1024;
		else if (unit.equals("GB")) unitBytes = 1024*1024*1024;
		else {
			assert unit.equals("B");
			unitBytes = 1;
		}
 
		// Convert byte values according to the chosen unit
		for (int r=0; r<rows; r++) {
			rxValues[r] /= unitBytes;
			totalValues[r] /= unitBytes;
		}
 
		// Chart dataset
		List<double[]> values = new ArrayList<double[]>();
		// The total series goes first so the received series draws over it. This order must match
		// titles and ccolors (transmitted first).
		values.add(totalValues);
		values.add(rxValues);
	  
		int[] ccolors = new int[] {transmittedColor, receivedColor};
		c renderer = buildRenderer(ccolors);

		// Setup graph aspect
		final int HISTORY_LENGTH = entries.size();
		boolean portrait = Util2.isLandscape(ctx) ? false : true; 
		float fontSize = (HISTORY_LENGTH < 10) ? 11f : 9f; 
		boolean skipOddBars;
		SimpleDateFormat sdf;
		switch (period) {
		case PLAN:
			// Show day and month before each bar
			Calendar cal = Util2.getCalendarForPeriod(networkType);

			// Find out whether the short date format puts the day before the month
			cal.set(1999, 12-1, 31);
			String s = Util2.formatShortDate(cal);
			String sdfFormat = (s.indexOf("31") < s.indexOf("12")) ? "d/MM" : "MM/d";
			sdf = new SimpleDateFormat(sdfFormat, Locale.US);
			// Label only even bars if many days are displayed in portrait mode
			skipOddBars = portrait && (HISTORY_LENGTH >= 10); 
			break;
		case MONTH:
			// Show month before each bar
			sdf = new SimpleDateFormat("MM", Locale.US);
			skipOddBars = false;
			break;
		case WEEK:
			// Show week number before each bar
			sdf = new SimpleDateFormat("w", Locale.US);
			// Label only even bars if too many weeks are displayed
			skipOddBars = HISTORY_LENGTH > 25;
			break;
		case DAY:
			// Show day before each bar
			sdf = new SimpleDateFormat("d", Locale.US);
			// Label only even bars if too many days are displayed in portrait mode
			skipOddBars = portrait && (HISTORY_LENGTH > 15); 
			break;
		default:
			// No date pattern for other periods
			sdf = new SimpleDateFormat(null, Locale.US);
			skipOddBars = false;
			break;
		}
		// Labels are formatted in the same time zone the dates are parsed in, so a bar does not
		// shift to the neighbouring day.
		sdf.setTimeZone(tz);
		
		// Parser for the history entry dates
		SimpleDateFormat sdf2 = HistoryProvider.DATE_FORMAT.get();
		sdf2.setTimeZone(tz);
		  
		row = 0; 
		for (HistoryEntry m : entries) {
			if (row >= rows) break;
			// Skipped rows still advance row, so each label stays at its own bar's position.
			if (skipOddBars && row % 2 != 0) {
				row++;   // won't be displayed
				continue;
			}
			String dateString = m.label;
			Date date;
			try { 
				date = sdf2.parse(dateString);
			} catch (ParseException ex) {
				throw new LoggedException(ex, "3gwp.StackedBarChart", "getGraphicalView: Can't parse date field from history entry \"%s\"", dateString);
			}
			
			String label = sdf.format(date);
			// Set the label of the bar at its position
			renderer.A.put((double)row+0.49+0.08, label); 
			row++;
		}

		renderer.o = "";
		
		// Period title (Day, Week, Month or Plan) and unit
		renderer.q = ctx.getString(periodTitles[period.ordinal()]); 
		renderer.r = unit;  
		
		renderer.t = 0.49;
		renderer.u = ymax;
		
		renderer.v = 0.0;
		renderer.w = ymaxLabel;  
		
		// Setup colors and text sizes
		renderer.f = backgroundColor;   
		renderer.h = labelColor;
		renderer.l = true;
		renderer.i = Util2.dpToPx(ctx, fontSize);
		renderer.k = Util2.dpToPx(ctx, 12);
		
		renderer.x = -1; 
		renderer.y = 10;  

		renderer.B = false;

		// Chart dataset
		b dataset = buildDataset(titles, values);
		
		// Create the stacked bar chart and its graphical view
		int barType = org.achartengine.a.b.a_2.b;
		// Both sides hold two series (transmitted/total and received), built by buildRenderer and
		// buildDataset.
		if (dataset.a() != renderer.a()) {
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		}
		org.achartengine.a.b barChart = new org.achartengine.a.b(dataset, renderer, barType);
		return new org.achartengine.a_2(ctx, barChart);
	} 

	public static final int[] periodTitles = UsageReportsActivity.periodTitleResIds;

	private static c buildRenderer(int[] ccolors) {
		c renderer = new c();
		// Exactly two series, matching the two titles and the two value arrays.
		for (int c = 0; c < 2; c++) {
			org.achartengine.c.b r = new org.achartengine.c.b();
			r.a = ccolors[c];
			renderer.m.add(r);
		}
		return renderer;
	}

	private static b buildDataset(String[] titles, List<double[]> values) {
		final int LEN = 2;
		b dataset = new b();
		for (int c = 0; c < LEN; c++) {
			org.achartengine.b.a_2 series = new org.achartengine.b.a_2(titles[c]);
			for (double val : values.get(c)) {
				// Each value gets its index as category
				String category = "" + series.a.size();
				series.a.add(category);
				series.b.add(Double.valueOf(val));
			}
			org.achartengine.b.c t = series.a();
			dataset.a.add(t);
		}
		return dataset;
	}
}

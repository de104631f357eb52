package net.cyronor.android.g3watchdogpro.billing;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.exception.AppException;
import net.cyronor.android.g3watchdogpro.net.TrafficTotals;
import net.cyronor.android.g3watchdogpro.service.ConnectionState;
import net.cyronor.android.g3watchdogpro.service.MonitorEvent;
import net.cyronor.android.g3watchdogpro.usage.Usage;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.Util2;

/** a rule that excludes data usage during the night, a day period or the week-ends.
 * This class is abstract because the matching connection types and the time zone depend on the subclass*/
public abstract class ExclTimePeriodRule implements BillingRule {

	/** log tag*/
	protected static String tag="3gwp"+"."+ExclTimePeriodRule.class.getSimpleName();
	
	/** application context*/
	protected Context context;

	/** do week-end days fall within the rule's validity period?*/
	protected boolean excludeWeekEnds;
	
	/** night hours that fall within the rule's validity period (expressed in hour of day) -1 if night hours are to be ignored */
	protected int nightStart,nightEnd;
	
	/** <code>nightStart</code> and <code>nightEnd</code> values, adjusted so that it is possible to test for calendar 
	 * hour of day going on night period over two calendar days, that is to test: nightStartAdjusted >= hour < nightEndAdjusted.
	 * Hours between 0 and 12 inclusive are normalized by adding 24 to express the fact that
	 * they belong to the next calendar day*/
	protected int nightStartAdjusted,nightEndAdjusted;
	
	/** night hours information, as stored in the preferences*/
	protected String nightInterval;
	
	/** day hours that fall within the rule's validity period (expressed in hour of day) -1 if day hours are to be ignored */
	protected int dayStart,dayEnd;
		
	/** <code>dayStart</code> and <code>dayEnd</code> values, used as is for the day period test*/
	protected int	dayStartAdjusted,dayEndAdjusted;
	
	/** day hours information, as stored in the preferences*/
	protected String dayInterval;
	
	/** set up*/
	public ExclTimePeriodRule(Context context,boolean excludeWeekEnds,String nightInterval,String dayInterval) {
		this.context=context;
		this.excludeWeekEnds=excludeWeekEnds;

		// A null or empty night interval yields -1 for both ends. That value turns the night test
		// off in appliesTo and getDescription.
		int[] n = parseHourRange(nightInterval);
		nightStart = n[0];nightEnd = n[1];
		// Both ends are shifted so a night crossing midnight needs one range test. For 22-6 the
		// range becomes 22..30: hour 23 stays 23 and hour 3 becomes 27, both inside.
		nightStartAdjusted=shiftHour(nightStart);
		nightEndAdjusted=shiftHour(nightEnd);
		this.nightInterval=nightInterval;
		
		int[] d = parseHourRange(dayInterval);
		dayStart = d[0];dayEnd = d[1];
		// Day hours are not shifted, so 9-17 matches hours 9 through 16.
		dayStartAdjusted=dayStart;
		dayEndAdjusted=dayEnd;
		this.dayInterval=dayInterval;
	}
	
	/** does the rule apply to the connection type handled by this instance?*/
	protected abstract boolean matchesConnection(ConnectionState connType);
	
	/** time zone to use for checking rule applicability*/
	protected abstract TimeZone getTimeZone();
	
	
	@Override
	public final boolean appliesTo(Usage totals, TrafficTotals delta) {

		// Counter resets carry no traffic, so no period exclusion applies to them.
		if(delta.source==MonitorEvent.COUNTERS_SET) return false;
		if(!matchesConnection(delta.mobileCounter)) return false;
		
		Calendar now = Calendar.getInstance(getTimeZone());
		boolean appliesTo=false;
		// && binds tighter than ||, so weekend, night and day are three separate alternatives and
		// any one of them makes the rule apply. The end hour is exclusive in both ranges.
		if(excludeWeekEnds && AppUtils.isWeekend(now) ||
		   nightStart!=-1 && shiftHour(now.get(Calendar.HOUR_OF_DAY)) >= nightStartAdjusted && 
		   shiftHour(now.get(Calendar.HOUR_OF_DAY)) < nightEndAdjusted ||
		   dayStart!=-1 && now.get(Calendar.HOUR_OF_DAY) >= dayStartAdjusted && 
		   now.get(Calendar.HOUR_OF_DAY) < dayEndAdjusted) appliesTo=true;
		return appliesTo;
	}

	@Override
	public final String getDescription() {
		StringBuffer d = new StringBuffer();
		if(excludeWeekEnds) d.append(context.getString(R.string.billingRuleExcludeWeekEnds));
		TimeZone tz = getTimeZone();
		if(nightStart!=-1) {
			// A newline is added only between entries, never before the first one.
			if(d.length()>0) d.append('\n');
			d.append(context.getString(R.string.billingRuleExcludeNightTimeInterval,
					Util2.formatHourOfDay(nightStart,tz),Util2.formatHourOfDay(nightEnd,tz)));
		}
		if(dayStart!=-1) {
			if(d.length()>0) d.append('\n');
			d.append(context.getString(R.string.billingRuleExcludeDayTimeInterval,
					Util2.formatHourOfDay(dayStart,tz),Util2.formatHourOfDay(dayEnd,tz)));
		}
		return d.toString();
	}
	
	/** parse hour range, or return {-1,-1} if not defined. The value is stored in the input
	 * string as hh-hh, where hh is an hour in the range [0,24].  The value must not
	 * be null nor empty, if it is it is assumed absent */
	public static int[] parseHourRange(String hours) {
		int[] result=new int[2];
		if(hours!=null && hours.length()>0) {
			// Parts are not trimmed, so "22 - 6" fails in parseHour. The assert is checked only
			// when assertions are enabled.
			String[] p = hours.split("-");
			assert p.length==2;
			result[0]=parseHour(p[0]);
			result[1]=parseHour(p[1]);
		} else {
			result[0]=result[1]=-1;
		}
		return result;
	}
	
	private static int parseHour(String s) {
		String errDetail=null;
		int hour=-1;
		try {
			// Non-numeric text and hours outside 0..24 both end in an AppException that carries
			// the offending string.
			hour = Integer.valueOf(s);
			if(hour<0 || hour>24) errDetail="hour should be 0-24";
		} catch(NumberFormatException e) {
			errDetail=e.getMessage();
		}
		if(errDetail!=null) {
			throw new AppException(tag,"Can't convert hour (%s) to numeric: %s",s,errDetail);
		}
		return hour;
	}
	
	/** normalize an hour to handle day crossing properly (midnight in this case isn't 0 but 24)*/
	private static int shiftHour(int h) { return (h>=0 && h<=12) ? 24+h : h; }
}

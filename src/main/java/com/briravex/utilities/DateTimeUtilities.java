/*
 * Formats epoch-millisecond times as fixed-pattern or locale-formatted date and time text, turns a
 * duration into localized days, hours, minutes and seconds text, and rewrites a slash-separated
 * day/month/year string in the locale's date format. getStringDateTime joins getDate and
 * getStringTime, and getDate(long) and getLocaleDate both end in getDate(Context, Date), so every
 * locale date here uses the same format.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.briravex.notificationsmanager2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DateTimeUtilities {
	public static String getTimeString(long pTimeInMilis, String pDateSeparators, String pDateTimeSeparator, String pTimeSeparator) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTimeInMillis(pTimeInMilis);
		// The separators are spliced into the pattern by position; the defaults from the
		// one-argument overload give "dd/MM/yy kk:mm:ss".
		return DateFormat.format(String.format("dd%sMM%syy%skk%smm%sss", pDateSeparators, pDateSeparators, pDateTimeSeparator, pTimeSeparator, pTimeSeparator), gregorianCalendar.getTime()).toString();
	}

	public static String getTimeString(long pTimeInMilis) { return getTimeString(pTimeInMilis, "/", " ", ":"); }

	public static String getNowString() { return getTimeString(System.currentTimeMillis()); }

	/**
	 * The time of day in the locale's format, with seconds when pSeconds is set.
	 */
	public static String getStringTime(Context pContext, Calendar pCalendar, boolean pSeconds) {
		// Only the no-seconds branch follows the user's 12/24-hour setting from the Context; the
		// MEDIUM instance uses the JVM default locale.
		java.text.DateFormat format = pSeconds ? java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM) : DateFormat.getTimeFormat(pContext);
		return format.format(pCalendar.getTime());
	}

	/**
	 * The locale's date and time, with seconds when pSeconds is set. A non-zero pStringId must
	 * take that text as its only argument; 0 returns the text itself.
	 */
	public static String getStringDateTime(Context pContext, int pStringId, long pTimeInMilis, boolean pSeconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(pTimeInMilis);
		String dateTime = String.format("%s %s", getDate(pContext, calendar.getTime()), getStringTime(pContext, calendar, pSeconds));
		// A zero resource id means the caller wants the bare text, not a wrapped sentence.
		return (pStringId == 0) ? dateTime : pContext.getString(pStringId, dateTime);
	}

	/**
	 * Splits a duration into parts. For example, 93,784,000 ms gives 26 hours, then 3 minutes,
	 * then 4 seconds; 26 is over 23, so it becomes 1 day and 2 hours. Milliseconds below a second
	 * are dropped.
	 */
	public static String getTimeString(Context pContext, int pStringId, long pTimeInMilis, float pValueToAdd) {
		List<String> timeParts = new ArrayList<String>();
		int hours = (int) (pTimeInMilis / (60 * 60 * 1000));
		pTimeInMilis = pTimeInMilis % (60 * 60 * 1000);
		int minutes = (int) (pTimeInMilis / (60 * 1000));
		pTimeInMilis = pTimeInMilis % (60 * 1000);
		int seconds = (int) (pTimeInMilis / 1000);
		if (hours > 23) {
			timeParts.add(pContext.getString(R.string.days, hours / 24));
			hours = hours % 24;
		}
		if (hours > 0) timeParts.add(pContext.getString(R.string.hours, hours));
		if (minutes > 0) timeParts.add(pContext.getString(R.string.minutes, minutes));
		// Seconds are added even when zero if nothing else was, so a duration under one second
		// still reads as "0 seconds" rather than an empty list.
		if ((seconds > 0) || timeParts.isEmpty()) timeParts.add(pContext.getString(R.string.seconds, seconds));
		// pStringId must accept the joined text as its first argument and pValueToAdd as its
		// second.
		return pContext.getString(pStringId, StringUtilities.join(timeParts, String.format("%s ", pContext.getString(R.string.strings_middle_separator)), String.format(" %s ", pContext.getString(R.string.strings_and_separator))), pValueToAdd);
	}
	
	public static String getDateTime(Context pContext, long pTimeInMilis) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(pTimeInMilis);
	    java.util.Date date = c.getTime();
	    // Produces the same text as getStringDateTime with resource id 0 and no seconds.
	    return String.format("%s %s", android.text.format.DateFormat.getDateFormat(pContext).format(date), android.text.format.DateFormat.getTimeFormat(pContext).format(date));
	}
	
	public static String getDate(Context pContext, java.util.Date date) {
		return android.text.format.DateFormat.getDateFormat(pContext).format(date);
	}
	
	public static String getDate(Context pContext, long pTimeInMilis) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(pTimeInMilis);
		return getDate(pContext, c.getTime());
	}
	
	/**
	 * pDate must hold day, month and year in that order, separated by "/". Fewer than three parts
	 * throws. The hour and minute stay at the current time.
	 */
	public static String getLocaleDate(Context pContext, String pDate) {
		String[] parts = pDate.split("/");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, NumberUtilities.parseInt(parts[0]));
		// The text month is one-based, while Calendar months start at 0.
		calendar.set(Calendar.MONTH, NumberUtilities.parseInt(parts[1])-1);
		calendar.set(Calendar.YEAR, NumberUtilities.parseInt(parts[2]));
		return getDate(pContext, calendar.getTime());
	}
}

/*
 * Shows a time-of-day picker and provides static helpers for "H:MM" strings. getTimeParts splits
 * such a string into hour and minute integers, and every helper builds on it. The dialog seeds the
 * picker from an initial string and returns the chosen time from getTime. The other helpers
 * convert a string to today's milliseconds or to a Calendar, test whether a time falls in a
 * start–end window, and tell whether a window passes midnight.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends AlertDialog {
	private TimePicker iTimePicker;
	
	@SuppressWarnings("deprecation")
	public SelectTimeDialog(Activity parent, String initial) {
		// Before Lollipop the Holo light dialog theme is used with a transparent window
		// background; later versions use the app's dialog theme.
		super(parent, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initialize(initial);
		LogUtilities.show(this, "Class created");
	}

	SelectTimeDialog(Activity parent) {
		this(parent, null);
	}
	
	@SuppressLint("InflateParams")
	private void initialize(String initial) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.select_time_dialog, null, false);
        // Null when initial is null or does not split into exactly two parts on ':', and then the
        // picker starts at 00:00.
        int time[] = getTimeParts(initial);
		iTimePicker = (TimePicker) view.findViewById(R.id.time); 
		// From Marshmallow on, the hour and minute setters replace the older current-hour and
		// current-minute setters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	iTimePicker.setHour(time == null ? 0 : time[0]);
	    	iTimePicker.setMinute(time == null ? 0 : time[1]);
		} else {
	    	iTimePicker.setCurrentHour(time == null ? 0 : time[0]);
	    	iTimePicker.setCurrentMinute(time == null ? 0 : time[1]);
		}
		setView(view);
	}
	
	public String getTime() {
		// Both fields are zero-padded, so 7 and 5 give "07:05".
		return((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? String.format("%02d:%02d", iTimePicker.getCurrentHour(), iTimePicker.getCurrentMinute()) : String.format("%02d:%02d", iTimePicker.getHour(), iTimePicker.getMinute()));
    }
	
	public static String getTimeFromNow() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Only the minute is padded here, so 7:05 gives "7:05", which getTimeParts still reads.
		return(String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
	}
	
	/**
	 * value must contain exactly one colon, otherwise time is null and indexing it throws.
	 * Example: at 22:00 with "06:30" and check_after_now set, today's 06:30 is earlier than now,
	 * so one day is added and tomorrow 06:30 is returned.
	 */
	public static long getTimeFromString(String value, boolean check_after_now) {
		int[] time = getTimeParts(value);
        long now = System.currentTimeMillis();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
		long value_millis = calendar.getTimeInMillis();
        // Adds a fixed 24 hours, only when the time has already passed today and the caller asked
        // for it.
        if ((value_millis < now) && check_after_now) value_millis += (long) 1000 * 60 * 60 * 24;
        return(value_millis);
	}
	
	private static int[] getTimeParts(String time) {
		if (time == null) return(null);
		String[] parts = time.split(":");
		if (parts.length != 2) return(null);
		return(new int[] { NumberUtilities.parseInt(parts[0]), NumberUtilities.parseInt(parts[1]) });
	}
	
	public static Calendar getTime(String time_str) {
		int time[] = getTimeParts(time_str);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, time[0]);
		calendar.set(Calendar.MINUTE, time[1]);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return(calendar);
	}
	
	/**
	 * Orders by hour and then by minute, returning only -1, 0 or 1.
	 */
	private static int compare(int[] time1, int[] time2) {
		if (time1[0] < time2[0]) return -1;
		if (time1[0] > time2[0]) return 1;
		if (time1[1] < time2[1]) return -1;
		if (time1[1] > time2[1]) return 1;
		return 0;
	}
	
	public static boolean inRange(String start, String end, String hour2check) {
		boolean result = false;
		int startTime[] = getTimeParts(start);
		int endTime[] = getTimeParts(end);
		int hourTime[] = getTimeParts(hour2check);
		if ((startTime != null) && (endTime != null) && (hourTime != null)) {
			int startEndResult = compare(startTime, endTime);
			// Start before end is a same-day window: 09:00–17:00 holds 12:00. Start after end
			// wraps past midnight: 22:00–06:00 holds 23:00 through the first test and 05:00
			// through the second, but not 12:00. Equal start and end match only that exact minute.
			// Any unparseable string makes the result false.
			if (startEndResult == -1) result = (compare(startTime, hourTime) <= 0) && (compare(hourTime, endTime) <= 0);
			else if (startEndResult == 1) result = (compare(startTime, hourTime) <= 0) || (compare(hourTime, endTime) <= 0);
			else result = (compare(startTime, hourTime) == 0);
		}
		return(result);
	}

	/**
	 * range[0] is the start and range[1] the end.
	 */
	public static boolean inRange(String range[], String hour2check) { return(inRange(range[0], range[1], hour2check)); }
	
	public static boolean endsNextDay(String start, String end) {
		int startTime[] = getTimeParts(start);
		int endTime[] = getTimeParts(end);
		// True only when end is earlier than start, as in 22:00–06:00; equal times give false.
		// Both strings must parse, or compare indexes null.
		return compare(startTime, endTime) > 0;
	}
}

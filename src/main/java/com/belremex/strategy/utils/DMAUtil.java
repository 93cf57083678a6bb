/*
 * Static helpers step a Calendar back past weekends and a fixed list of holidays parsed from
 * day-month-year text. Holiday lookups use binary search, so they rely on the ascending order
 * getNseHolidaysList sets, and match only dates with exactly the same time as the parsed entries.
 */
package com.belremex.strategy.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DMAUtil {
	
	/**
	 * If a date fails to parse, the stack trace is printed and the list keeps only the dates
	 * parsed before it.
	 */
	public static List<Date> getNseHolidaysList(DateFormat df) {
		List<Date> holidays = null;
		try {
			holidays = new ArrayList<Date>();
			holidays.add(df.parse("26-JAN-2016"));
			holidays.add(df.parse("07-MAR-2016"));
			holidays.add(df.parse("24-MAR-2016"));
			holidays.add(df.parse("25-MAR-2016"));
			holidays.add(df.parse("14-APR-2016"));
			holidays.add(df.parse("15-APR-2016"));
			holidays.add(df.parse("19-APR-2016"));
			holidays.add(df.parse("06-JUL-2016"));
			holidays.add(df.parse("15-AUG-2016"));
			holidays.add(df.parse("05-SEP-2016"));
			holidays.add(df.parse("13-SEP-2016"));
			holidays.add(df.parse("11-OCT-2016"));
			holidays.add(df.parse("12-OCT-2016"));
			holidays.add(df.parse("31-OCT-2016"));
			holidays.add(df.parse("14-NOV-2016"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Collections.sort(holidays, new DateComp());
		return holidays;
	}

	static class DateComp implements Comparator<Date> {

		@Override
		public int compare(Date e1, Date e2) {
			if (e1.before(e2)) {
				return -1;
			}

			return 1;
		}
	}

	
	/**
	 * Arrays.binarySearch uses Date's natural ordering and needs the list sorted ascending.
	 */
	public static boolean nseHoliday(Date date, List<Date> holidays) {

		if (Arrays.binarySearch(holidays.toArray(), date) >= 0) {
			return true;
		}

		return false;
	}

	public static int getNumberOfHolidays(Calendar cal, List<Date> holidays, int numHolidays) {
		int numHolidaysResult = calculateConsecutiveHolidays(cal, numHolidays, holidays);
		return numHolidaysResult;
	}
	
	/**
	 * Counts consecutive holidays backwards from cal, moving cal back one day per hit. On the
	 * first of a month, setting day 0 rolls to the previous month's last day under a lenient
	 * calendar.
	 */
	private static int calculateConsecutiveHolidays(Calendar cal, int numHolidays, List<Date> holidays) {
		
		if (Arrays.binarySearch(holidays.toArray(), cal.getTime()) >= 0) {
			numHolidays++;
			int day = cal.get(Calendar.DATE);
			cal.set(Calendar.DATE, day - 1);
			return calculateConsecutiveHolidays(cal, numHolidays, holidays);
		} else {
			return numHolidays;
		}

	}
	
	/**
	 * Maps Saturday and Sunday to the preceding Friday; dayOfWeek must be cal's own day.
	 */
	public static void adjustSaturdaySunday(Calendar cal, int dayOfWeek) {
		if (dayOfWeek ==  Calendar.SATURDAY) {
			cal.add(Calendar.DATE, -1);
		} else if (dayOfWeek ==  Calendar.SUNDAY) {
			cal.add(Calendar.DATE, -2);
		}
	}
	
	/**
	 * Moves cal back one day plus one per consecutive holiday before it: from 26-MAR-2016 the 25th
	 * and 24th are holidays, so numHolidays is 3 and cal lands on the 23rd.
	 */
	public static void adjustHolidays(Calendar cal, List<Date> holidays) {
		int numHolidays = 1;
		//so that it doesn't impact the calendar that is being used from elsewhere
		Calendar calLocal = new GregorianCalendar();
		calLocal.clear();
		calLocal.setTime(cal.getTime());
		int day = calLocal.get(Calendar.DATE);
		calLocal.set(Calendar.DATE, day - 1);
		numHolidays = DMAUtil.getNumberOfHolidays(calLocal, holidays, numHolidays);

		cal.add(Calendar.DATE, -numHolidays);
	}
	
}

/*
 * Moves a date back or forward by a count of weekdays, skipping Saturdays and Sundays; no holiday
 * list is consulted. The "from today" variants first cut the clock's current time down to a date.
 * All four methods end in stepWorkingDays, which steps day by day.
 */
package com.belremex.common.util;

import com.belremex.common.Clock;

import java.util.Calendar;
import java.util.Date;

/**
 * Steps over working days, Saturdays and Sundays not counted.
 */
public class BusinessDaysUtil {

	public static Date getPreviousWorkingDayForDate(Date date, int daysBefore) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return stepWorkingDays(cal, daysBefore, -1);
	}

	/**
	 * Passes only the calendar's time on, so the given calendar is left unchanged.
	 */
	public static Date getPreviousWorkingDayForCalendar(Calendar cal, int daysBefore) {
		return getPreviousWorkingDayForDate(cal.getTime(), daysBefore);
	}

	public static Date getPreviousWorkingDayFromToday(int daysBefore) {
		return getPreviousWorkingDayForDate(TimeUtil.getOnlyDate(Clock.getInstance().now()), daysBefore);
	}

	public static Date getNextWorkingDayFromToday(int daysAfter) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(TimeUtil.getOnlyDate(Clock.getInstance().now()));
		return stepWorkingDays(cal, daysAfter, 1);
	}

	/**
	 * Steps one day at a time and counts only weekdays, so one working day after a Friday is
	 * Monday and one before a Monday is Friday. A count of 0 or less returns the start unchanged,
	 * even when that is a weekend day.
	 */
	private static Date stepWorkingDays(Calendar cal, int days, int step) {
		int stepped = 0;
		while (stepped < days) {
			cal.add(Calendar.DATE, step);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
				stepped++;
			}
		}
		return cal.getTime();
	}
}

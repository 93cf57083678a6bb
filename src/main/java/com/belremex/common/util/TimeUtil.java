package com.belremex.common.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/**
	 * @return the milliseconds from previous to current
	 */
	public static long getTimePass(Date current, Date previous) {
		// Negative when previous is later than current.
		return current.getTime() - previous.getTime();
	}

	/**
	 * @return the local midnight that starts the day of the date
	 */
	public static Date getOnlyDate(Date date) {
		// Midnight is taken in the JVM's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * @return the expiry of an NSE contract, given in seconds since 1980-01-01
	 */
	public static Date getExpirySince1980(int secondsTillExpiry) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field, so the base is exact midnight; 90000 seconds gives
		// 1980-01-02 01:00.
		calendar.clear();
		calendar.set(1980, 0, 1);
		calendar.add(Calendar.SECOND, secondsTillExpiry);
		return calendar.getTime();
	}
}

/*
 * Hands out one shared instance whose now and nowAsCalendar read the current system time afresh on
 * each call.
 */
package com.belremex.common;

import java.util.Calendar;
import java.util.Date;

/**
 * The system clock.
 */
public class Clock {

	private static final Clock INSTANCE = new Clock();

	public static Clock getInstance() {
		return INSTANCE;
	}

	public Date now() {
		return new Date();
	}

	public Calendar nowAsCalendar() {
		return Calendar.getInstance();
	}
}

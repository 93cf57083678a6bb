package com.belremex.common.util;

public class PriceUtils {

	private static final double ZERO_TOLERANCE = 0.00001;

	/**
	 * @return the quantity rounded to the nearest whole number of lots
	 */
	public static double getRoundedByLotSize(double qty, int lotSize) {
		return Math.round(qty / lotSize) * (double) lotSize;
	}

	public static boolean isZero(double value) {
		return Math.abs(value) < ZERO_TOLERANCE;
	}
}

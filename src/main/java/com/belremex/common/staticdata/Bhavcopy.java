package com.belremex.common.staticdata;

/**
 * A row of the exchange's end-of-day bhavcopy.
 */
public class Bhavcopy {

	private final double close;

	public Bhavcopy(double close) {
		this.close = close;
	}

	public double getClose() {
		return close;
	}
}

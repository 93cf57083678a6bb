package com.belremex.strategy.multiinstrument.trend;

/**
 * Open, close, high and low of one bar, built from the prices it sees.
 */
public class OCHL {

	double open;
	double close;
	double high;
	double low;

	public OCHL() {
	}

	public OCHL(double open, double close, double high, double low) {
		this.open = open;
		this.close = close;
		this.high = high;
		this.low = low;
	}

	void processQuote(double price) {
		if (open == 0) {
			open = price;
			high = price;
			low = price;
		}
		high = Math.max(high, price);
		low = Math.min(low, price);
		close = price;
	}

	/**
	 * Starts the next bar at the close of the last one.
	 */
	void reset(double close) {
		open = close;
		high = close;
		low = close;
		this.close = close;
	}

	public double getClose() {
		return close;
	}

	void setOpen(double open) {
		this.open = open;
	}

	void setClose(double close) {
		this.close = close;
	}

	void setHigh(double high) {
		this.high = high;
	}

	void setLow(double low) {
		this.low = low;
	}
}

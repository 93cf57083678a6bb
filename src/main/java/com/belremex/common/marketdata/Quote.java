/*
 * Holds an immutable market snapshot of one instrument, with its time stamp.
 * QuoteUtil.isQuoteValid accepts it only when bid, ask and last are all above zero, so a zero in
 * any of those three fails that check. Open, high, low and volume play no part in the check.
 */
package com.belremex.common.marketdata;

import java.util.Date;

/**
 * Market picture of one instrument: touch, last trade, the day's open/high/low and total volume.
 */
public class Quote {

	private final Date timeStamp;
	private final double bid;
	private final double ask;
	private final double last;
	private final double open;
	private final double high;
	private final double low;
	private final double totalVolume;

	public Quote(Date timeStamp, double bid, double ask, double last, double open, double high, double low, double totalVolume) {
		this.timeStamp = timeStamp;
		this.bid = bid;
		this.ask = ask;
		this.last = last;
		this.open = open;
		this.high = high;
		this.low = low;
		this.totalVolume = totalVolume;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public double getBid() {
		return bid;
	}

	public double getAsk() {
		return ask;
	}

	public double getLast() {
		return last;
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getTotalVolume() {
		return totalVolume;
	}

	@Override
	public String toString() {
		// Shows only the time, bid, ask and last; open, high, low and volume are left out.
		return "Quote[" + timeStamp + " bid=" + bid + " ask=" + ask + " last=" + last + "]";
	}
}

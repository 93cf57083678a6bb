package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.indicators.trackers.RSIIndicator;

/**
 * ta4j's RSI, reading 100 where no loss is in the time frame (ta4j gives NaN there, which would stay in any EMA of it).
 */
public class CustomRSIIndicator extends RSIIndicator {

	public CustomRSIIndicator(Indicator<Decimal> indicator, int timeFrame) {
		super(indicator, timeFrame);
	}

	@Override
	protected Decimal calculate(int index) {
		Decimal rsi = super.calculate(index);
		return rsi.isNaN() ? Decimal.HUNDRED : rsi;
	}
}

package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.indicators.trackers.RSIIndicator;

public class CustomRSIIndicator extends RSIIndicator {

	public CustomRSIIndicator(Indicator<Decimal> indicator, int timeFrame) {
		super(indicator, timeFrame);
	}
}

/*
 * Indicator scoring where each bar closed within its range, as 2×close − (high + low): positive
 * above the midpoint, negative below.
 */
package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.CachedIndicator;

public class CloseStrengthIndicator extends CachedIndicator<Decimal> {

	private TimeSeries series;
	
	
	public CloseStrengthIndicator(TimeSeries series) {
		super(series);
		this.series = series;
	}

	@Override
	protected Decimal calculate(int index) {
		
		Decimal close = series.getTick(index).getClosePrice();
		Decimal high = series.getTick(index).getMaxPrice();
		Decimal low = series.getTick(index).getMinPrice();
		
		// E.g. close 104, high 105, low 99 gives 208 − 204 = 4.
		Decimal closeStrength = Decimal.valueOf((2 * close.toDouble()) - (high.toDouble() + low.toDouble()));
		
		
		return closeStrength;
	}

}

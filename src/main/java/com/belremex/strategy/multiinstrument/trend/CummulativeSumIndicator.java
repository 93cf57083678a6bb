/*
 * Indicator giving the running total of another indicator's values from index 0.
 */
package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.indicators.CachedIndicator;

public class CummulativeSumIndicator extends CachedIndicator<Decimal> {

	private Indicator<Decimal> indicator;
	private Decimal sum;
	private Decimal cummulativeSum; 
	
	public CummulativeSumIndicator(Indicator<Decimal> indicator) {
		super(indicator);
		this.indicator = indicator;
		this.sum = Decimal.ZERO;
		this.cummulativeSum = Decimal.ZERO;
	}

	@Override
	protected Decimal calculate(int index) {
		// Builds on the cached value at index − 1, so inputs 3, −1, 2 give 3, 2, 4; index 0 starts
		// from zero.
		sum = (index == 0 ? Decimal.ZERO : getValue(index - 1)).plus(indicator.getValue(index));
		cummulativeSum = cummulativeSum.plus(indicator.getValue(index));
		return sum;
	}

}

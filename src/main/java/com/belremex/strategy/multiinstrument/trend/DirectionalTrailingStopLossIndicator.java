/*
 * Tracks a trailing stop level over the values of a wrapped decimal indicator, for either a long
 * ("BUY") or short direction. The level is held in one mutable field that calculate both reads and
 * updates, so results depend on the order in which indices are computed. The getter and setter
 * expose that same field, so callers can read or reset it between calls.
 */
package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.indicators.CachedIndicator;

public class DirectionalTrailingStopLossIndicator extends CachedIndicator<Decimal> {
    
    private final Indicator<Decimal> indicator;
    private Decimal stopLossLimit;
    private final Decimal stopLossDistance;
    private final String direction;
    
    public static final String BUY = "BUY";
    public static final String SELL = "SELL";

    public DirectionalTrailingStopLossIndicator(Indicator<Decimal> indicator, Decimal stopLossDistance) {
        this(indicator, stopLossDistance, Decimal.NaN, BUY);
    }

    /**
     * Seeds the stop with a caller-given level instead of deriving it from the first indicator
     * value.
     */
    public DirectionalTrailingStopLossIndicator(Indicator<Decimal> indicator, Decimal stopLossDistance, Decimal initialStopLossLimit, String direction) {
        super(indicator);
        this.indicator = indicator;
        this.stopLossDistance = stopLossDistance;
        this.stopLossLimit = initialStopLossLimit;
        this.direction = direction;
        
    }
    
    public DirectionalTrailingStopLossIndicator(Indicator<Decimal> indicator, Decimal stopLossDistance, String direction) {
        super(indicator);
        this.indicator = indicator;
        this.stopLossDistance = stopLossDistance;
        this.stopLossLimit = Decimal.NaN;
        this.direction = direction;
        
    }
    
    @Override
    protected Decimal calculate(int index) {

        // On the first call with a NaN level, the stop starts one distance away from the value at
        // index 0, whatever index was requested.
        if (this.stopLossLimit.isNaN()) {
            // Any direction other than exactly "BUY" is handled as a short.
            if (BUY.equals(direction)) {
                stopLossLimit = indicator.getValue(0).minus(stopLossDistance);
            }
            else
            {
                stopLossLimit = indicator.getValue(0).plus(stopLossDistance);
            }
        }

        Decimal currentValue = this.indicator.getValue(index);
        
        Decimal referenceValue = null;
        if (BUY.equals(direction)) {
            // The stop only ratchets up. With distance 2 and a start value of 10, the limit is 8
            // and the reference is 10. A value of 13 exceeds 10, so the limit becomes 11. A later
            // 12 is not above 13, so it stays at 11.
            referenceValue = stopLossLimit.plus(stopLossDistance);
            if (currentValue.isGreaterThan(referenceValue)) {
            	stopLossLimit = currentValue.minus(stopLossDistance);
            }
        }
        else
        {
            referenceValue = stopLossLimit.minus(stopLossDistance);
            // The short mirror only lets the stop move down, once the value falls more than one
            // distance below the current level.
            if (currentValue.isLessThan(referenceValue)) {
            	stopLossLimit = currentValue.plus(stopLossDistance);
            }
        }
        
        return this.stopLossLimit;
    }

	public Decimal getStopLossLimit() 
	{
		return stopLossLimit;
	}

	public void setStopLossLimit(Decimal stopLossLimit) 
	{
		this.stopLossLimit = stopLossLimit;
	}
}

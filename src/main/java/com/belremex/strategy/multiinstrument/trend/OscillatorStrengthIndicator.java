/*
 * Defines a ta4j indicator of Decimal values over a source indicator, with values cached per index
 * by the CachedIndicator base class.
 */
package com.belremex.strategy.multiinstrument.trend;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.indicators.CachedIndicator;
import eu.verdelhan.ta4j.indicators.oscillators.StochasticOscillatorKIndicator;

public class OscillatorStrengthIndicator extends CachedIndicator<Decimal> {

    private StochasticOscillatorKIndicator k;

    /**
     * Handing the source indicator to the base class ties this indicator to the same time series.
     */
    public OscillatorStrengthIndicator(Indicator indicator) {
        super(indicator);
        
    }

    @Override
    protected Decimal calculate(int index) {
        return null;
    }

}

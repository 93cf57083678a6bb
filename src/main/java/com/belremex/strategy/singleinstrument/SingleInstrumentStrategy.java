package com.belremex.strategy.singleinstrument;

import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.Strategy;

/**
 * A strategy on one instrument; {@link #analyze()} hands on to the analyzer the caller sets.
 */
public class SingleInstrumentStrategy extends Strategy {

	private ISingleInstrumentAnalyzer analyzer;

	public PriceInstruction analyze() {
		return analyzer.analyze(this);
	}

	public void setAnalyzer(ISingleInstrumentAnalyzer analyzer) {
		this.analyzer = analyzer;
	}
}

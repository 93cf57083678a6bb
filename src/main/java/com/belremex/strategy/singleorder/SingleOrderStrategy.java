package com.belremex.strategy.singleorder;

import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.Strategy;

/**
 * A strategy working one order: {@link #analyze()} asks the quantity analyzer first,
 * then the price analyzer for that quantity.
 */
public class SingleOrderStrategy extends Strategy {

	private IQuantityAnalyzer quantityAnalyzer;
	private IPriceAnalyzer priceAnalyzer;

	public PriceInstruction analyze() {
		return priceAnalyzer.analyze(quantityAnalyzer.analyze(this), this);
	}

	public void setQuantityAnalyzer(IQuantityAnalyzer quantityAnalyzer) {
		this.quantityAnalyzer = quantityAnalyzer;
	}

	public void setPriceAnalyzer(IPriceAnalyzer priceAnalyzer) {
		this.priceAnalyzer = priceAnalyzer;
	}
}

/*
 * Checks that each single strategy's analyze hands off to the analyzers set on it and returns
 * their result unchanged.
 */
package com.belremex.strategy;

import static org.junit.Assert.assertSame;

import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.singleinstrument.SingleInstrumentStrategy;
import com.belremex.strategy.singleorder.QuantityInstruction;
import com.belremex.strategy.singleorder.SingleOrderStrategy;

import org.junit.Test;

public class SingleStrategiesTest {

	@Test
	public void analyzeHandsOnToTheCallersAnalyzers() {
		PriceInstruction instruction = new PriceInstruction();
		SingleInstrumentStrategy singleInstrument = new SingleInstrumentStrategy();
		// The lambda returns the instruction only when handed this strategy, so assertSame also
		// proves that the strategy passes itself.
		singleInstrument.setAnalyzer(strategy -> strategy == singleInstrument ? instruction : null);
		assertSame(instruction, singleInstrument.analyze());

		QuantityInstruction quantity = new QuantityInstruction();
		SingleOrderStrategy singleOrder = new SingleOrderStrategy();
		singleOrder.setQuantityAnalyzer(strategy -> strategy == singleOrder ? quantity : null);
		// The price analyzer answers only for the exact QuantityInstruction the quantity analyzer
		// produced, so the assert proves the quantity step runs first and feeds the price step.
		singleOrder.setPriceAnalyzer((quantityInstruction, strategy) -> quantityInstruction == quantity ? instruction : null);
		assertSame(instruction, singleOrder.analyze());
	}
}

package com.belremex.common.strategy;

import com.belremex.common.marketdata.Quote;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

/**
 * The strategy engine that runs a strategy: it gives the quotes and takes the strategy's instructions.
 */
public interface IStrategyContainer {

	Quote getQuote(String symbol);

	void execute(MultiInstrumentStrategy strategy, PriceInstruction instruction);
}

/*
 * Declares a single analysis step that takes a single-instrument strategy and returns a price
 * instruction.
 */
package com.belremex.strategy.singleinstrument;

import com.belremex.common.strategy.PriceInstruction;

public interface ISingleInstrumentAnalyzer {
	PriceInstruction analyze(SingleInstrumentStrategy strategy);
}

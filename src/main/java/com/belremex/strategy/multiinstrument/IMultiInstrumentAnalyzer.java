/*
 * Contract for objects that turn a multi-instrument strategy into a price instruction.
 */
package com.belremex.strategy.multiinstrument;

import com.belremex.common.strategy.PriceInstruction;

public interface IMultiInstrumentAnalyzer {
	
	PriceInstruction analyze(MultiInstrumentStrategy st);

}

/*
 * Declares an analysis step that turns a quantity instruction and a single-order strategy into a
 * price instruction.
 */
package com.belremex.strategy.singleorder;

import com.belremex.common.strategy.PriceInstruction;

public interface IPriceAnalyzer {
	PriceInstruction analyze(QuantityInstruction quantityInstruction, SingleOrderStrategy strategy);
}

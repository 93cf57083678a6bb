/*
 * Declares an analysis step that derives a quantity instruction from a single-order strategy.
 */
package com.belremex.strategy.singleorder;

public interface IQuantityAnalyzer {
	QuantityInstruction analyze(SingleOrderStrategy strategy);
}

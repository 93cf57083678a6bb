package com.belremex.strategy.singleorder;

/**
 * The quantity a single order strategy decided on, handed to its price analyzer.
 */
public class QuantityInstruction {
}

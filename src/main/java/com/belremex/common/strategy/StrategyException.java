/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.belremex.common.strategy;

public class StrategyException extends Exception {

	private static final long serialVersionUID = 1L;
}

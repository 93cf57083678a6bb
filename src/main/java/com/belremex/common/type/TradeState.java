/*
 * Two-valued trade state, On or Off, with no further data.
 */
package com.belremex.common.type;

public enum TradeState {
	On, Off
}

/*
 * Exchange order types; LIMIT is the only value.
 */
package com.belremex.common.type;

public enum ExchangeOrderType {
	LIMIT
}

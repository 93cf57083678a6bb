/*
 * Order types Limit and Ioc, kept apart from ExchangeOrderType.
 */
package com.belremex.common.type;

public enum OrderType {
	Limit, Ioc
}

/*
 * Names order fields; each constant carries a display label, returned by value().
 */
package com.belremex.common.business;

public enum OrderField {
	SYMBOL("Symbol"),
	SIDE("Side"),
	TYPE("Type"),
	QUANTITY("Quantity"),
	DISPLAY_QUANTITY("Display Quantity"),
	PRICE("Price"),
	STRATEGY("Strategy"),
	EXPENSE("Expense");

	private final String value;

	OrderField(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}

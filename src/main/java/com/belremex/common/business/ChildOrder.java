/*
 * Holds an immutable exchange order for one leg: symbol, side, price and quantity, tagged with the
 * id of the leg that owns it.
 */
package com.belremex.common.business;

import com.belremex.common.type.OrderSide;

/**
 * An exchange order sent for a leg; its parent order id is the leg's id.
 */
public class ChildOrder {

	/**
	 * MultiInstrumentStrategy uses this as the key into StrategyData's leg map, so it must equal
	 * an Instrument id for a fill on this order to reach its leg.
	 */
	private final String parentOrderId;
	private final String symbol;
	private final OrderSide side;
	private final double price;
	private final double quantity;

	public ChildOrder(String parentOrderId, String symbol, OrderSide side, double price, double quantity) {
		this.parentOrderId = parentOrderId;
		this.symbol = symbol;
		this.side = side;
		this.price = price;
		this.quantity = quantity;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}

	public String getSymbol() {
		return symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public double getPrice() {
		return price;
	}

	public double getQuantity() {
		return quantity;
	}
}

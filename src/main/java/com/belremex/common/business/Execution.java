/*
 * Holds one immutable fill: symbol, side, quantity, price and modification time, as read by
 * Instrument.addExecution.
 */
package com.belremex.common.business;

import com.belremex.common.type.OrderSide;

import java.util.Date;

public class Execution {

	private final String symbol;
	private final OrderSide side;
	/**
	 * The side, not this value, gives the direction: addExecution negates it for a sell before
	 * updating the position.
	 */
	private final double quantity;
	private final double price;
	private final Date timeModified;

	public Execution(String symbol, OrderSide side, double quantity, double price, Date timeModified) {
		this.symbol = symbol;
		this.side = side;
		this.quantity = quantity;
		this.price = price;
		this.timeModified = timeModified;
	}

	public String getSymbol() {
		return symbol;
	}

	public OrderSide getSide() {
		return side;
	}

	public double getQuantity() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	public Date getTimeModified() {
		return timeModified;
	}
}

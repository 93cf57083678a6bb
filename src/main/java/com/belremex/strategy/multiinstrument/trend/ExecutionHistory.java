/*
 * Plain mutable holder for one fill's symbol, price, quantity and side, each read and set through
 * its own accessor with no checks.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.type.OrderSide;

/**
 * A fill kept until it is closed by profit booking or stop loss.
 */
public class ExecutionHistory {

	/**
	 * Until set, symbol and side read null and price and qty read 0.0.
	 */
	private String symbol;
	private double price;
	private double qty;
	private OrderSide side;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public OrderSide getSide() {
		return side;
	}

	public void setSide(OrderSide side) {
		this.side = side;
	}
}

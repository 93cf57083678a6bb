/*
 * Describes one order a strategy wants sent: symbol, side, price, quantity, order type and leg id.
 * On construction each instance takes the next number from a counter shared across the process.
 * Ordering compares those numbers alone, so a sorted set keeps allocations in creation order.
 */
package com.belremex.common.strategy;

import com.belremex.common.type.ExchangeOrderType;
import com.belremex.common.type.OrderSide;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One order of a price instruction, for the leg whose id it carries.
 */
public class PriceAllocation implements Comparable<PriceAllocation> {

	/**
	 * Shared by all instances and atomic, so allocations built on different threads still get
	 * distinct numbers.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * Because numbers are distinct, a TreeSet never drops an allocation as a duplicate: if A is
	 * made before B it sorts first, even when every other field matches.
	 */
	private final long sequence = SEQUENCE.incrementAndGet();
	private final String symbol;
	private final OrderSide side;
	private final double price;
	private final double qty;
	private final ExchangeOrderType type;
	private final String id;

	public PriceAllocation(String symbol, OrderSide side, double price, double qty, ExchangeOrderType type, String id) {
		this.symbol = symbol;
		this.side = side;
		this.price = price;
		this.qty = qty;
		this.type = type;
		this.id = id;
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

	public double getQty() {
		return qty;
	}

	public ExchangeOrderType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/**
	 * Price, side and quantity play no part; the result is 0 only when an allocation is compared
	 * with itself.
	 */
	@Override
	public int compareTo(PriceAllocation other) {
		return Long.compare(sequence, other.sequence);
	}
}

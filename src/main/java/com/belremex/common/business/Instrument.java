package com.belremex.common.business;

/**
 * A leg of a strategy: its own properties, and its position, average position price and expense,
 * kept up to date from the executions on it.
 */
public class Instrument extends PropertyBag {

	private final String id;
	private final String symbol;
	private double position;
	private double posAvgPx;
	private double expense;

	public Instrument(String id, String symbol) {
		this.id = id;
		this.symbol = symbol;
	}

	/**
	 * Applies a fill: a buy adds to the position, a sell subtracts from it.
	 * @return the P&L realised by the part of the fill that closes the position
	 */
	public double addExecution(Execution execution) {
		double quantity = execution.getSide().isBuy() ? execution.getQuantity() : -execution.getQuantity();
		double price = execution.getPrice();
		double realised = 0;
		if (position * quantity < 0) {
			realised = Math.min(Math.abs(quantity), Math.abs(position)) * (price - posAvgPx) * Math.signum(position);
		}
		double newPosition = position + quantity;
		if (newPosition == 0) {
			posAvgPx = 0;
		} else if (position * newPosition <= 0) {
			posAvgPx = price;
		} else if (Math.abs(newPosition) > Math.abs(position)) {
			posAvgPx = (position * posAvgPx + quantity * price) / newPosition;
		}
		position = newPosition;
		put("Executed Price", price);
		return realised;
	}

	public String getId() {
		return id;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getPosition() {
		return position;
	}

	public double getPosAvgPx() {
		return posAvgPx;
	}

	public double getExpense() {
		return expense;
	}

	public void setExpense(double expense) {
		this.expense = expense;
	}
}

/*
 * Collects one strategy request's outcome: server and strategy ids, the symbol, each leg's symbol,
 * side, quantity and price, the requested and obtained prices, the fills, and the request and
 * completion times. Fields start at Java defaults and are filled through setters. Only the prices
 * and the fill list can be read back; toString shows everything else.
 * MultiInstrumentStrategy.evaluateExecutionSummary works out priceGot from the two leg prices, so
 * those must be set before it runs.
 */
package com.belremex.common.event.strategy;

import com.belremex.common.business.Execution;
import com.belremex.common.type.OrderSide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fills of one request of a strategy, with the price requested and the price got.
 */
public class ExecutionSummary {

	private String server;
	private String strategy;
	private String strategyId;
	private String symbol;
	private String leg1Symbol;
	private String leg2Symbol;
	private double priceRequested;
	/**
	 * Set by evaluateExecutionSummary as leg1Price minus leg2Price, e.g. 105.5 - 100.25 = 5.25.
	 */
	private double priceGot;
	private double quantity;
	/**
	 * Created empty and returned by reference, with no setter, so callers add fills straight to
	 * this list.
	 */
	private List<Execution> executionList = new ArrayList<Execution>();
	private Date requestTime;
	private Date completionTime;
	/**
	 * Stays 0.0 until set; evaluating before both leg prices are set gives priceGot = -leg2Price
	 * or leg1Price alone.
	 */
	private double leg1Price;
	private OrderSide leg1Side;
	private double leg1Qty;
	private double leg2Price;
	private OrderSide leg2Side;
	private double leg2Qty;

	public void setServer(String server) {
		this.server = server;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public void setStrategyId(String strategyId) {
		this.strategyId = strategyId;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setLeg1Symbol(String leg1Symbol) {
		this.leg1Symbol = leg1Symbol;
	}

	public void setLeg2Symbol(String leg2Symbol) {
		this.leg2Symbol = leg2Symbol;
	}

	public double getPriceRequested() {
		return priceRequested;
	}

	public void setPriceRequested(double priceRequested) {
		this.priceRequested = priceRequested;
	}

	public double getPriceGot() {
		return priceGot;
	}

	public void setPriceGot(double priceGot) {
		this.priceGot = priceGot;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public List<Execution> getExecutionList() {
		return executionList;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public void setCompletionTime(Date completionTime) {
		this.completionTime = completionTime;
	}

	public double getLeg1Price() {
		return leg1Price;
	}

	public void setLeg1Price(double leg1Price) {
		this.leg1Price = leg1Price;
	}

	public void setLeg1Side(OrderSide leg1Side) {
		this.leg1Side = leg1Side;
	}

	public void setLeg1Qty(double leg1Qty) {
		this.leg1Qty = leg1Qty;
	}

	public double getLeg2Price() {
		return leg2Price;
	}

	public void setLeg2Price(double leg2Price) {
		this.leg2Price = leg2Price;
	}

	public void setLeg2Side(OrderSide leg2Side) {
		this.leg2Side = leg2Side;
	}

	public void setLeg2Qty(double leg2Qty) {
		this.leg2Qty = leg2Qty;
	}

	/**
	 * Shows every field except the fill list; unset sides and times show as null.
	 */
	@Override
	public String toString() {
		return "ExecutionSummary[server=" + server + ", strategy=" + strategy + ", strategyId=" + strategyId + ", symbol=" + symbol
				+ ", leg1=" + leg1Symbol + " " + leg1Side + " " + leg1Qty + "@" + leg1Price + ", leg2=" + leg2Symbol + " " + leg2Side
				+ " " + leg2Qty + "@" + leg2Price + ", priceRequested=" + priceRequested + ", priceGot=" + priceGot + ", quantity="
				+ quantity + ", requestTime=" + requestTime + ", completionTime=" + completionTime + "]";
	}
}

/*
 * Holds greek totals for one symbol, with call and put vega split out and a to-neutral figure;
 * every value is set from outside.
 */
package com.belremex.common.watchlist;

/**
 * Greeks totalled over a watchlist, against the underlying named by its symbol.
 */
public class SystemGreeks {

	/**
	 * Fixed at construction; all the numbers start at 0.0 until their setters run.
	 */
	private final String symbol;
	private double deltaValue;
	private double gammaValue;
	private double vegaValue;
	private double thetaValue;
	/**
	 * Stored as given; nothing here works it out from delta.
	 */
	private double toNeutral;
	private double callVega;
	private double putVega;

	public SystemGreeks(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getDeltaValue() {
		return deltaValue;
	}

	public void setDeltaValue(double deltaValue) {
		this.deltaValue = deltaValue;
	}

	public void setGammaValue(double gammaValue) {
		this.gammaValue = gammaValue;
	}

	public double getVegaValue() {
		return vegaValue;
	}

	public void setVegaValue(double vegaValue) {
		this.vegaValue = vegaValue;
	}

	public void setThetaValue(double thetaValue) {
		this.thetaValue = thetaValue;
	}

	public double getToNeutral() {
		return toNeutral;
	}

	public void setToNeutral(double toNeutral) {
		this.toNeutral = toNeutral;
	}

	public double getCallVega() {
		return callVega;
	}

	public void setCallVega(double callVega) {
		this.callVega = callVega;
	}

	public double getPutVega() {
		return putVega;
	}

	public void setPutVega(double putVega) {
		this.putVega = putVega;
	}
}

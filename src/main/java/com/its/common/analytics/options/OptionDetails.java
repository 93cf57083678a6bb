package com.its.common.analytics.options;

/**
 * A European option's inputs and, once priced by {@link BlackScholesFormula}, its value and greeks.
 * Time is in years; rate and volatility are fractions.
 */
public class OptionDetails {

	final boolean callOption;
	final double spot;
	final double strike;
	final double rate;
	final double timeToExpiry;
	final double volatility;
	double optionValue;
	double delta;
	double gamma;
	double theta;
	double vega;

	public OptionDetails(Boolean callOption, double spot, double strike, double rate, double timeToExpiry, double volatility) {
		this.callOption = callOption;
		this.spot = spot;
		this.strike = strike;
		this.rate = rate;
		this.timeToExpiry = timeToExpiry;
		this.volatility = volatility;
	}

	public double getVolatility() {
		return volatility;
	}

	public double getOptionValue() {
		return optionValue;
	}

	public double getDelta() {
		return delta;
	}

	public double getGamma() {
		return gamma;
	}

	/**
	 * @return the change of value over one calendar day
	 */
	public double getTheta() {
		return theta;
	}

	/**
	 * @return the change of value for one point (0.01) of volatility
	 */
	public double getVega() {
		return vega;
	}
}

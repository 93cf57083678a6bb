/*
 * Prices European options under Black-Scholes through static methods with no shared state. value()
 * gets d1 from d1(), derives d2 and weights spot and discounted strike by normal(), a polynomial
 * approximation of the standard normal distribution. calculateWithGreeks copies the inputs into a
 * new OptionDetails and fills value and greeks from the same d1, d2 and density, while
 * calculateImpliedVolatility inverts value() by bisection.
 */
package com.its.common.analytics.options;

/**
 * Black-Scholes value, greeks and implied volatility of European options.
 */
public class BlackScholesFormula {

	private static final double MIN_VOLATILITY = 0.0001;
	private static final double MAX_VOLATILITY = 5.0;
	private static final int IV_ITERATIONS = 100;

	/**
	 * @return the volatility at which the option is worth optionPrice, found by bisection
	 */
	public static double calculateImpliedVolatility(Boolean callOption, double spot, double strike, double rate,
			double timeToExpiry, double optionPrice) {
		double low = MIN_VOLATILITY;
		double high = MAX_VOLATILITY;
		// Relies on value rising with volatility; 100 halvings of the 0.0001 to 5.0 range leave a
		// width far below what a double can tell apart, and a price outside the values that range
		// reaches settles on that end of it.
		for (int i = 0; i < IV_ITERATIONS; i++) {
			double middle = (low + high) / 2;
			if (value(callOption, spot, strike, rate, timeToExpiry, middle) > optionPrice) {
				high = middle;
			} else {
				low = middle;
			}
		}
		return (low + high) / 2;
	}

	public static OptionDetails calculateWithGreeks(OptionDetails request) {
		OptionDetails response = new OptionDetails(request.callOption, request.spot, request.strike, request.rate,
				request.timeToExpiry, request.volatility);
		double sqrtTime = Math.sqrt(request.timeToExpiry);
		double d1 = d1(request.spot, request.strike, request.rate, request.timeToExpiry, request.volatility);
		double d2 = d1 - request.volatility * sqrtTime;
		double discount = Math.exp(-request.rate * request.timeToExpiry);
		double density = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
		// Spot part of theta, shared by call and put; each side adds its rate part below before
		// the yearly figure is divided by 365.
		double decay = -request.spot * density * request.volatility / (2 * sqrtTime);
		response.optionValue = value(request.callOption, request.spot, request.strike, request.rate, request.timeToExpiry,
				request.volatility);
		if (request.callOption) {
			response.delta = normal(d1);
			response.theta = (decay - request.rate * request.strike * discount * normal(d2)) / 365;
		} else {
			response.delta = normal(d1) - 1;
			response.theta = (decay + request.rate * request.strike * discount * normal(-d2)) / 365;
		}
		response.gamma = density / (request.spot * request.volatility * sqrtTime);
		response.vega = request.spot * density * sqrtTime / 100;
		return response;
	}

	private static double value(boolean callOption, double spot, double strike, double rate, double timeToExpiry,
			double volatility) {
		double d1 = d1(spot, strike, rate, timeToExpiry, volatility);
		double d2 = d1 - volatility * Math.sqrt(timeToExpiry);
		double discountedStrike = strike * Math.exp(-rate * timeToExpiry);
		if (callOption) {
			return spot * normal(d1) - discountedStrike * normal(d2);
		}
		return discountedStrike * normal(-d2) - spot * normal(-d1);
	}

	/**
	 * With zero volatility or zero time the divisor is 0, so d1 comes out infinite or NaN.
	 */
	private static double d1(double spot, double strike, double rate, double timeToExpiry, double volatility) {
		return (Math.log(spot / strike) + (rate + volatility * volatility / 2) * timeToExpiry)
				/ (volatility * Math.sqrt(timeToExpiry));
	}

	/**
	 * Standard normal distribution function (Abramowitz and Stegun 26.2.17, error under 7.5e-8).
	 */
	private static double normal(double x) {
		// Works on |x| and takes the sign from symmetry: at x = 0, t is 1, the bracket sums to
		// about 1.2533, times density 0.39894 gives a tail of 0.5, so the result is 0.5.
		double t = 1 / (1 + 0.2316419 * Math.abs(x));
		double density = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
		double tail = density * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
		return x >= 0 ? 1 - tail : tail;
	}
}

/*
 * Buy or sell; Instrument uses isBuy to sign fill quantities.
 */
package com.belremex.common.type;

public enum OrderSide {
	Buy, Sell;

	public boolean isBuy() {
		return this == Buy;
	}

	public boolean isSell() {
		return this == Sell;
	}
}

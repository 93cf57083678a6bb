package com.belremex.common.staticdata;

import com.belremex.common.business.PropertyBag;

/**
 * Reference data of one instrument, named by {@link com.belremex.common.business.RefDataField} values.
 */
public class RefData extends PropertyBag {

	private final String symbol;

	public RefData(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}

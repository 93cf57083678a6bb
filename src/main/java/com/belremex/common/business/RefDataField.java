package com.belremex.common.business;

/**
 * Reference data names, as in the NSE contract file: prices and strikes in paise,
 * expiry in seconds since 1980-01-01.
 */
public enum RefDataField {
	SYMBOL("Symbol"),
	INSTRUMENT_NAME("Instrument Name"),
	ORDER_SYMBOL("Order Symbol"),
	SERIES("Series"),
	EXPIRY("Expiry"),
	OPTION_TYPE("Option Type"),
	STRIKE_PRICE("Strike Price"),
	LOWER_PRICE_LIMIT("Lower Price Limit"),
	HIGHER_PRICE_LIMIT("Higher Price Limit"),
	TRADING_MEMBER_POSITION_LIMIT("Trading Member Position Limit"),
	MARKET_WIDE_POSITION_LIMIT("Market Wide Position Limit"),
	MAX_BUY_QTY("Max Buy Qty"),
	MAX_SELL_QTY("Max Sell Qty"),
	CLOSE("Close");

	private final String value;

	RefDataField(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}

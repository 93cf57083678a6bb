/*
 * Tells whether bid, ask and last are all above zero; a null quote counts as invalid.
 */
package com.belremex.common.util;

import com.belremex.common.marketdata.Quote;

public class QuoteUtil {

	public static boolean isQuoteValid(Quote quote) {
		return quote != null && isQuoteValid(quote.getBid(), quote.getAsk(), quote.getLast());
	}

	public static boolean isQuoteValid(double bid, double ask, double ltp) {
		return bid > 0 && ask > 0 && ltp > 0;
	}
}

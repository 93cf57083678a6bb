/*
 * Gives the reference data for one symbol, and answers instrument search requests with a reply
 * event.
 */
package com.belremex.common.staticdata;

import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;

public interface IRefDataManager {

	RefData getRefData(String symbol);

	SearchInstrumentReplyEvent processSearchInstrumentRequestEvent(SearchInstrumentRequestEvent request) throws Exception;
}

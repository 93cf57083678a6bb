/*
 * Declares storage calls: fetching one contract's bhavcopy row for a given date by its option,
 * strike, names and expiry, and saving and listing execution summaries.
 */
package com.belremex.common;

import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.staticdata.Bhavcopy;

import java.util.Date;
import java.util.List;

public interface IPersistenceManager {

	Bhavcopy getPreviousDayBhavcopy(String optionType, String strikePrice, String instrumentName, String orderSymbol,
			Date expiry, Date bhavDate) throws Exception;

	void persistExecutionSummary(ExecutionSummary executionSummary) throws Exception;

	List<ExecutionSummary> getExecutionSummary() throws Exception;
}

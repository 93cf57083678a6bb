/*
 * Orders execution histories by price, highest first, for ranking sell executions.
 */
package com.belremex.strategy.multiinstrument;

import com.belremex.strategy.multiinstrument.trend.ExecutionHistory;

import java.util.Comparator;

public class SellExecutionHistoryComp implements Comparator<ExecutionHistory> {
	

	@Override
	public int compare(ExecutionHistory e1, ExecutionHistory e2) {
		// A lower-priced e1 sorts after e2; otherwise -1.
		if (e1.getPrice() < e2.getPrice()) {
			return 1;
		}
		return -1;
	}

}

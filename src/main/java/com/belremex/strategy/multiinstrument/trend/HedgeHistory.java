package com.belremex.strategy.multiinstrument.trend;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects execution history records for one hedge in insertion order, with no deduplication or
 * ordering of its own.
 */
public class HedgeHistory {

	List<ExecutionHistory> executionHistory = new ArrayList<ExecutionHistory>();

	public void addExecutionHistory(ExecutionHistory eh) {
		executionHistory.add(eh);
	}

	public List<ExecutionHistory> getExecutionHistory() {
		return executionHistory;
	}

	/**
	 * Replaces the list reference itself, so later adds go to the caller's list.
	 */
	public void setExecutionHistory(List<ExecutionHistory> executionHistory) {
		this.executionHistory = executionHistory;
	}
	
}

package com.belremex.strategy.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.strategy.Strategy;

import java.util.Map;

/**
 * All types of risk checks should implement this.
 * 
 */
public interface RiskCheck {
	/**
	 * provide the risk properties.
	 */
	public void init(Map<String, String> riskProperties);
	
	/**
	 * check for a particular price allocation in a price instruction 
	 */
	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation);
	
	/**
	 * check for a particular order in an execution instruction.
	 */
	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction);
	
	/**
	 * update the current value of the property, updated after every execution.
	 */
	public void updateRiskProperties(Execution execution, Map<String, String> riskProperties);
	
	/**
	 * get any violation message if the risk limit was breached.
	 */
	public String getViolationMessage();
	
	/**
	 * reset the state of the check.
	 */
	public void reset();
}

/*
 * Rejects a price allocation whose price lies outside a band taken from the instrument's reference
 * data. Execution instructions always pass. The check keeps no state, so init, reset and
 * updateRiskProperties do nothing.
 */
package com.belremex.strategy.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.strategy.Strategy;

import java.util.Map;

/**
 * This class implements a price check for a given instrument.
 * 
 */
public class PriceCheck implements RiskCheck {

	public String violationMessage = "Price Check Violated";
	
	@Override
	public void init(Map<String, String> riskProperties) {
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
		return true;
	}
	
	@Override
	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
		// Both reference values are multiplied by 0.01. Values of 9,500 and 10,500 give a band of
		// 95.0 to 105.0, so a price of 106 fails and a price of 95.0 passes.
		double lowerPriceLimitPercent = refData.get(0.0, double.class, RefDataField.LOWER_PRICE_LIMIT.value());
		double lowerPriceLimit = lowerPriceLimitPercent * 0.01;
		
		double higherPriceLimitPercent = refData.get(Double.MAX_VALUE, double.class, RefDataField.HIGHER_PRICE_LIMIT.value());
		double higherPriceLimit = higherPriceLimitPercent * 0.01;
		
		double allocationPrice = allocation.getPrice();
		if(allocationPrice < lowerPriceLimit || allocationPrice > higherPriceLimit) {
			strategy.logError("Price Limit breached for instrument: " + allocation.getSymbol() + ", Lower Price Limit:" + lowerPriceLimit 
							+ ", Higher Price Limit:" + higherPriceLimit + ", Requested Price was:" + allocationPrice);
			strategy.pause();
			return false;
		}
		return true;
	}

	@Override
	public String getViolationMessage() {
		return null;
	}
	
	@Override
	public void reset() {
	}

	@Override
	public void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
	}

}

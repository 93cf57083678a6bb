/*
 * Limits each symbol's net filled position. updateRiskProperties adds up filled buy and sell
 * quantities per symbol, and each proposed order or allocation is tested by adding its quantity to
 * that net position or subtracting it. Both interface overloads reduce their input to symbol,
 * price, quantity and side and call the shared six-argument method. On a breach the check logs the
 * error, pauses the strategy itself and returns false. reset makes every symbol count as flat
 * again.
 */
package com.belremex.strategy.risk;

import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.type.OrderSide;
import com.belremex.strategy.Strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements a position limit check for a given instrument.
 * 
 */
public class PositionLimitCheck implements RiskCheck {

	protected double tradingMemberPositionLimit;
	protected double marketWidePositionLimit;
	
	/**
	 * Keyed by symbol. Entries are created only by updateRiskProperties, so a symbol with no fills
	 * has no entry and counts as position zero.
	 */
	protected Map<String, InstrumentData> instrumentDataMap = new ConcurrentHashMap<String, InstrumentData>();
	
	/**
	 * The buy and sell totals only grow. currentPosition is their difference: positive when net
	 * long, negative when net short.
	 */
	class InstrumentData {
		protected volatile double currentBuyPosition = 0;
		protected volatile double currentSellPosition = 0;
		protected volatile double currentPosition = 0;
		
		public double getCurrentBuyPosition() {
			return currentBuyPosition;
		}
		public void setCurrentBuyPosition(double currentBuyPosition) {
			this.currentBuyPosition = currentBuyPosition;
		}
		
		public double getCurrentSellPosition() {
			return currentSellPosition;
		}
		public void setCurrentSellPosition(double currentSellPosition) {
			this.currentSellPosition = currentSellPosition;
		}
		public double getCurrentPosition() {
			return currentPosition;
		}
		public void setCurrentPosition(double currentPosition) {
			this.currentPosition = currentPosition;
		}
	}
	
	@Override
	public void init(Map<String, String> riskProperties) {
	}

	@Override
	public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
		OrderSide side = executionInstruction.getOrder().getSide();
		double price = executionInstruction.getOrder().getPrice();
		double quantity = executionInstruction.getOrder().getQuantity();
		String symbol = executionInstruction.getOrder().getSymbol();
		
		// Quantity and price from the change fields, when present, replace the order's values. An
		// amendment is therefore tested at its new full quantity: an order for 100 amended to 150
		// is tested with 150, not 50.
		if(executionInstruction.getChangeFields() != null) {
			quantity = (Double)executionInstruction.getChangeFields().getOrDefault(OrderField.QUANTITY.value(), quantity);
			price = (Double)executionInstruction.getChangeFields().getOrDefault(OrderField.PRICE.value(), price);
		}
		return checkRiskLimit(strategy, refData, symbol, price, quantity, side);
	}
	
	@Override
	public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {
		String symbol = allocation.getSymbol();
		double quantity = allocation.getQty();
		OrderSide side = allocation.getSide();
		return checkRiskLimit(strategy, refData, symbol, allocation.getPrice(), quantity, side);
	}
	
	/**
	 * Checks the proposed position for the symbol against the max buy/sell quantity and against 10% of the
	 * trading member and market wide position limits taken from the reference data.
	 */
	public boolean checkRiskLimit(Strategy strategy, RefData refData, String symbol, double price, double quantity, OrderSide side) {
		
		// Both exchange limits are cut to 10% of the reference data value, so a trading member
		// limit of 50,000 becomes 5,000.
		double tradingMemberPositionLimit = refData.get(0.0, double.class, RefDataField.TRADING_MEMBER_POSITION_LIMIT.value());
		tradingMemberPositionLimit = 0.1 * tradingMemberPositionLimit;
		
		double marketWidePositionLimit = refData.get(0.0, double.class, RefDataField.MARKET_WIDE_POSITION_LIMIT.value());
		marketWidePositionLimit = 0.1 * marketWidePositionLimit;
		
		double currentPosition = 0.0;
		double proposedPosition = 0.0;
		double maxQty = 0.0;
		InstrumentData instrumentData = instrumentDataMap.get(symbol);
		if(instrumentData!=null) {
			currentPosition = instrumentData.getCurrentPosition();
		}

		// The proposed position is the absolute net position after the order, so long and short
		// exposure are limited alike. Take buys of 5,000 and sells of 2,000, a current position of
		// +3,000. A 2,500 buy gives 5,500 and fails a 5,000 limit, while a 2,500 sell gives 500
		// and passes.
		if(side.isBuy()) {
			maxQty = refData.get(tradingMemberPositionLimit, double.class, RefDataField.MAX_BUY_QTY.value());
			proposedPosition = Math.abs(currentPosition + quantity);
		}
		else {
			maxQty = refData.get(tradingMemberPositionLimit, double.class, RefDataField.MAX_SELL_QTY.value());
			proposedPosition = Math.abs(currentPosition - quantity);
		}
		
		// The three limits are tested in order, max quantity first, then trading member, then
		// market wide. The method stops at the first breach, so each call logs at most one error.
		if(proposedPosition > maxQty) {
			strategy.logError("Max Qty Limit Check violated for instrument: " + symbol 
					+", CurrentPosition:" + (currentPosition) 
					+", Requested Quantity:" + quantity
					+", Limit:" + (maxQty));
			strategy.pause();
			return false;			
		}
		
		if((proposedPosition) > tradingMemberPositionLimit) {
			strategy.logError("Trading Member Position Limit Check violated for instrument: " + symbol 
					+", CurrentPosition:" + (currentPosition) 
					+", Requested Quantity:" + quantity 
					+", Limit:" + (tradingMemberPositionLimit));
			strategy.pause();
			return false;
		}
		
		if((proposedPosition) > marketWidePositionLimit) {
			strategy.logError("Market Wide Position Limit Check violated for instrument: " + symbol 
					+", CurrentPosition:" + (currentPosition) 
					+", Requested Quantity:" + quantity 
					+", Limit:" + (marketWidePositionLimit));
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
		// Once cleared, earlier fills are forgotten until executions are fed in again, for example
		// through injectExecutions.
		instrumentDataMap.clear();
	}

	@Override
	public synchronized void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
		OrderSide side = execution.getSide();
		double quantity = execution.getQuantity();
		String symbol = execution.getSymbol();
		
		InstrumentData instrumentData = instrumentDataMap.get(symbol);
		if(instrumentData == null) {
			instrumentData = new InstrumentData();
			this.instrumentDataMap.put(symbol, instrumentData);
		}
		
		if(side.isBuy()) {
			double currentBuyPosition = instrumentData.getCurrentBuyPosition();
			currentBuyPosition += quantity;
			instrumentData.setCurrentBuyPosition(currentBuyPosition);
		}
		// A side that is neither buy nor sell leaves both totals unchanged but still creates the
		// entry.
		if(side.isSell()) {
			double currentSellPosition = instrumentData.getCurrentSellPosition();
			currentSellPosition += quantity;
			instrumentData.setCurrentSellPosition(currentSellPosition);
		}
		
		instrumentData.setCurrentPosition(instrumentData.getCurrentBuyPosition() - instrumentData.getCurrentSellPosition());
	}

}

/*
 * Builds, fills and finalises the execution summary of a two-leg strategy trade. A caller starts
 * with addExecutionSummary, appends fills through updateExecutionSummary, then calls
 * markExecutionSummaryComplete to compute each leg's net quantity, side and average price, let the
 * strategy evaluate it, and persist it. The persistence manager comes through its setter and must
 * be present before completion or findAllExecutionSummary.
 */
package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.IPersistenceManager;
import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.IdGenerator;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import java.util.List;

import org.jfree.util.Log;

public class ExecutionSummaryProvider {

	private IPersistenceManager persistenceManager;
	
	/**
	 * A new summary gets server, strategy and symbol identifiers; an existing one keeps them.
	 * Either way price, quantity and the execution list are reset and the request time restamped.
	 */
	public ExecutionSummary addExecutionSummary(MultiInstrumentStrategy strategy,ExecutionSummary executionSummary,Instrument leg1,Instrument leg2, double priceRequested, double quantity){
		if(executionSummary == null) {
			executionSummary = new ExecutionSummary();
			executionSummary.setServer(IdGenerator.getInstance().getSystemId());
			executionSummary.setStrategy(strategy.getStrategyName());
			executionSummary.setStrategyId(strategy.getId());
			executionSummary.setSymbol(strategy.getData().get(String.class, "Symbol"));
			if(leg1!=null) {
				executionSummary.setLeg1Symbol(leg1.getSymbol());
			}
			if(leg2!=null) {
				executionSummary.setLeg2Symbol(leg2.getSymbol());
			}
		}
		executionSummary.setPriceRequested(priceRequested);
		executionSummary.setQuantity(quantity);
		executionSummary.getExecutionList().clear();
		executionSummary.setRequestTime(Clock.getInstance().now());
		return executionSummary;
	}
	
	/**
	 * Ignored when the summary or its list is null.
	 */
	public void updateExecutionSummary(ExecutionSummary executionSummary, Execution execution){
		if((executionSummary==null) || (executionSummary.getExecutionList()==null)) {
			return;
		}
		executionSummary.getExecutionList().add(execution);
	}

	/**
	 * Clears pricing and fills but keeps identifiers and timestamps.
	 */
	public void resetExecutionSummary(ExecutionSummary executionSummary){
		if(executionSummary!=null) {
			executionSummary.setPriceRequested(0);
			executionSummary.setQuantity(0);
			executionSummary.getExecutionList().clear();
		}
	}
	
	/**
	 * Executions are signed, buys positive, and folded per leg; those matching neither leg are
	 * ignored. The average resets to the fill price when the position flips sign, stays when it
	 * shrinks, and is weighted otherwise: buy 10 at 100 and 10 at 110 gives 20 at 105; sell 5
	 * leaves 15 at 105; sell 20 gives -5 at that fill's price.
	 */
	public void markExecutionSummaryComplete(MultiInstrumentStrategy strategy,ExecutionSummary executionSummary,Instrument leg1,Instrument leg2){
	
		try {
			double leg1PriceAvg = 0;
			double leg1Qty = 0;
			double leg2PriceAvg = 0;
			double leg2Qty = 0;
			for(Execution execution : executionSummary.getExecutionList()) {
				if(leg1.getSymbol().equals(execution.getSymbol())) {
					double qty = (execution.getSide().isBuy())?execution.getQuantity():-execution.getQuantity();
					double oldPos = leg1Qty;
					leg1Qty += qty;
					double oldAvgPx = leg1PriceAvg;

					if (oldPos * leg1Qty < 0) {
						leg1PriceAvg = execution.getPrice();
						continue;
					}
					if (Math.abs(oldPos) > Math.abs(leg1Qty))
						continue;

					leg1PriceAvg = (oldPos * oldAvgPx + qty
							* execution.getPrice()) / leg1Qty;
				}else if(leg2.getSymbol().equals(execution.getSymbol())) {
					double qty = (execution.getSide().isBuy())? execution.getQuantity():-execution.getQuantity();
					double oldPos = leg2Qty;
					leg2Qty += qty;
					double oldAvgPx = leg2PriceAvg;

					if (oldPos * leg2Qty < 0) {
						leg2PriceAvg = execution.getPrice();
						continue;
					}
					if (Math.abs(oldPos) > Math.abs(leg2Qty))
						continue;

					leg2PriceAvg = (oldPos * oldAvgPx + qty
							* execution.getPrice()) / leg2Qty;
				}
			}
			
			// A net quantity of zero is reported as Sell with quantity 0.
			executionSummary.setLeg1Price(leg1PriceAvg);
			OrderSide higherSide = (leg1Qty>0)?OrderSide.Buy:OrderSide.Sell;
			executionSummary.setLeg1Side(higherSide);
			executionSummary.setLeg1Qty(Math.abs(leg1Qty));
			
			executionSummary.setLeg2Price(leg2PriceAvg);
			OrderSide lowerSide = (leg2Qty>0)?OrderSide.Buy:OrderSide.Sell;
			executionSummary.setLeg2Side(lowerSide);
			executionSummary.setLeg2Qty(Math.abs(leg2Qty));
			
			strategy.evaluateExecutionSummary(executionSummary);
			
			strategy.logInfo("ExecutionSummary:: PriceRequested:"+executionSummary.getPriceRequested()+", Price Got"+executionSummary.getPriceGot());
			
			//persist
			try {
				// Persistence failures are logged without undoing the evaluation above.
				executionSummary.setCompletionTime(Clock.getInstance().now());
				persistenceManager.persistExecutionSummary(executionSummary);
			} catch (Exception e1) {
				Log.error("Error:"+e1.getMessage(),e1);
			}
		} catch (Exception e) {
			// Other failures, such as a null leg or summary, are logged and nothing is persisted.
			Log.error("Error finding execution summary. executionSummary:"+executionSummary+", leg1:"+leg1+", leg2"+leg2, e);
		}
	}
	
	public IPersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(IPersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}
	public List<ExecutionSummary> findAllExecutionSummary() throws Exception {
		return persistenceManager.getExecutionSummary();
	}

	
}

package com.belremex.strategy.risk;

import com.belremex.common.business.Instrument;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class performs the risk check for a multi instrument strategy.
 * 
 */
public class MIRiskManager {

	/**
	 * The Reference data manager will manage the reference data for each of the instruments.
	 */
	protected IRefDataManager refDataManager;
	protected AlgoRiskManager algoRiskManager;

	/**
	 * Performs three classes of risk manager checks for a multi instrument strategy:
	 * <li> Order Limits: Checks like MAX Price, Max Qty, Max Order Value, etc... 
	 * <li> Open Position Limits
	 * <li> P&L Limits
	 */
	protected boolean checkRiskProperties(MultiInstrumentStrategy strategy, PriceInstruction priceInstruction) {
		// All three checks run before the results are combined, so every breached limit is logged
		// and pauses the strategy, not just the first.
		boolean checkOrderLimits = checkOrderLimits(strategy, priceInstruction);
		boolean checkOpenPosition = checkOpenPosition(strategy, priceInstruction);
		boolean checkPnl = checkPnl(strategy);
		
		return checkOrderLimits && checkOpenPosition && checkPnl;
	}
	
	/**
	 * Order Limits are checks like MAX Price, Max Qty, Max Order Value, etc..
	 * Each one of these checks (MAX Price, Max Qty, Max Order Value) is internally invoked in a
	 * separate method checkPrice(), checkQuantity() and checkOrderValue().
	 * Given a list of price allocations, checkOrderLimits introspects each of the price allocations 
	 * to get the corresponding symbol and then uses the reference data manager to actually get 
	 * the reference data. at that point each price allocation is passed to the check routines.
	 */
	protected boolean checkOrderLimits(MultiInstrumentStrategy strategy, PriceInstruction priceInstruction) {
		// Stops at the first allocation that fails. For that allocation, all three order checks
		// still run and log.
		for(String id : priceInstruction.getAllocations().keySet()) {
			TreeSet<PriceAllocation> allocations = priceInstruction.getAllocations().get(id);
			Iterator<PriceAllocation> itr = allocations.iterator();
			while(itr.hasNext()) {
				PriceAllocation allocation = itr.next();
				String symbol = allocation.getSymbol();
				RefData refData = refDataManager.getRefData(symbol);
									
				boolean priceCheck = checkPrice(strategy, refData, allocation);
				boolean quantityCheck = checkQuantity(strategy, refData, allocation);
				boolean orderValueCheck = checkOrderValue(strategy, refData, allocation);

				if(!(priceCheck && quantityCheck && orderValueCheck)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Given a reference data object and a price allocation, this method will perform a price check. 
	 * This method is performed only if the strategy property PriceLimitEnabled is true.<br> 
	 * If price check fails then the strategy is paused and an error is logged.
	 */
	protected boolean checkPrice(MultiInstrumentStrategy strategy,
			RefData refData, PriceAllocation allocation) {
		// The flag defaults to false when absent, which skips the price check.
		boolean priceLimitEnabled = strategy.getData().get(false, boolean.class, "Price Limit Enabled");
		if(priceLimitEnabled) {
			double lowerPriceLimit = refData.get(double.class, RefDataField.LOWER_PRICE_LIMIT.value());
			double higherPriceLimit = refData.get(double.class, RefDataField.HIGHER_PRICE_LIMIT.value());
			double allocationPrice = allocation.getPrice();
			// Both bounds are inclusive, so a price exactly at either limit passes. These limits
			// are used as absolute prices with no scaling.
			if(allocationPrice < lowerPriceLimit || allocationPrice > higherPriceLimit) {
				strategy.logError("Price Limit breached for instrument: " + allocation.getSymbol() + ", Lower Price Limit:" + lowerPriceLimit 
								+ ", Higher Price Limit:" + higherPriceLimit + ", Requested Price was:" + allocationPrice);
				strategy.pause();
				return false;
			}
		}
		return true;
	}

	/**
	 * Given a reference data object and a price allocation, this method will perform a Quantity check. 
	 * This method is performed only if the strategy property QuantityLimitEnabled is true.<br> 
	 * If Quantity check fails then the strategy is paused and an error is logged.
	 */
	protected boolean checkQuantity(MultiInstrumentStrategy strategy,
			RefData refData, PriceAllocation allocation) {
		boolean qtyLimitEnabled = strategy.getData().get(false, boolean.class, "Quantity Limit Enabled");
		if(qtyLimitEnabled) {
			// The limit applies to each allocation on its own, not to the sum across allocations.
			// A quantity equal to the limit passes.
			double qtyLimit = refData.get(double.class, "Single Order Quantity Limit");
			double allocationQty = allocation.getQty();
			if(allocationQty > qtyLimit) {
				strategy.logError("Quantity Limit breached for instrument: "+ allocation.getSymbol() 
						+ ", Limit:" + qtyLimit + ", Requested Qty was:" + allocation.getQty());
				strategy.pause();
				return false;			
			}
		}
		return true;
	}
	
	/**
	 * Given a reference data object and a price allocation, this method will perform a order value check. Order value is computed for a single order using: orderValue = price * quantity.
	 * This method is performed only if the strategy property OrderValueLimitEnabled is true.<br> 
	 * If order value check fails then the strategy is paused and an error is logged.
	 */
	protected boolean checkOrderValue(MultiInstrumentStrategy strategy,
			RefData refData, PriceAllocation allocation) {
		
		boolean orderValueLimitEnabled = strategy.getData().get(false, boolean.class, "Order Value Limit Enabled");
		if(orderValueLimitEnabled) {
			double orderValueLimit = refData.get(double.class, "Order Value Limit");
			double allocationPrice = allocation.getPrice();
			double allocationQty = allocation.getQty();
			// For example, price 101.5 and quantity 200 give an order value of 20300. A value
			// equal to the limit passes.
			double allocationOrderValue = allocationPrice * allocationQty;
			if(allocationOrderValue > orderValueLimit) {
				strategy.logError("Order Value Check breached for instrument: "+ allocation.getSymbol() 
						+ ", Limit:" + orderValueLimit + ", Requested Value was:" + allocationOrderValue);
				strategy.pause();
				return false;			
			}
		}
		return true;
	}
	
	/**
	 * This method checks whether the current existing open position plus the newly proposed position from the price instruction breaches the open position limit. 
	 * Only instruments with a non-zero current position are checked; buy allocations add to the position and sell allocations subtract from it. <br>
	 * For example: if current open postion is 10 BUY then the new proposed allocation is 20 BUY then maxNewPosition = 20 + 10 = +30 = 30 BUY. <br>
	 * Whenever a new position breaches the open position limit the strategy is paused and an error is logged.
	 */
	protected boolean checkOpenPosition(MultiInstrumentStrategy strategy, PriceInstruction priceInstruction) {
		// When the field is absent, no instrument is checked.
		boolean openPositionLimitExists = strategy.getData().fieldExists("Open Position Limit");
		if(openPositionLimitExists) {
			double openPositionLimit = strategy.getData().get(double.class, "Open Position Limit");
			for(Instrument instr : strategy.getData().getInstrumentData().values()) {
				double instrumentPosition = instr.getPosition();
				if(instrumentPosition != 0) {
					double newPosition = 0; 
					// Allocations are looked up by the instrument's id, not its symbol.
					for(PriceAllocation pa : priceInstruction.getAllocationsById(instr.getId())) {
						OrderSide side = pa.getSide();
						if(side.isBuy()) {
							newPosition += pa.getQty();
						} else {
							newPosition -= pa.getQty();
						}
					}
					// The position and the limit are compared as magnitudes, so the limit's sign
					// is ignored. Example: position -10 with allocations sell 5 and buy 2 gives a
					// net of -3, a total of -13, and 13 > 12 breaches a limit of 12 or -12.
					if(Math.abs(instrumentPosition + newPosition) > Math.abs(openPositionLimit)) {
						strategy.logError("Max Open Position Limit breached for instrument: " + instr.getSymbol());
						strategy.pause();
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * P&L is compared directly with the limit, so a loss limit is given as a negative number. With
	 * a limit of -5000, a P&L of -6000 breaches and -5000 passes. A positive limit would reject
	 * any P&L below it.
	 */
	protected boolean checkPnl(MultiInstrumentStrategy strategy) {
		boolean strategyLossLimitExists = strategy.getData().fieldExists("Strategy Loss Limit");
		if(strategyLossLimitExists) {
			double strategyLossLimit = strategy.getData().get(double.class, "Strategy Loss Limit");
			double pnl = strategy.getData().getPnl();
			if(pnl < strategyLossLimit) {
				strategy.logError("Max Strategy Loss Limit breached. Current Loss:" + pnl);
				strategy.pause();
				return false;
			}
		}
		return true;
	}
	
	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	public AlgoRiskManager getAlgoRiskManager() {
		return algoRiskManager;
	}

	public void setAlgoRiskManager(AlgoRiskManager algoRiskManager) {
		this.algoRiskManager = algoRiskManager;
	}
	
}

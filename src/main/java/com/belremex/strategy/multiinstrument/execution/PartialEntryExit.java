/*
 * Trades one option leg in a single configured direction by scaling in: each time the price moves
 * a set percent beyond the extreme open entry, another fixed-size entry is placed. analyze runs
 * per tick, caches the leg and parameters on first use, then tries a partial-profit exit, a
 * stop-loss exit and a new entry, in that order. Open entries live in a price-ordered buy or sell
 * TreeSet. Fills arriving through preProcessUpdateChildOrderEvent add or remove entries there. The
 * Stop Loss Booking In Progress flag set by the stop check tells that step which end of the set a
 * closing fill belongs to. Near market close, positions are flattened instead.
 */
package com.belremex.strategy.multiinstrument.execution;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.QuoteUtil;
import com.belremex.strategy.multiinstrument.BuyExecutionHistoryComp;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.multiinstrument.SellExecutionHistoryComp;
import com.belremex.strategy.multiinstrument.trend.ExecutionHistory;
import com.belremex.strategy.utils.StrategyUtil;

import java.util.Date;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialEntryExit extends MultiInstrumentStrategy {
	
	private static final Logger log = LoggerFactory.getLogger(PartialEntryExit.class);
	
	Instrument leg1;
	
	/**
	 * Open buy entries, ascending by price: first() is the lowest fill, used for profit taking;
	 * last() is the highest, used for the stop loss and the next entry level.
	 */
	TreeSet<ExecutionHistory> buyTradesWaitingForProfit = new TreeSet<ExecutionHistory>(new BuyExecutionHistoryComp());
	/**
	 * Open sell entries in SellExecutionHistoryComp order; profit checks read first() and stop and
	 * entry checks read last().
	 */
	TreeSet<ExecutionHistory> sellTradesWaitingForProfit = new TreeSet<ExecutionHistory>(new SellExecutionHistoryComp());
	
	/**
	 * Filled once on the first analyze call from strategy data; direction must be exactly BUY or
	 * SELL, or no entry, profit or stop check ever fires.
	 */
	String direction;
	double entryLotSize;
	double maxEntryLots;
	double entryPercent;
	double stopLoss;
	
	/**
	 * Must be set before the first analyze call, which uses it to fetch the leg's reference data
	 * and lot size.
	 */
	IRefDataManager refDataManager;
	
	@Override
	public PriceInstruction analyze() {
		
		// First call only: binds leg1 to the instrument whose Leg value is 1 (the last one if
		// several match) and caches the parameters; if none matches, leg1 stays null and the
		// ref-data lookup throws NullPointerException.
		if (leg1 == null) {
			for (Instrument instr : getData().getInstrumentData().values()) {
				if (instr.get(int.class, "Leg") == 1) {
					leg1 = instr;
				}
			}
			
			direction = getData().get(String.class, "Direction");
			entryLotSize = getData().get(Double.class, "Entry Lot Size");
			maxEntryLots = getData().get(Double.class, "Max Entry Lots");
			entryPercent = getData().get(Double.class, "Entry Percent");
			stopLoss = getData().get(Double.class, "Stop Loss");
			
			// Copies option type and strike price from reference data onto the leg as instrument
			// attributes.
			RefData refData = refDataManager.getRefData(leg1.getSymbol());
			String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());
			leg1.put("Option Type", optionType);

			String strikePrice = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
			leg1.put("Strike Price", strikePrice);
		}
		
		String symbol = leg1.getSymbol();
		Quote quote = getQuote(symbol); 
	
		if (!QuoteUtil.isQuoteValid(quote)) { // invalid quote for instrument
			log.info("Recieved Invalid Quote. Quote:" + quote);
			return null;
		}

		Date currentTickTime = quote.getTimeStamp();
		double price = quote.getLast();
		
		// flatten positions when the market is about to close
		if (StrategyUtil.marketAboutToClose(this, currentTickTime, 15, 25)) {
			return flatPostionInstructions();
		}
		
		OrderSide side = StrategyUtil.getOrderSide(this);

		RefData refData = refDataManager.getRefData(leg1.getSymbol());
		int lotSize = refData.get(int.class, "Lot size");
		
		// Exits are checked before entries and profit before stop loss; the first non-null
		// instruction is returned, so at most one order comes from a tick. Quantity is lots times
		// contract lot size, e.g. 2 lots with a lot size of 50 gives 100 units.
		PriceInstruction partialProfit = checkForPartialProfit(this, quote, leg1, 
				entryLotSize * lotSize, side, price);
		if (partialProfit != null) {
			return partialProfit;
		}
		
		PriceInstruction stopLoss = checkForStopLoss(this, quote, leg1, 
				entryLotSize * lotSize, side, price);
		if (stopLoss != null) {
			return stopLoss;
		}
		
		return checkForEntry(this, quote, leg1, entryLotSize * lotSize, side, price);
	}
	
	public PriceInstruction checkForEntry(MultiInstrumentStrategy strategy, 
			Quote quote, Instrument leg1, double leg1Quantity, OrderSide leg1Side, double currentPrice) {
		
		PriceInstruction pi = null;
		
		boolean takePosition = false;
		if ("BUY".equals(direction)) {
			
			// The buy set is ascending, so last() is the highest open buy, and a new buy needs the
			// price entryPercent above it, e.g. 100 with 2 gives 102; an empty set enters at once.
			ExecutionHistory eh = buyTradesWaitingForProfit.isEmpty() ? null : buyTradesWaitingForProfit.last();
			if (eh == null) {
				takePosition = true;
			} else {
				double nextEntryPrice = eh.getPrice() + 
										(entryPercent * eh.getPrice()) / 100.0;
				if (currentPrice >= nextEntryPrice) {
					takePosition = true;
				}
			}
			
		} else if ("SELL".equals(direction)) {
			
			// Mirror of the buy case: the next sell needs the price entryPercent below the last
			// element of the sell set.
			ExecutionHistory eh = sellTradesWaitingForProfit.isEmpty() ? null : sellTradesWaitingForProfit.last();
			if (eh == null) {
				takePosition = true;
			} else {
				double nextEntryPrice = eh.getPrice() - 
										(entryPercent * eh.getPrice()) / 100.0;
				if (currentPrice <= nextEntryPrice) {
					takePosition = true;
				}
			}
		}
		
		// Entries use the side from StrategyUtil.getOrderSide; if direction matches neither
		// string, pi stays null.
		if (takePosition) {
			pi = StrategyUtil.takePosition(strategy, leg1, leg1Quantity, leg1Side);
		}
		
		return pi;
	}
	
	public PriceInstruction checkForPartialProfit(MultiInstrumentStrategy strategy, 
			Quote quote, Instrument leg1, double leg1Quantity, OrderSide leg1Side, double currentPrice) {
		
		PriceInstruction pi = null;
		String direction = data.get(String.class, "Direction");
		
		// The profit target percent is entryPercent squared, e.g. 2 gives 4 and 0.5 gives 0.25.
		double profitPercent = entryPercent * entryPercent;
		
		boolean bookProfit = false;
		
		if ("BUY".equals(direction) && !buyTradesWaitingForProfit.isEmpty()) {
			
			// Takes profit against the lowest open buy: bought at 100 with a 4 percent target, the
			// exit fires at 104 or above.
			ExecutionHistory eh = buyTradesWaitingForProfit.first();
			
			double buyPrice = eh.getPrice();
			double profit = (buyPrice * profitPercent) / 100.0;
			
			if (currentPrice >= buyPrice + profit) {
				bookProfit = true;
			}
		} else if ("SELL".equals(direction) && !sellTradesWaitingForProfit.isEmpty()) {
			
			ExecutionHistory eh = sellTradesWaitingForProfit.first();
			
			double sellPrice = eh.getPrice();
			double profit = (sellPrice * profitPercent) / 100.0;

			if (currentPrice <= sellPrice - profit) {
				bookProfit = true;
			}
		}
		
		if (bookProfit) {
			
			// Exits one entry size on the opposite side; matchAndResetOpenTrades then drops
			// first() for that fill unless the stop-loss flag is still set.
			OrderSide oppositeSide = StrategyUtil.getOppositeSide(leg1Side);
			pi = StrategyUtil.takePosition(strategy, leg1, leg1Quantity, oppositeSide);
		}
		
		return pi;
	}
	
	public PriceInstruction checkForStopLoss(MultiInstrumentStrategy strategy, 
			Quote quote, Instrument leg1, double leg1Quantity, OrderSide leg1Side, double currentPrice) {
		
		PriceInstruction pi = null;
		String direction = data.get(String.class, "Direction");
		
		boolean bookLoss = false;
		
		if ("BUY".equals(direction) && !buyTradesWaitingForProfit.isEmpty()) {
			
			// Stops against the highest open buy: at 102 with stopLoss 1, the exit fires at 100.98
			// or below.
			ExecutionHistory eh = buyTradesWaitingForProfit.last();
			
			double buyPrice = eh.getPrice();
			double loss = (buyPrice * stopLoss) / 100.0;
			
			if (currentPrice <= buyPrice - loss) {
				bookLoss = true;
			}
		} else if ("SELL".equals(direction) && !sellTradesWaitingForProfit.isEmpty()) {
			ExecutionHistory eh = sellTradesWaitingForProfit.last();
			
			double sellPrice = eh.getPrice();
			double loss = (sellPrice * stopLoss) / 100.0;
			
			if (currentPrice >= sellPrice + loss) {
				bookLoss = true;
			}
		}
		
		if (bookLoss) {
			// Marks this exit so the resulting fill removes last() rather than first() from the
			// open set.
			leg1.put("Stop Loss Booking In Progress", true);
			OrderSide oppositeSide = StrategyUtil.getOppositeSide(leg1Side);
			pi = StrategyUtil.takePosition(strategy, leg1, leg1Quantity, oppositeSide);
		}
		
		return pi;
	}
	
	@Override
	protected void preProcessUpdateChildOrderEvent(UpdateChildOrderEvent event) {
		super.preProcessUpdateChildOrderEvent(event);
		
		ChildOrder child = event.getOrder();
		Execution execution = event.getExecution();
		
		if (event.getExecution() != null) { // received execution, update trades
			
			// The instrument to update is looked up by the child's parent order id.
			Instrument instrument = data.getInstrumentData().get(child.getParentOrderId());
						
			// Must run before the flags are cleared, since it reads the stop-loss flag to pick
			// which entry the fill closes.
			matchAndResetOpenTrades(execution);
			instrument.put("Partial Booking In Progress", false);
			instrument.put("Stop Loss Booking In Progress", false);
			
			logInfo("Strategy Enters Trade, Time:" + execution.getTimeModified() +
					", Side:" + execution.getSide() + 
					", Price:" + execution.getPrice() + ", Qty:" + execution.getQuantity());
		}
	}
	
	/**
	 * Each fill adds or removes exactly one history, whatever its quantity; polling an empty set
	 * returns null and changes nothing.
	 */
	protected void matchAndResetOpenTrades(Execution execution) {
		String direction = getData().get(String.class, "Direction");
		
		if ("BUY".equals(direction)) {
		
			// A fill on the strategy's side is a new entry; any other fill is an exit and removes
			// the highest buy after a stop loss, else the lowest after profit taking.
			if (execution.getSide().isBuy()) {
				
				ExecutionHistory eh = new ExecutionHistory();
				
				eh.setSymbol(execution.getSymbol());
				eh.setPrice(execution.getPrice());
				eh.setQty(execution.getQuantity());
				eh.setSide(execution.getSide());
				
				buyTradesWaitingForProfit.add(eh);
				
			} else if (leg1.get(boolean.class, "Stop Loss Booking In Progress")) {
				buyTradesWaitingForProfit.pollLast();
			} else {
				buyTradesWaitingForProfit.pollFirst();
			}
			
		} else if ("SELL".equals(direction)) {
			
			// Same matching for SELL: sell fills are entries, and buy fills remove last() after a
			// stop and first() otherwise.
			if (execution.getSide().isSell()) {
				
				ExecutionHistory eh = new ExecutionHistory();
				eh.setPrice(execution.getPrice());
				eh.setQty(execution.getQuantity());
				eh.setSide(execution.getSide());
				
				sellTradesWaitingForProfit.add(eh);
				
			} else if (leg1.get(boolean.class, "Stop Loss Booking In Progress")) {
				sellTradesWaitingForProfit.pollLast();
			} else {
				sellTradesWaitingForProfit.pollFirst();
			}
		}
		
	}

	@Override
	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	@Override
	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	} 

}

/*
 * Tracks hedge trades and turns the ones in profit into closing orders. checkForPartialProfit uses
 * getExecutionMTM to sum the mark-to-market of each hedge's executions against the last quoted
 * price. For each hedge whose total reaches the "Partial Profit Interval" value, it prices an
 * opposite-side order for every execution. Orders from all qualifying hedges are merged into one
 * PriceInstruction.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.business.Instrument;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.utils.StrategyUtil;

import java.util.ArrayList;
import java.util.List;

public class HedgeManager {
    
    private List<HedgeHistory> hedgeTrades = new ArrayList<>();
    
    public void addHedgeTrade (HedgeHistory hh) {
        hedgeTrades.add(hh);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect later profit checks.
     */
    public List<HedgeHistory> getHedgeTrades() {
        return hedgeTrades;
    }

    public void setHedgeTrades(List<HedgeHistory> hedgeTrades) {
        this.hedgeTrades = hedgeTrades;
    }
    
    /**
     * Returns null when no hedge qualifies or no qualifying hedge can be priced, so callers must
     * check for null.
     */
    public PriceInstruction checkForPartialProfit (MultiInstrumentStrategy strategy) {
        PriceInstruction pi = null;
        double profitMargin = strategy.getData().get(1.0, double.class, "Partial Profit Interval");
        for (HedgeHistory hedgeHistory : hedgeTrades)  {
            List<ExecutionHistory> executionHistory = hedgeHistory.getExecutionHistory();
            double totalMTM = 0d;
            
            for (ExecutionHistory eh : executionHistory) {
                totalMTM += getExecutionMTM(strategy, eh);
            }
            
            if (totalMTM >= profitMargin) {
                List<PriceAllocation> allocations = new ArrayList<>();
                for (ExecutionHistory eh : executionHistory) {
                    Instrument leg = strategy.getData().getInstrumentBySymbol(eh.getSymbol());
                    // Each execution is closed with its own quantity on the opposite side.
                    PriceAllocation pa = StrategyUtil.getPriceAllocation(strategy, leg, eh.getQty(), StrategyUtil.getOppositeSide(eh.getSide()), 0);
                    if (pa == null) { //indicates unable to take positions, no instruction to be sent for this hedge
                        // Clearing drops the legs already priced, so a hedge is closed whole or
                        // not at all.
                        allocations.clear();
                        break;
                    } else {
                        allocations.add(pa);
                    }
                }
                for (PriceAllocation pa : allocations) {
                    // Created lazily, so the result stays null until at least one allocation
                    // exists.
                    if (pi == null) {
                        pi = new PriceInstruction();
                    }
                    pi.add(pa);
                }
            }
            
        }
        
        return pi;
    }

    /**
     * Example: a buy of 10 at 100 with last 103 gives 10*(103-100)=30, and a sell of 10 at 100
     * with last 97 also gives 30; a loss comes out negative on either side.
     */
    protected double getExecutionMTM(MultiInstrumentStrategy strategy, ExecutionHistory eh) {
        Quote quote = strategy.getQuote(eh.getSymbol());
        double position = eh.getQty();
        double currentQuotePrice = quote.getLast();
        double mtm = 0d;
        double executedPrice = eh.getPrice();
        if (eh.getSide().isBuy()) {
            mtm += position* (currentQuotePrice - executedPrice);
        } else {  //sell
            // Math.abs gives a sell recorded with a negative quantity the same result as a
            // positive one.
            mtm += Math.abs(position)* (executedPrice - currentQuotePrice);
        }
        return mtm;
    }

}

/*
 * Trades one instrument on candles built from timer-driven quotes, and can hedge each entry with
 * an option leg. Each timer event feeds the leg1 last price into currentOchl. Once more than "Tick
 * Interval" seconds have passed since lastTickTime, it calls execute(NOW) and starts a new candle
 * at the current price. analyze reads the candle: a close above both the open and the four-price
 * average buys, and one below both sells, subject to a position cap and an end-of-day flatten.
 * takePosition adds a delta-scaled leg2 order when a second leg is configured.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecuteTiming;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.strategy.StrategyException;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.PriceUtils;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.utils.StrategyUtil;
import com.its.common.analytics.options.BlackScholesFormula;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scalping extends MultiInstrumentStrategy {

    private static final Logger log = LoggerFactory.getLogger(Scalping.class);

    BlackScholesFormula blackScholesFormula = new BlackScholesFormula();

    /**
     * Candle for the current interval, updated on every valid timer quote and reset once each
     * interval elapses.
     */
    OCHL currentOchl = new OCHL();

    /**
     * Start time of the current interval; both analyze and processAsyncTimerEvent measure elapsed
     * time from it and move it forward.
     */
    protected Date lastTickTime;

    /** should always be named as leg1 */
    Instrument leg1;
    /** should always be named as leg2 */
    Instrument leg2;

    /**
     * Buys sort by ascending price and sells by descending price.
     */
    TreeSet<ExecutionHistory> buyTradesWaitingForProfit = new TreeSet<>(new BuyExecutionHistoryComp());
    TreeSet<ExecutionHistory> sellTradesWaitingForProfit = new TreeSet<>(new SellExecutionHistoryComp());

    @Override
    public void init() throws StrategyException {
        super.init();
    }

    class ExecutionHistory {
        double price;
        double qty;
        OrderSide side;
        Date executionTime;

        public Date getExecutionTime() {
            return executionTime;
        }

        public void setExecutionTime(Date executionTime) {
            this.executionTime = executionTime;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getQty() {
            return qty;
        }

        public void setQty(double qty) {
            this.qty = qty;
        }

        public OrderSide getSide() {
            return side;
        }

        public void setSide(OrderSide side) {
            this.side = side;
        }
    }

    class BuyExecutionHistoryComp implements Comparator<ExecutionHistory> {

        @Override
        public int compare(ExecutionHistory e1, ExecutionHistory e2) {
            // Equal prices also return -1, so the comparator never reports two entries as equal
            // and a TreeSet keeps both.
            if (e1.getPrice() > e2.getPrice()) {
                return 1;
            }
            return -1;
        }

    }

    class SellExecutionHistoryComp implements Comparator<ExecutionHistory> {

        @Override
        public int compare(ExecutionHistory e1, ExecutionHistory e2) {
            if (e1.getPrice() < e2.getPrice()) {
                return 1;
            }
            return -1;
        }

    }

    /**
     * Checks if the tick time is in the given hour at or past the given minute, to exit position
     * @param strategy
     * @return true if it is time to exit pos
     */
    protected boolean marketAboutToClose(MultiInstrumentStrategy strategy,Date currentTickTime, int hourLimit, int minuteLimit) {
        // Calendar.getInstance uses the JVM default time zone, so the hour is read in that zone;
        // with the (15, 25) used by analyze this is true from 15:25 through 15:59 and false again
        // from 16:00.
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(currentTickTime);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        if (hour == hourLimit && minute >= minuteLimit) {
            logInfo("Exiting position at end of day");
            return true;
        }
        return false;
    }

    protected boolean shouldEnter () {
        double open = currentOchl.open;
        double close = currentOchl.close;
        // Example: open 100, close 104, high 105 and low 99 give an average of 102, so with
        // Direction BUY this returns true.
        double average = (open + close + currentOchl.high+ currentOchl.low)/4;

        String direction = getData().get(String.class, "Direction");

        if ("BUY".equals(direction)) {
            if (close > open && close > average) {
                return true;
            }
        } else if ("SELL".equals(direction)) {
            if (close < open && close < average) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public PriceInstruction analyze() {
        Quote quote = getQuote(leg1.getSymbol());
        if (!QuoteUtil.isQuoteValid(quote)) {
            log.info("Recieved Invalid Quote. Quote:" + quote);
            return null;
        }
        
        Date currentTickTime = quote.getTimeStamp();
        
        //exit position before end of day
        if (marketAboutToClose(this, currentTickTime, 15,25)) {
            return flatPostionInstructions();
        }
        
        // On the first call the timer is seeded, so the first interval is measured from this
        // quote.
        if (lastTickTime == null) {
            lastTickTime = quote.getTimeStamp();
        }
        
        int tickInterval = getData().get(int.class, "Tick Interval");
        if (TimeUtil.getTimePass(currentTickTime, lastTickTime) > tickInterval* 1000) {
            // The timer moves forward before the candle is checked, so the interval is used up
            // even when no trade follows.
            lastTickTime = currentTickTime;
            int noOfLots = getData().get(int.class, "No of Lots");
            int lotSize = getData().get(int.class, "Lot size");
            
            //take position
            OrderSide side;
            double open = currentOchl.open;
            double close = currentOchl.close;
            double average = (open + close + currentOchl.high+ currentOchl.low)/4;
            
            // Same candle rule as shouldEnter but without the Direction setting, so either side
            // can be taken.
            if (close > open && close > average) {
                side = OrderSide.Buy;
            } else if (close < open && close < average) {
                side = OrderSide.Sell;
            } else {
            //no trade to execute, return null
            return null;
        }
            
            double openPosition = leg1.getPosition();
            // A further buy is refused once leg1 holds 750 or more, and a further sell once it
            // holds -750 or less; orders that reduce the position are still allowed.
            if ((openPosition >= 750 && side.isBuy()) 
                    || (openPosition <= -750 && side.isSell())) {
                log.info("Not taking extra position as position limit already exceeded");
                return null;
            }
                
            // Quantity is lots times lot size, e.g. 3 lots of 25 gives 75.
            PriceInstruction pi = takePosition(this, leg1, noOfLots * lotSize, side);
            log.info("Going to enter into position: " + currentTickTime);
            return pi;
            
        }
        
        return null;
    }

    /**
     * leg1 is sent as given; a leg2 order is added only when a second leg exists and its option
     * type is CE or PE.
     */
    public PriceInstruction takePosition (MultiInstrumentStrategy strategy, Instrument leg1, double leg1Quantity, OrderSide leg1Side) {
        PriceInstruction pi = StrategyUtil.takePosition(strategy, leg1, leg1Quantity, leg1Side);

        if (leg2 != null) { //this is a hedging strategy

            double qtyPercent = leg2.get(double.class, "Qty Percent");

            RefData leg2RefData = refDataManager.getRefData(leg2.getSymbol());
            int leg2LotSize = leg2RefData.get(int.class, "Lot size");
            double delta = StrategyUtil.calculateDelta(strategy, leg2RefData, leg1.getSymbol()).getDelta();
            // Example: Qty Percent 50, leg1 quantity 100 and delta 0.5 give 50*100/(100*0.5)=100
            // before rounding to leg2's lot size; Math.abs keeps the quantity positive for a
            // negative delta.
            double leg2Qty = PriceUtils.getRoundedByLotSize(qtyPercent * leg1Quantity / (100*Math.abs(delta)), leg2LotSize);

            String optionType = leg2RefData.get(String.class, RefDataField.OPTION_TYPE.value());
            OrderSide leg2OrderSide ;
            // Calls take the opposite side of leg1, and puts take the same side.
            if ("CE".equals(optionType)) {
                //if high value calls are bought sell low value calls to hedge
                if (leg1Side.isBuy()) {
                    leg2OrderSide = OrderSide.Sell;
                } else {
                    //if high value calls are sold buy low value calls to hedget
                    leg2OrderSide = OrderSide.Buy;
                }
            } else if ("PE".equals(optionType)) {
                leg2OrderSide = leg1Side;
            } else {
                //not configured to support other options currently
                return pi;
            }
            PriceAllocation leg2Allocation = StrategyUtil.getPriceAllocation(strategy, leg2, leg2Qty, leg2OrderSide, 0);
            pi.add(leg2Allocation);
        }
        
        return pi;
        
    }

    @Override
    protected void processAsyncTimerEvent(AsyncTimerEvent event) {
        super.processAsyncTimerEvent(event);

        // Legs are resolved on the first timer event from each instrument's Leg field; if several
        // instruments share a value, the last one iterated wins.
        if (leg1 == null) {
            for (Instrument instr : getData().getInstrumentData().values()) {
                if (instr.get(int.class, "Leg") == 1) {
                    leg1 = instr;
                }
                if (instr.get(int.class, "Leg") == 2) {
                    leg2 = instr;
                }
            }
        }

        Quote quote = getQuote(leg1.getSymbol());
        if (quote == null || !QuoteUtil.isQuoteValid(quote)) {
            log.info("Recieved Invalid Quote. Quote:" + quote);
            return;
        } 

        double price = quote.getLast();
        Date currentTickTime = quote.getTimeStamp();

        // Every valid quote updates the candle, including the one that closes an interval.
        currentOchl.processQuote(price);

        if (lastTickTime == null) {
            lastTickTime = quote.getTimeStamp();
        }
        
        int tickInterval = getData().get(int.class, "Tick Interval");
        if (TimeUtil.getTimePass(currentTickTime, lastTickTime) > tickInterval* 1000) {
            // execute runs before the reset, so any candle read during it is the one just
            // completed.
            execute(ExecuteTiming.NOW);  
            lastTickTime = currentTickTime;
            currentOchl.reset(price);
        }

    }
    
    /**
     * True only when the quote exists and none of open, high, low or last is zero.
     */
    private boolean validQuote (Quote quote) {
        return quote != null && !PriceUtils.isZero(quote.getOpen()) && !PriceUtils.isZero(quote.getHigh()) && !PriceUtils.isZero(quote.getLow()) && !PriceUtils.isZero(quote.getLast());
    }

    @Override
    protected void preProcessUpdateChildOrderEvent (UpdateChildOrderEvent event) {
        super.preProcessUpdateChildOrderEvent(event);
        Execution execution = event.getExecution();
        // Logs only when the update carries a fill.
        if (event.getExecution() != null) {
            logInfo("Strategy Enters Trade" +
                    ", Time:" + execution.getTimeModified() + 
                    ", Side:" + execution.getSide() +
                    ", Price:" + execution.getPrice() + 
                    ", Qty:" + execution.getQuantity() 
                    );

        }

    }

    /**
     * Any Direction value other than SELL gives Buy.
     */
    protected OrderSide getOrderSide(MultiInstrumentStrategy strategy) {
        String direction = strategy.getData().get(String.class, "Direction");
        OrderSide side = OrderSide.Buy;
        if ("SELL".equals(direction)) {
            side = OrderSide.Sell;
        }
        return side;
    }

}

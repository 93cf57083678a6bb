/*
 * Works out the trading cost of one execution as traded value times a per-crore rate, picking the
 * rate by the instrument name found in reference data. Futures and options each have separate buy
 * and sell rate properties, and cash symbols use a single rate property. Both public
 * calculateExpense overloads use the same classification. The overload taking a strategy and leg
 * also adds the result to the leg's running expense and to the strategy's EXPENSE data field. Both
 * managers must be injected through the setters first, otherwise nothing is computed.
 */
package com.belremex.strategy.utils;

import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.IAlgoRiskManager;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OrderSide;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpenseCalculator {
    
    private static final Logger log = LoggerFactory.getLogger(ExpenseCalculator.class);
    /**
     * Both fields are set only through the setters; if either is null, both public entry points
     * skip the calculation.
     */
    IRefDataManager refDataManager;
    IAlgoRiskManager riskManager;
    
    /**
     * This overload accumulates rather than returns: each call adds the execution's cost onto the
     * leg and strategy totals, so calling it twice for one execution counts the cost twice. Any
     * exception is logged and swallowed.
     */
    public void calculateExpense(MultiInstrumentStrategy strategy, 
            Instrument leg, Execution execution) {
        try {

            // Without both managers this overload silently does nothing, whereas the returning
            // overload logs an error.
            if (refDataManager == null || riskManager == null) {
                return;
            }
            RefData refData = refDataManager.getRefData(leg.getSymbol());
            String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
            
            // A symbol that matches none of the four names and is not a cash symbol adds no
            // expense.
            if ("FUTIDX".equals(instrumentName)
                    || "FUTSTK".equals(instrumentName)) {
                calculateExpenseForFO(strategy, leg, execution);
            } else if ("OPTIDX".equals(instrumentName)
                    || "OPTSTK".equals(instrumentName)) {
                calculateExpenseForOptions(strategy, leg, execution);
            } else if (StrategyUtil.isCashSymbol(refData)) {
                calculateExpenseForEquity(strategy, leg, execution);
            }
        } catch (Exception e) {
            log.error("could not calculate expense", e);
        }
    }
    
    /**
     * Returns 0 when a manager is missing, when the instrument is of no known kind, or when an
     * exception is caught, so a zero result does not tell these cases apart.
     */
    public double calculateExpense(Execution execution) {
        double expense = 0;
        try {
            if (refDataManager == null || riskManager == null) {
                log.error("Error while calculating expense");
                return expense;
            }
            RefData refData = refDataManager.getRefData(execution.getSymbol());
            String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
            
            if ("FUTIDX".equals(instrumentName)
                    || "FUTSTK".equals(instrumentName)) {
                expense = calculateExpenseForFO(execution);
            } else if ("OPTIDX".equals(instrumentName)
                    || "OPTSTK".equals(instrumentName)) {
                expense = calculateExpenseForOptions(execution);
            } else if (StrategyUtil.isCashSymbol(refData)) {
                expense = calculateExpenseForEquity(execution);
            }
        } catch (Exception e) {
            log.error("could not calculate expense", e);
        }
        return expense;
    }

    
    private void calculateExpenseForEquity(MultiInstrumentStrategy strategy,
            Instrument leg, Execution execution) {
        
        double expense = calculateExpenseForEquity(execution);
        double previousExpense = leg.getExpense();
        double newInstrumentExpense = expense + previousExpense;
        // Reads the strategy's current EXPENSE as a primitive double before adding to it; the
        // futures and options variants repeat the same read-add-write.
        double previousStrategyExpense = strategy.getData().get(double.class, OrderField.EXPENSE.value());
        double newStrategyExpense = expense + previousStrategyExpense;
        leg.setExpense(newInstrumentExpense);
        strategy.getData().put(OrderField.EXPENSE.value(), newStrategyExpense);
    }
    
    /**
     * A single cash rate applies whatever the side. Example: price 100 and quantity 10000 give a
     * value of 1,000,000; at the fallback rate of 1850 the expense is 1,000,000 × 1850 /
     * 10,000,000 = 185.
     */
    private double calculateExpenseForEquity(Execution execution) {
        
        String cashExpensePerCrStr = riskManager.getRiskPropertyValue("Cash Expense (per crore)");
        double quantity = execution.getQuantity();
        double price = execution.getPrice();
        double value = price * quantity;
        
        // The fallback applies only when the property is absent; a value that is present but not
        // numeric makes Double.valueOf throw, and the calling overload catches and logs that.
        if (cashExpensePerCrStr == null) {
            cashExpensePerCrStr = "1850";
        }
        
        double cashExpensePerCr = Double.valueOf(cashExpensePerCrStr);
        // rate is quoted per crore (1e7) of traded value
        double expense = (value * cashExpensePerCr) / 10000000.0;
        return expense;
    }

    protected void calculateExpenseForFO(MultiInstrumentStrategy strategy, 
            Instrument leg, Execution execution) {

        double expense = calculateExpenseForFO(execution);
        double previousExpense = leg.getExpense();
        double newInstrumentExpense = expense + previousExpense;
        double previousStrategyExpense = strategy.getData().get(double.class, OrderField.EXPENSE.value());
        double newStrategyExpense = expense + previousStrategyExpense;
        leg.setExpense(newInstrumentExpense);
        strategy.getData().put(OrderField.EXPENSE.value(), newStrategyExpense);
    }
    
    
    /**
     * Chooses the buy or sell property by execution side, so every side for which isBuy is false
     * uses the sell rate. Example: a value of 1,000,000 at the fallback rate of 960 gives 96.
     */
    protected double calculateExpenseForFO(Execution execution) {
        
        String foBuyExpensePerCr = riskManager.getRiskPropertyValue("FUTURE Expense Buy (per crore)");
        String foSellExpensePerCr = riskManager.getRiskPropertyValue("FUTURE Expense Sell (per crore)");
        double quantity = execution.getQuantity();
        double price = execution.getPrice();
        double value = price * quantity;
        OrderSide side = execution.getSide();
        String expenseToUse = null;
        
        if (side.isBuy()) {
            expenseToUse = foBuyExpensePerCr;
        } else {
            expenseToUse = foSellExpensePerCr;
        }
                
        // Both sides share this fallback, and it applies only when the chosen side's property is
        // missing, even if the other side's property is set.
        if (expenseToUse == null) {
            expenseToUse = "960";
        }
    
        double expensePerCr = Double.valueOf(expenseToUse);
        double expense = (value * expensePerCr) / 10000000.0;
        return expense;
    }
    
    protected void calculateExpenseForOptions(MultiInstrumentStrategy strategy, 
            Instrument leg, Execution execution) {
        
        double expense = calculateExpenseForOptions(execution);
        double previousExpense = leg.getExpense();
        double newInstrumentExpense = expense + previousExpense;
        double previousStrategyExpense = strategy.getData().get(double.class, OrderField.EXPENSE.value());
        double newStrategyExpense = expense + previousStrategyExpense;
        leg.setExpense(newInstrumentExpense);
        strategy.getData().put(OrderField.EXPENSE.value(), newStrategyExpense);
    }
    
    /**
     * Follows the futures calculation but reads the option properties. Example: a value of
     * 1,000,000 at the fallback rate of 8560 gives 856.
     */
    protected double calculateExpenseForOptions(Execution execution) {
        
        String foBuyExpensePerCr = riskManager.getRiskPropertyValue("OPTION Expense Buy (per crore)");
        String foSellExpensePerCr = riskManager.getRiskPropertyValue("OPTION Expense Sell (per crore)");
        double quantity = execution.getQuantity();
        double price = execution.getPrice();
        double value = price * quantity;
        OrderSide side = execution.getSide();
        String expenseToUse = null;
        
        if (side.isBuy()) {
            expenseToUse = foBuyExpensePerCr;
        } else {
            expenseToUse = foSellExpensePerCr;
        }
        if (expenseToUse == null) {
            expenseToUse = "8560";
        }
        
        double expensePerCr = Double.valueOf(expenseToUse);
        double expense = (value * expensePerCr) / 10000000.0;
        return expense;
        
    }

        

    public IRefDataManager getRefDataManager() {
        return refDataManager;
    }

    public void setRefDataManager(IRefDataManager refDataManager) {
        this.refDataManager = refDataManager;
    }

    public IAlgoRiskManager getRiskManager() {
        return riskManager;
    }

    public void setRiskManager(IAlgoRiskManager riskManager) {
        this.riskManager = riskManager;
    }
    
    
}

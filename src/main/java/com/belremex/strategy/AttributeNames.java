/*
 * Shared string constants that label strategy attributes: risk limits and their current usage,
 * reference-data file types, execution settings, branch limits, expense rates, best-buy settings
 * and state, option type codes, and MTM and delta limits. Each is a public static final String
 * holding readable text, so callers share one fixed spelling instead of retyping it.
 */
package com.belremex.strategy;

public class AttributeNames {
	
	public static final String OPEN_POSITION_LIMIT = "Open Position Limit";
	public static final String STRATEGY_LOSS_LIMIT = "Strategy Loss Limit";
	
	public static final String PRICE_LIMIT_ENABLED = "Price Limit Enabled";
	public static final String QUANTITY_LIMIT_ENABLED = "Quantity Limit Enabled";
	public static final String SINGLE_ORDER_QUANTITY_LIMIT = "Single Order Quantity Limit";
	public static final String ORDER_VALUE_LIMIT_ENABLED = "Order Value Limit Enabled";
	public static final String ORDER_VALUE_LIMIT = "Order Value Limit";
	public static final String TRADER_BUY_VALUE_LIMIT = "Trader Buy Value Limit";
	public static final String TRADER_SELL_VALUE_LIMIT = "Trader Sell Value Limit";
	/**
	 * The text contains the word Value, which the constant name lacks, so code matching labels
	 * must use this constant rather than text built from its name.
	 */
	public static final String CUMMULATIVE_OPEN_ORDER_LIMIT = "Cummulative Open Order Value Limit";
	public static final String NET_POSITION_LIMIT = "Net Position Limit";
	
	/**
	 * Labels for current usage figures, named to match the limits above, such as buy and sell
	 * value beside the trader value limits.
	 */
	public static final String CURRENT_MARGIN_USED = "Current Margin Used";
	public static final String CURRENT_BUY_VALUE = "Current Buy Value";
	public static final String CURRENT_SELL_VALUE = "Current Sell Value";
	public static final String CURRENT_CUMULATIVE_OPEN_ORDER_VALUE = "Current Cumulative Open Order Value";

	
	public static final String CONTRACT_FILE_REF_DATA_TYPE = "Contract File";
	public static final String SECURITY_FILE_REF_DATA_TYPE = "Security File";
	public static final String BHAV_COPY_FILE_REF_DATA_TYPE = "Bhav Copy File";
	/**
	 * Unlike the three entries above, these texts omit the word File although their constant names
	 * include it.
	 */
	public static final String MWPL_FILE_REF_DATA_TYPE = "Market Wide Position Limit";
	public static final String TWPL_FILE_REF_DATA_TYPE = "Trading Member Position Limit";
	
	public static final String EXECUTION_PENDING_TIMEOUT = "Execution Pending Timeout";
	public static final String EXECUTION_FAIL_LIMIT = "Execution Fail Limit";
	
	public static final String BRANCH_BUY_VALUE_LIMIT = "Branch Buy Value Limit";
	public static final String BRANCH_SELL_VALUE_LIMIT = "Branch Sell Value Limit";
	/**
	 * Each expense label states its rate as per crore in the text itself; futures and options
	 * split buy from sell, while cash has one rate.
	 */
	public static final String FO_EXPENSE_BUY = "FUTURE Expense Buy (per crore)";
	public static final String FO_EXPENSE_SELL = "FUTURE Expense Sell (per crore)";
	public static final String OPTION_EXPENSE_BUY = "OPTION Expense Buy (per crore)";
	public static final String OPTION_EXPENSE_SELL = "OPTION Expense Sell (per crore)";
	public static final String CASH_EXPENSE = "Cash Expense (per crore)";
	
	/**
	 * The first three labels read as settings; the remaining six track a best-buy run, from the
	 * in-progress flag to original and remaining position.
	 */
	public static final String BEST_BUY_INTERVAL = "Best Buy Interval";
	public static final String BEST_BUY_RETRY_LIMIT = "Best Buy Retry Limit";
	public static final String BEST_BUY_MAX_QTY = "Best Buy Max Qty";
	public static final String BEST_BUY_IN_PROGRESS = "Best Buy In Progress";
	public static final String BEST_BUY_SIDE = "Best Buy Side";
	public static final String BEST_BUY_LAST_SENT_TIME = "Best Buy Last Sent Time";
	public static final String BEST_BUY_RETRY_COUNT = "Best Buy Retry Count";
	public static final String BEST_BUY_REMAINING_POSITION = "Best Buy Remaining Position";
	public static final String BEST_BUY_ORIGINAL_POSITION = "Best Buy Original Position";
	
	/**
	 * Short option type codes rather than descriptive labels, unlike every other constant here.
	 */
	public static final String CALL_OPTION_TYPE = "CE";
	public static final String PUT_OPTION_TYPE = "PE";
	
	public static final String TOTAL_MTM_LIMIT = "Total MTM Limit";
	
	public static final String RATIO_MAX_LIMIT = "Ratio Max Limit";
	public static final String DELTA_NEUTRAL_MAX_LIMIT = "Delta Neutral Max Limit";
	
	public static final String TOTAL_DELTA_NEUTRAL_MAX_LIMIT = "Total Delta Neutral Max Limit";


}

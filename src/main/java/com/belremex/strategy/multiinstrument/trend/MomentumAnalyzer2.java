/*
 * Trades the instrument marked as leg 1 using a ta4j strategy run over bars built from its live
 * quotes. Each analyze call checks the quote, handles the daily series reset window and folds the
 * last price into the open bar. It then checks end-of-day flattening, partial profit and stop loss
 * before doing anything else. Once the tick interval has passed, the bar is closed into the
 * series, and EMA crossings of two directional trailing indicators decide entry or exit. Progress
 * flags stored on the leg instrument block repeat bookings, and chartUtil must be set before the
 * first call because building the strategy charts its indicators.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.business.Instrument;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.PriceUtils;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.IMultiInstrumentAnalyzer;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.utils.ChartUtil;
import com.belremex.strategy.utils.StrategyUtil;
import com.its.common.analytics.options.BlackScholesFormula;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Rule;
import eu.verdelhan.ta4j.Strategy;
import eu.verdelhan.ta4j.Tick;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.trackers.EMAIndicator;
import eu.verdelhan.ta4j.trading.rules.CrossedDownIndicatorRule;
import eu.verdelhan.ta4j.trading.rules.CrossedUpIndicatorRule;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MomentumAnalyzer2 implements IMultiInstrumentAnalyzer {

	private static final Logger log = LoggerFactory.getLogger(MomentumAnalyzer2.class);
	BlackScholesFormula blackScholesFormula = new BlackScholesFormula();
	/**
	 * Bar being built since the last closed bar: processQuote updates it on each quote, and
	 * reset(close) starts the next bar from the previous close.
	 */
	OCHL currentOchl = new OCHL();
	/**
	 * Time of the quote that last closed a bar or started the series; a bar closes when a quote
	 * arrives more than the tick interval later, and the daily reset also compares against it.
	 */
	protected Date lastTickTime;
	/**
	 * Both legs are resolved once, from the "Leg" field of the instrument data; if several
	 * instruments share a leg number, the last one iterated wins.
	 */
	Instrument leg1;
	Instrument leg2;
	TimeSeries series;
	Strategy tradingStrategy;
	IRefDataManager refDataManager;
	ChartUtil chartUtil;
	boolean dontDoAnyMoreTradeForToday = false;
	ClosePriceIndicator closePrice;
	EMAIndicator movingAverage = null;
	/**
	 * The level the EMA must cross to enter; it is built on the side opposite to Direction and
	 * moved by resetTrailingEntryIndicators after exits and stop losses.
	 */
	DirectionalTrailingStopLossIndicator trailingEntryIndicator = null;
	/**
	 * The level whose crossing gives the exit signal; resetTrailingExitIndicators moves it after
	 * each entry.
	 */
	DirectionalTrailingStopLossIndicator stopLossIndicator = null;
	double tickSum = 0;
	double tickCount = 0;

	/**
	 * Bars last Tick Interval seconds, and the series keeps up to tickInterval * maxTickCount
	 * bars; for example, an interval of 5 with Max Tick Count 100 keeps 500. The first bar's open,
	 * low, high and close all start at the given price.
	 */
	protected void initSeries(MultiInstrumentStrategy strategy, Quote quote, double price) {
		int tickInterval = strategy.getData().get(int.class, "Tick Interval");
		int maxTickCount = strategy.getData().get(int.class, "Max Tick Count");
		series = new TimeSeries("momentum_series", Period.seconds(tickInterval));
		series.setMaximumTickCount(tickInterval * maxTickCount);
		// Must come after the series field is assigned, because getTrailingEntryRule charts
		// against the field rather than the parameter.
		tradingStrategy = buildMomentumStrategy(series, strategy);
		lastTickTime = quote.getTimeStamp();
		currentOchl.setOpen(price);
		currentOchl.setLow(price);
		currentOchl.setHigh(price);
		currentOchl.setClose(price);
	}
	
	protected double lastTotalVolume = 0;

	/**
	 * Derives bar volume from the quote's cumulative total volume. While the series is empty the
	 * baseline is zero, so the first bar carries the whole running total. Example: totals of 1000
	 * and then 1250 give 1000 for the first bar and 250 for the second.
	 */
	protected double getVolumeFromLastTick(Quote quote) {
		Decimal lastVolume = Decimal.ZERO;
		int tickCount = series.getTickCount();
		if (tickCount > 0) {
			lastVolume = Decimal.valueOf(lastTotalVolume);
		}
		lastTotalVolume = quote.getTotalVolume();
		double volume = quote.getTotalVolume() - lastVolume.toDouble();
		return volume;
	}

	/**
	 * Stores the close-price and EMA indicators in fields that checkCPMADistance and the reset
	 * methods read later, charts both, and leaves rule building to getTrailingEntryRule.
	 */
	public Strategy buildMomentumStrategy(TimeSeries series, MultiInstrumentStrategy strategy) {
		if (series == null) {
			throw new IllegalArgumentException("Series cannot be null");
		}

		closePrice = new ClosePriceIndicator(series);
		int longEmaInterval = strategy.getData().get(int.class, "Long EMA Interval");
		movingAverage = new EMAIndicator(closePrice, longEmaInterval);
		String closeIndicatorName = "Nifty 43480";
		String longEmaName = "Nifty Prices EMA - " + longEmaInterval;

		chartUtil.buildChartTimeSeries("Nifty Prices", series, closePrice, closeIndicatorName);
		chartUtil.buildChartTimeSeries("Nifty Prices", series, movingAverage, longEmaName);

		return getTrailingEntryRule(strategy, movingAverage);
	}

	/**
	 * For BUY, entry fires when the EMA crosses up through the trailing entry indicator (which
	 * trails on the SELL side), and exit fires when it crosses down through the stop-loss
	 * indicator. SELL mirrors this. Any other Direction leaves both rules null and does not
	 * replace the indicator fields.
	 */
	protected Strategy getTrailingEntryRule(MultiInstrumentStrategy strategy, EMAIndicator movingAverage) {
		String direction = strategy.getData().get(String.class, "Direction");
		double trailingDistance = strategy.getData().get(Double.class, "Trailing Distance");
		double stopLossTrailingDistance = strategy.getData().get(Double.class, "Exit Trailing Distance");
		Rule entryRule = null;
		Rule exitRule = null;
		if ("BUY".equals(direction)) {
			trailingEntryIndicator = new DirectionalTrailingStopLossIndicator(movingAverage,
					Decimal.valueOf(trailingDistance), "SELL");
			stopLossIndicator = new DirectionalTrailingStopLossIndicator(movingAverage,
					Decimal.valueOf(stopLossTrailingDistance), "BUY");
			entryRule = new CrossedUpIndicatorRule(movingAverage, trailingEntryIndicator);
			exitRule = new CrossedDownIndicatorRule(movingAverage, stopLossIndicator);
		} else if ("SELL".equals(direction)) {
			trailingEntryIndicator = new DirectionalTrailingStopLossIndicator(movingAverage,
					Decimal.valueOf(trailingDistance), "BUY");
			stopLossIndicator = new DirectionalTrailingStopLossIndicator(movingAverage,
					Decimal.valueOf(stopLossTrailingDistance), "SELL");
			entryRule = new CrossedDownIndicatorRule(movingAverage, trailingEntryIndicator);
			exitRule = new CrossedUpIndicatorRule(movingAverage, stopLossIndicator);
		}

		chartUtil.buildChartTimeSeries("Nifty Prices", series, trailingEntryIndicator, "TrailingEntryIndicator");
		chartUtil.buildChartTimeSeries("Nifty Prices", series, stopLossIndicator, "StopLossIndicator");

		return new Strategy(entryRule, exitRule);
	}

	/**
	 * Returns the mean of the day's open, last, high and low, or -1 when any of them is zero.
	 * Example: 100, 104, 106 and 98 give 102.
	 */
	protected double getDayOCHLAvg(Quote quote) {
		double open = quote.getOpen();
		double close = quote.getLast();
		double high = quote.getHigh();
		double low = quote.getLow();
		if (PriceUtils.isZero(open) || PriceUtils.isZero(close) || PriceUtils.isZero(high) || PriceUtils.isZero(low)) {
			return -1;
		}
		return (open + close + high + low) / 4;
	}

	/**
	 * Entry filter: BUY needs the last price above the day average and SELL needs it below. For
	 * example, an average of 102 with a last price of 104 passes only for BUY. Missing data or an
	 * unknown direction gives false.
	 */
	protected boolean dayTrendInLineWithDirection(MultiInstrumentStrategy strategy, Quote quote) {
		String direction = strategy.getData().get(String.class, "Direction");
		double average = getDayOCHLAvg(quote);
		if (average == -1) {
			return false;
		}
		double currentPrice = quote.getLast();

		if ("BUY".equals(direction)) {
			if (currentPrice > average) {
				return true;
			}
		} else if ("SELL".equals(direction)) {
			if (currentPrice < average) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once per update and returns null when nothing is to be sent. The checks before the
	 * bar-close block run on every quote, so flattening, partial profit and stop loss can act
	 * between bars; the rules are evaluated only when a bar closes.
	 */
	@Override
	public PriceInstruction analyze(MultiInstrumentStrategy strategy) {
		if (leg1 == null) {
			for (Instrument instr : strategy.getData().getInstrumentData().values()) {
				if (instr.get(int.class, "Leg") == 1) {
					leg1 = instr;
				}
				if (instr.get(int.class, "Leg") == 2) {
					leg2 = instr;
				}
			}
		}
		Quote quote = strategy.getQuote(leg1.getSymbol());
		if (!QuoteUtil.isQuoteValid(quote)) {
			log.info("Recieved Invalid Quote. Quote:" + quote);
			strategy.logInfo("Quote is Invalid");
			return null;
		}
		double trendPrice = quote.getLast();
		Date currentTickTime = quote.getTimeStamp();

		// Quotes from 9:00 to 9:15 do nothing. The first quote at 9:16 discards the series, so a
		// fresh one is started below.
		if (checkAndResetSeries(strategy, currentTickTime, 9, 16)) {
			return null;
		}
		// The series is null on the first call and after a reset. Setting lastTickTime to this
		// quote means the first bar closes only after a full interval.
		if (series == null) {
			currentOchl = new OCHL();
			initSeries(strategy, quote, trendPrice);
		}
		currentOchl.processQuote(trendPrice);
		OrderSide side = getOrderSide(strategy);

		int noOfLots = strategy.getData().get(int.class, "No of Lots");
		int lotSize = strategy.getData().get(int.class, "Lot size");

		// From 15:25 onwards, every quote returns flatten instructions ahead of all other checks.
		if (StrategyUtil.marketAboutToClose(strategy, currentTickTime, 15, 25)) {
			return strategy.flatPostionInstructions();
		}
		// Partial profit is checked first, so it takes precedence over the stop loss on the same
		// quote.
		PriceInstruction partialProfit = checkForPartialProfit(strategy, quote, leg1, noOfLots * lotSize, side, lotSize);
		if (partialProfit != null) {
			return partialProfit;
		}
		PriceInstruction stopLoss = checkForStopLoss(strategy, quote, leg1, noOfLots * lotSize, side);
		if (stopLoss != null) {
			return stopLoss;
		}
		int tickInterval = strategy.getData().get(int.class, "Tick Interval");
		// Close the current bar once the tick interval has elapsed
		if (TimeUtil.getTimePass(currentTickTime, lastTickTime) > (tickInterval * 1000)) {
			lastTickTime = currentTickTime;
			double volume = getVolumeFromLastTick(quote);
			double close = currentOchl.close;
			// The closed bar is stamped with the time of the quote that closed it, not the time
			// the bar started.
			series.addTick(new Tick(new DateTime(currentTickTime), currentOchl.open, currentOchl.high, currentOchl.low,
					close, volume));
			// The next bar opens at the previous bar's close.
			currentOchl.reset(close);
			chartUtil.addDataToChart(series);
			int endIndex = series.getEnd();

			if (tradingStrategy.shouldEnter(endIndex)) {
				// Compares the absolute open quantity with Max Position, which defaults to 900
				// when not configured.
				double openPosition = Math.abs(leg1.getPosition());
				double maxPosition = strategy.getData().get(900.0, double.class,
						"Max Position");
				if (openPosition >= maxPosition) {
					log.info("Not taking extra position as position limit already exceeded");
					return null;
				}
				if (!dayTrendInLineWithDirection(strategy, quote)) {
					log.info("Day Trend not in line with direction. Not entering position");
					return null;
				}
				log.info("Strategy should ENTER on " + endIndex);
				PriceInstruction pi = StrategyUtil.takePosition(strategy, leg1, noOfLots * lotSize, side);
				// Fresh Trade is true only when an entry instruction was produced while flat;
				// adding to a position marks it false.
				if (pi != null && openPosition == 0) {
					leg1.put("Fresh Trade", true);
				} else {
					leg1.put("Fresh Trade", false);
				}
				// After an entry, the exit level is moved to the current EMA offset by Trailing
				// Exit Reset Distance.
				resetTrailingExitIndicators(strategy, endIndex);
				return pi;
			} else {
				boolean canTakeStopLoss = strategy.getData().get(true, boolean.class,
						"Can Take Stop Loss");
				// Flattening here needs Can Take Stop Loss (default true), an open position, and
				// either the end-of-day time or the exit rule.
				if (canTakeStopLoss && !strategy.isZeroPosition() && (marketAboutToClose(strategy, currentTickTime,
						15, 25) || tradingStrategy.shouldExit(endIndex))) {
					log.info("Strategy should EXIT on " + endIndex);
					leg1.put("Fresh Trade", false);
					resetTrailingEntryIndicators(strategy, endIndex);
					return strategy.flatPostionInstructions();
				} else if (tradingStrategy.shouldExit(endIndex)) {
					resetTrailingEntryIndicators(strategy, endIndex);
				}
			}
		}
		return null;
	}

	/**
	 * Adds Partial Entry Percentage of the configured quantity when the price has moved Partial
	 * Entry Interval in favour of the side from the average price. For example, 40% of 150 gives
	 * 60 before rounding to lot size. The quantity is capped at the open position and sent with
	 * the same quantity and side for leg2, with the CPMA check off.
	 */
	public PriceInstruction checkForPartialEntry(MultiInstrumentStrategy strategy, Quote quote, Instrument leg1,
			Instrument leg2, double leg1Quantity, OrderSide leg1Side, int lotSize) {
		PriceInstruction pi = null;
		double entryMargin = strategy.getData().get(double.class, "Partial Entry Interval");
		double partialEntryPercentage = strategy.getData().get(double.class, "Partial Entry Percentage");
		double currentPrice = quote.getLast();
		if (bookEntry(currentPrice, entryMargin, leg1Side)) {
			double partialQty = PriceUtils.getRoundedByLotSize((partialEntryPercentage / 100) * leg1Quantity, lotSize);
			if (partialQty > Math.abs(leg1.getPosition())) {
				partialQty = Math.abs(leg1.getPosition());
			}
			pi = takePosition(strategy, leg1, leg2, partialQty, leg1Side, partialQty, leg1Side, false);
		}
		return pi;
	}

	/**
	 * Active only when Stop Loss Interval is positive; it defaults to 0, which turns it off. When
	 * triggered, it either opens the hedge or closes the whole leg1 position on the opposite side.
	 * On success it re-arms the entry level unless the series ends at index 0. On failure it
	 * clears the in-progress flag so a later quote can retry.
	 */
	public PriceInstruction checkForStopLoss(MultiInstrumentStrategy strategy, Quote quote, Instrument leg1,
			double leg1Quantity, OrderSide leg1Side) {
		PriceInstruction pi = null;
		double stopLossMargin = strategy.getData().get(0.0, double.class, "Stop Loss Interval");
		if (stopLossMargin > 0) {
			double currentPrice = quote.getLast();
			if (checkForStopLoss(stopLossMargin, currentPrice)) {
				boolean hedgeEnabled = strategy.getData().get(false, boolean.class,
						"Hedge Enabled");
				if (hedgeEnabled) {
					pi = takeHedgePosition(strategy);
				} else {
					double partialQty = Math.abs(leg1.getPosition());
					OrderSide oppositeSide = StrategyUtil.getOppositeSide(leg1Side);
					pi = StrategyUtil.takePosition(strategy, leg1, partialQty, oppositeSide);
				}
				if (pi != null && series.getEnd() != 0) {
					resetTrailingEntryIndicators(strategy, series.getEnd());
				}
				if (pi == null) {
					leg1.put("Stop Loss Booking In Progress", false);
				}
			}
		}
		return pi;
	}

	/**
	 * A Partial Profit Percentage of zero disables this check. The slice is that percentage of the
	 * configured size, capped by the open position; for example, 50% of 200 gives 100 before lot
	 * rounding. The entry level is re-armed only when the slice closes the whole position.
	 */
	public PriceInstruction checkForPartialProfit(MultiInstrumentStrategy strategy, Quote quote, Instrument leg1,
			double leg1Quantity, OrderSide leg1Side, int lotSize) {
		PriceInstruction pi = null;
		double profitMargin = strategy.getData().get(double.class, "Partial Profit Interval");
		double partialProfitPercentage = strategy.getData().get(double.class, "Partial Profit Percentage");
		if (partialProfitPercentage == 0) {
			return null;
		}
		double currentPrice = quote.getLast();
		if (bookProfit(currentPrice, profitMargin)) {
			double partialQty = PriceUtils.getRoundedByLotSize((partialProfitPercentage / 100) * leg1Quantity, lotSize);
			if (partialQty > Math.abs(leg1.getPosition())) {
				partialQty = Math.abs(leg1.getPosition());
			}
			OrderSide oppositeSide = StrategyUtil.getOppositeSide(leg1Side);
			pi = StrategyUtil.takePosition(strategy, leg1, partialQty, oppositeSide);
			if (partialQty == Math.abs(leg1.getPosition()) && pi != null && series.getEnd() != 0) {
				resetTrailingEntryIndicators(strategy, series.getEnd());
			}
			if (pi == null) {
				leg1.put("Partial Booking In Progress", false);
			}
		}
		return pi;
	}

	/**
	 * Returns true, which blocks the trade, when the gap between the latest close and the EMA is
	 * at least leg1's CPMA value; without a CPMA field it never blocks.
	 */
	protected boolean checkCPMADistance() {
		double cpma = leg1.get(double.class, "CPMA");
		int endIndex = series.getEnd();
		double closePriceMADistance = Math
				.abs(closePrice.getValue(endIndex).minus(movingAverage.getValue(endIndex)).toDouble());
		if (leg1.fieldExists("CPMA") && closePriceMADistance >= cpma) {
			log.info("Not entering trade as CPMA did not allow it. closePriceMADistance:" + closePriceMADistance
					+ ", cpma:" + cpma);
			return true;
		}
		return false;
	}

	/**
	 * The hedge opens leg2 in the strategy's own Direction at leg2's configured size, with ICR
	 * Price defaulting to 0. Returns null when there is no leg2 instrument.
	 */
	public PriceInstruction takeHedgePosition(MultiInstrumentStrategy strategy) {
		if (leg2 == null) {
			return null;
		}
		double icrPrice = leg2.get(0.0, double.class, "ICR Price");
		int noOfLots = leg2.get(int.class, "No of Lots");
		int lotSize = leg2.get(int.class, "Lot size");
		String direction = strategy.getData().get(String.class, "Direction");
		OrderSide side = null;
		if ("BUY".equals(direction)) {
			side = OrderSide.Buy;
		} else if ("SELL".equals(direction)) {
			side = OrderSide.Sell;
		}
		PriceInstruction pi = StrategyUtil.takePosition(strategy, leg2, noOfLots * lotSize, side, icrPrice);
		return pi;
	}

	/**
	 * Appends leg2's allocation to leg1's instruction. Returns null unless both were produced, so
	 * one leg is never sent alone.
	 */
	public PriceInstruction takePosition(MultiInstrumentStrategy strategy, Instrument leg1, Instrument leg2,
			double leg1Quantity, OrderSide leg1Side, double leg2Quantity, OrderSide leg2Side,
			boolean sendPPInstructions) {
		if (sendPPInstructions && checkCPMADistance()) {
			return null;
		}
		double icrPrice = leg1.get(double.class, "ICR Price");
		PriceInstruction pi = StrategyUtil.takePosition(strategy, leg1, leg1Quantity, leg1Side, icrPrice);
		PriceAllocation leg2Allocation = StrategyUtil.getPriceAllocation(strategy, leg2, leg2Quantity, leg2Side, 0);
		if (pi != null && leg2Allocation != null) {
			pi.add(leg2Allocation);
			return pi;
		} else {
			return null;
		}

	}

	/**
	 * Opens the full configured size in Direction when flat and otherwise flattens, so successive
	 * calls alternate between the two.
	 */
	public PriceInstruction doDummyTrading(MultiInstrumentStrategy strategy) {
		if (strategy.isZeroPosition()) {
			OrderSide side = getOrderSide(strategy);

			int noOfLots = strategy.getData().get(int.class, "No of Lots");
			int lotSize = strategy.getData().get(int.class, "Lot size");
			PriceInstruction pi = StrategyUtil.takePosition(strategy, leg1, noOfLots * lotSize, side);
			return pi;
		} else if (!strategy.isZeroPosition()) {
			return strategy.flatPostionInstructions();
		}
		return null;
	}

	/**
	 * Places the entry level Trailing Distance beyond the current EMA. BUY adds, so an EMA of 100
	 * with a distance of 5 gives 105; every other direction subtracts.
	 */
	protected void resetTrailingEntryIndicators(MultiInstrumentStrategy strategy, int index) {
		Decimal currentValue = movingAverage.getValue(index);
		String direction = strategy.getData().get(String.class, "Direction");
		double trailingDistance = strategy.getData().get(Double.class, "Trailing Distance");

		if ("BUY".equals(direction)) {
			currentValue = currentValue.plus(Decimal.valueOf(trailingDistance));
		} else {
			currentValue = currentValue.minus(Decimal.valueOf(trailingDistance));
		}
		trailingEntryIndicator.setStopLossLimit(currentValue);
	}

	/**
	 * For BUY, the exit level becomes the EMA minus Trailing Exit Reset Distance (an EMA of 100
	 * with 8 gives 92); for SELL, the EMA plus it; any other direction leaves it unchanged.
	 */
	protected void resetTrailingExitIndicators(MultiInstrumentStrategy strategy, int index) {
		Decimal currentValue = movingAverage.getValue(index);
		String direction = strategy.getData().get(String.class, "Direction");
		double distance = strategy.getData().get(Double.class, "Trailing Exit Reset Distance");

		if ("BUY".equals(direction)) {
			stopLossIndicator.setStopLossLimit(currentValue.minus(Decimal.valueOf(distance)));
		} else if ("SELL".equals(direction)) {
			stopLossIndicator.setStopLossLimit(currentValue.plus(Decimal.valueOf(distance)));
		}
	}

	/**
	 * Sets the exit level to a fixed configured level instead of one derived from the EMA:
	 * Oversold Level for BUY, Overbought Level for SELL.
	 */
	protected void resetStopLoss(MultiInstrumentStrategy strategy) {
		String direction = strategy.getData().get(String.class, "Direction");
		int oversoldLevel = strategy.getData().get(int.class, "Oversold Level");
		int overBoughtLevel = strategy.getData().get(int.class, "Overbought Level");
		if ("BUY".equals(direction)) {
			stopLossIndicator.setStopLossLimit(Decimal.valueOf(oversoldLevel));
		} else if ("SELL".equals(direction)) {
			stopLossIndicator.setStopLossLimit(Decimal.valueOf(overBoughtLevel));
		}
	}

	/**
	 * Measures against the stored Executed Price field, not the position average; a flat position
	 * counts as in profit.
	 */
	protected boolean originalTradeInProfit(double currentPrice) {
		double executedPrice = leg1.get(double.class, "Executed Price");
		double position = leg1.getPosition();
		if (position == 0) {
			return true;
		}
		if ((position > 0) && currentPrice > executedPrice) {
			return true;
		} else if ((position < 0) && currentPrice < executedPrice) {
			return true;
		}
		return false;
	}

	/**
	 * Returning true also sets the in-progress flag, which blocks further triggers until it is
	 * cleared. Example: a buy with average 100 and margin 10 triggers at 110 or above.
	 */
	protected boolean bookEntry(double currentPrice, double entryMargin, OrderSide side) {
		boolean partialEntryInProgress = leg1.get(boolean.class, "Partial Entry In Progress");
		if (partialEntryInProgress) {
			return false;
		}
		double executedPrice = leg1.getPosAvgPx();
		if (side.isBuy()) {
			if ((currentPrice - executedPrice) >= entryMargin) {
				leg1.put("Partial Entry In Progress", true);
				return true;
			}
		} else if (side.isSell()) {
			if ((executedPrice - currentPrice) >= entryMargin) {
				leg1.put("Partial Entry In Progress", true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Triggers when a long position's average minus the current price reaches the margin (average
	 * 200 and margin 15 trigger at 185 or below); shorts are mirrored. Sets the in-progress flag,
	 * and an average of zero never triggers.
	 */
	protected boolean checkForStopLoss(double stopLossMargin, double currentPrice) {
		boolean stopLossBookingInProgress = leg1.get(boolean.class, "Stop Loss Booking In Progress");
		if (stopLossBookingInProgress) {
			return false;
		}
		double executedPrice = leg1.getPosAvgPx();
		double position = leg1.getPosition();
		if ((position > 0) && (executedPrice != 0)) {
			if ((executedPrice - currentPrice) >= stopLossMargin) {
				leg1.put("Stop Loss Booking In Progress", true);
				return true;
			}
		} else if ((position < 0) && (executedPrice != 0)) {
			if ((currentPrice - executedPrice) >= stopLossMargin) {
				leg1.put("Stop Loss Booking In Progress", true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors the stop-loss test in the profitable direction, setting the partial booking flag
	 * when it fires; for example, a long with average 200 and margin 10 triggers at 210 or above.
	 */
	protected boolean bookProfit(double currentPrice, double profitMargin) {
		boolean partialBookingInProgress = leg1.get(boolean.class, "Partial Booking In Progress");
		if (partialBookingInProgress) {
			return false;
		}
		double executedPrice = leg1.getPosAvgPx();
		double position = leg1.getPosition();
		if ((position > 0) && (executedPrice != 0)) {
			if ((currentPrice - executedPrice) >= profitMargin) {
				leg1.put("Partial Booking In Progress", true);
				return true;
			}
		} else if ((position < 0) && (executedPrice != 0)) {
			if ((executedPrice - currentPrice) >= profitMargin) {
				leg1.put("Partial Booking In Progress", true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the same direction test as dayTrendInLineWithDirection, but against any supplied
	 * average.
	 */
	protected boolean directionSupportsTrade(MultiInstrumentStrategy strategy, double currentPrice, double averagePrice) {
		String direction = strategy.getData().get(String.class, "Direction");
		if ("BUY".equals(direction)) {
			if (currentPrice > averagePrice) {
				return true;
			}
		} else if ("SELL".equals(direction)) {
			if (currentPrice < averagePrice) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses a fixed threshold of 25 from Executed Price; a zero position falls into the short-side
	 * test.
	 */
	protected boolean stopLoss(double currentPrice) {
		double executedPrice = leg1.get(double.class, "Executed Price");
		double position = leg1.getPosition();
		if (position > 0) {
			if ((executedPrice - currentPrice) > 25) {
				return true;
			}
		} else if ((currentPrice - executedPrice) > 25) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the default Calendar time zone; true from 15:25 to 15:59.
	 */
	protected boolean marketAboutToClose(Date currentTickTime) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		if (hour == 15 && minute >= 25) {
			log.info("Exiting position at end of day");
			return true;
		}
		return false;
	}
	
	/**
	 * Only the given hour is matched, so 15 and 25 give true from 15:25 to 15:59 and false again
	 * at 16:00.
	 */
	protected boolean marketAboutToClose(MultiInstrumentStrategy strategy, Date currentTickTime, int hourLimit, int minuteLimit) {
			Calendar currentTime = Calendar.getInstance();
			currentTime.setTime(currentTickTime);
			int hour = currentTime.get(Calendar.HOUR_OF_DAY);
			int minute = currentTime.get(Calendar.MINUTE);
			if (hour == hourLimit && minute >= minuteLimit) {
				log.info("Exiting position at end of day");
				return true;
			}
			return false;
		}

	/**
	 * True from the start of the given hour up to and including the given minute.
	 */
	protected boolean marketJustOpened(MultiInstrumentStrategy strategy, Date currentTickTime, int hourLimit, int minuteLimit) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		if (hour == hourLimit && minute <= minuteLimit) {
			log.info("Market Just Openend");
			return true;
		}
		return false;
	}
	
	

	// Clears the series at the first tick of the reset minute; returns true while still before that minute
	protected boolean checkAndResetSeries(MultiInstrumentStrategy strategy, Date currentTickTime, int hourLimit, int minuteLimit) {
		// A quote counts as the minute's first tick when more time has passed since lastTickTime
		// than has elapsed in the current minute. At 9:16:03.500 with lastTickTime at 9:15:58, 5.5
		// s have passed and 3.5 s have elapsed, so the series resets. initSeries then sets
		// lastTickTime, so later quotes in that minute do not reset it again.
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		int second = currentTime.get(Calendar.SECOND);
		if (hour == hourLimit && minute == minuteLimit && (lastTickTime == null
				|| TimeUtil.getTimePass(currentTickTime, lastTickTime) > second * 1000 + currentTime.get(Calendar.MILLISECOND))) {
			log.info("Resetting series");
			log.info("Date:" + currentTickTime + ", Strategy Pnl:" + strategy.getPnL());
			series = null;
			dontDoAnyMoreTradeForToday = false;
			tickSum = 0;
			tickCount = 0;
		}
		// Only minutes inside the given hour count: 9:05 returns true, while 8:59 returns false.
		if (hour == hourLimit && minute < minuteLimit) {
			return true;
		}
		return false;
	}

	/**
	 * Any direction other than SELL, including a missing one, gives Buy.
	 */
	protected OrderSide getOrderSide(MultiInstrumentStrategy strategy) {
		String direction = strategy.getData().get(String.class, "Direction");
		OrderSide side = OrderSide.Buy;
		if ("SELL".equals(direction)) {
			side = OrderSide.Sell;
		}
		return side;
	}

	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	public ChartUtil getChartUtil() {
		return chartUtil;
	}

	public void setChartUtil(ChartUtil chartUtil) {
		this.chartUtil = chartUtil;
	}

	public TimeSeries getSeries() {
		return series;
	}

	public void setSeries(TimeSeries series) {
		this.series = series;
	}
}

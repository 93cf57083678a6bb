/*
 * Turns quotes for one instrument into fixed-interval bars and trades on them. analyze folds each
 * valid quote into currentOchl. When Tick Interval seconds pass, it closes a bar into the ta4j
 * series and charts it. It then checks an RSI-versus-RSI-EMA strategy plus two-bar candle
 * direction to buy, sell or flatten. The series is dropped at 09:16 and rebuilt by initSeries,
 * which also creates the strategy and EMA fields; from 15:25 every closed bar flattens. chartUtil
 * must be set before the first analyze call.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.business.Instrument;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.IMultiInstrumentAnalyzer;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.utils.ChartUtil;
import com.belremex.strategy.utils.StrategyUtil;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Rule;
import eu.verdelhan.ta4j.Strategy;
import eu.verdelhan.ta4j.Tick;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.trackers.EMAIndicator;
import eu.verdelhan.ta4j.trading.rules.OverIndicatorRule;
import eu.verdelhan.ta4j.trading.rules.UnderIndicatorRule;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptivePQAnalyzer implements IMultiInstrumentAnalyzer
{
	/**
	 * Open, close, high and low of the bar still being built from quotes, turned into a Tick when
	 * an interval ends.
	 */
	OCHL currentOchl = new OCHL();
	protected Date lastTickTime;
	Instrument leg;
	TimeSeries series;
	Strategy tradingStrategy;
	IRefDataManager refDataManager;
	ChartUtil chartUtil;
	/**
	 * Fast (3-bar) and slow (30-bar) EMAs of close, recreated with each series and read in analyze
	 * before flattening an opposite position.
	 */
	EMAIndicator nearMovingAverage;
	EMAIndicator longMovingAverage;

	private static final Logger log = LoggerFactory.getLogger(AdaptivePQAnalyzer.class);

	/**
	 * Starts a fresh series from the Tick Interval and Max Tick Count settings and seeds all four
	 * OCHL prices with the first price.
	 */
	protected void initSeries(MultiInstrumentStrategy strategy, Quote quote, double price)
	{
		int tickInterval = strategy.getData().get(int.class, "Tick Interval");
		int maxTickCount = strategy.getData().get(int.class, "Max Tick Count");
		
		series = new TimeSeries("adaptive_series", Period.seconds(tickInterval));
		series.setMaximumTickCount(maxTickCount);
		tradingStrategy = buildAdaptivePQStrategy(series, strategy);
		lastTickTime = quote.getTimeStamp();

		currentOchl.setOpen(price);
		currentOchl.setLow(price);
		currentOchl.setHigh(price);
		currentOchl.setClose(price);
	}

	/**
	 * Registers close, RSI and RSI EMA with chartUtil, so that must be set first; also replaces
	 * the near and long EMA fields to track this series.
	 */
	public Strategy buildAdaptivePQStrategy(TimeSeries series, MultiInstrumentStrategy strategy) 
	{
	    if (series == null) {
	        throw new IllegalArgumentException("Series cannot be null");
	    }

	    ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
	    int rsiInterval = strategy.getData().get(int.class, "RSI Interval");
	    int emaInterval = strategy.getData().get(int.class, "EMA Interval");
	    
	    CustomRSIIndicator rsiIndicator = new CustomRSIIndicator(closePrice, rsiInterval);
	    EMAIndicator movingAverage = new EMAIndicator(rsiIndicator, emaInterval);
	    nearMovingAverage = new EMAIndicator(closePrice, 3);
	    longMovingAverage = new EMAIndicator(closePrice, 30);
	    String closeIndicatorName = "Nifty";
	    String rsiIndicatorName = "RSI -" + rsiInterval;
	    String longEmaName = "RSI EMA - " + emaInterval;
	    
	    chartUtil.buildChartTimeSeries("Nifty", series, closePrice, closeIndicatorName);
        chartUtil.buildChartTimeSeries("RSI", series, rsiIndicator, rsiIndicatorName);
        chartUtil.buildChartTimeSeries("RSI", series, movingAverage, longEmaName);
	    return getTrailingEntryRule(strategy, rsiIndicator, movingAverage, nearMovingAverage, longMovingAverage);
	}
	
	protected Strategy getTrailingEntryRule(MultiInstrumentStrategy strategy, 
			CustomRSIIndicator rsiIndicator, EMAIndicator movingAverage, 
			EMAIndicator nearMovingAverage, EMAIndicator longMovingAverage) 
	{
	    Rule entryRule = null;
	    Rule exitRule = null;
	    
        // Enter when RSI is above its EMA while that EMA sits above 40 and below 60; e.g. RSI 55
        // with EMA 50 qualifies, EMA 65 does not.
        entryRule = new OverIndicatorRule(rsiIndicator, movingAverage).and(
                new OverIndicatorRule(movingAverage, Decimal.valueOf(40))).and(
                        new UnderIndicatorRule(movingAverage, Decimal.valueOf(60)));
       
        exitRule = new UnderIndicatorRule(rsiIndicator, movingAverage).and(
                new OverIndicatorRule(movingAverage, Decimal.valueOf(40))).and(
                        new UnderIndicatorRule(movingAverage, Decimal.valueOf(60)));
       
        return new Strategy(entryRule, exitRule);
	}
	
	/**
	 * Called after the current bar is added, so previousIndex is the bar before it; with a single
	 * bar getEnd is 0 and -1 stops the lookback.
	 */
	protected boolean priceIsAdvancing(Tick currentTick) 
	{
		int endIndex = series.getEnd();
		int previousIndex = endIndex - 1;
		if (tickIsAdvancing(currentTick) && previousIndex != -1) {
            Tick previousTick = series.getTick(previousIndex);
            if (tickIsAdvancing(previousTick)) {
            	return true;
            }
        }
		return false;
	}
	
	protected boolean tickIsAdvancing(Tick tick) 
	{
		// Advancing means close above both open and the four-price mean; e.g. open 100, close 104,
		// high 105, low 99 gives mean 102, and 104 beats both.
		double average = (tick.getOpenPrice().toDouble() 
			+ tick.getClosePrice().toDouble() 
			+ tick.getMaxPrice().toDouble() 
			+ tick.getMinPrice().toDouble()) / 4;
		
            if (tick.getClosePrice().toDouble() > tick.getOpenPrice().toDouble() 
            	&& tick.getClosePrice().toDouble() > average) {
            	return true;
            }
		return false;
	}
	
	protected boolean priceIsDeclining(Tick currentTick) 
	{
		int endIndex = series.getEnd();
		int previousIndex = endIndex - 1;
		if (tickIsDeclining(currentTick) && previousIndex != -1) {
			Tick previousTick = series.getTick(previousIndex);
			if (tickIsDeclining(previousTick)) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean tickIsDeclining(Tick tick) 
	{
		double average = (tick.getOpenPrice().toDouble() 
			+ tick.getClosePrice().toDouble() 
			+ tick.getMaxPrice().toDouble() 
			+ tick.getMinPrice().toDouble()) / 4;
		
		// E.g. open 104, close 100, high 105, low 99 gives mean 102, so 100 counts as declining.
		if (tick.getClosePrice().toDouble() < tick.getOpenPrice().toDouble() 
			&& tick.getClosePrice().toDouble() < average) {
			return true;
		}
		
		return false;
	}

	@Override
	public PriceInstruction analyze(MultiInstrumentStrategy strategy) 
	{
		if (leg == null)
		{
			// Only the last instrument is used, so this works only for a single instrument strategy
			for (Instrument instr : strategy.getData().getInstrumentData().values())
			{
				leg = instr;
			}
		}

		Quote quote = strategy.getQuote(leg.getSymbol());

		if (!QuoteUtil.isQuoteValid(quote))
		{
			log.info("Recieved Invalid Quote. Quote:" + quote);
			return null;
		}

		double price = quote.getLast();
		Date currentTickTime = quote.getTimeStamp();

		// Runs before the null check so a reset is followed at once by initSeries on the same
		// quote.
		checkAndResetSeries(strategy, currentTickTime, 9, 16);
		if (series == null) {
			currentOchl = new OCHL();
			initSeries(strategy, quote, price);
		}

		currentOchl.processQuote(price);

		int tickInterval = strategy.getData().get(int.class, "Tick Interval");

		// A bar closes on the first quote more than Tick Interval seconds after lastTickTime and
		// is stamped with that quote's time.
		if (TimeUtil.getTimePass(currentTickTime, lastTickTime) > tickInterval * 1000) {
			lastTickTime = currentTickTime;
			double volume = getVolumeFromLastTick(quote);
			double close = currentOchl.close;
			Tick currentTick = new Tick(new DateTime(currentTickTime), currentOchl.open, currentOchl.high, currentOchl.low, close, volume);
			series.addTick(currentTick);
			currentOchl.reset(close);
			chartUtil.addDataToChart(series);
			int endIndex = series.getEnd();
			int noOfLots = strategy.getData().get(int.class, "No of Lots");
			int lotSize = strategy.getData().get(int.class, "Lot size");
			// From 15:25 every closed bar returns flatten instructions before any signal is
			// checked.
			if (marketAboutToClose(strategy, currentTickTime, 15, 25)) {
				return strategy.flatPostionInstructions();
			}
			Decimal nearValue = nearMovingAverage.getValue(endIndex);
			Decimal longValue = longMovingAverage.getValue(endIndex);
			// From flat, buy lots times lot size (2 lots of 50 gives 100); if short, flatten only
			// when the 3-bar EMA is above the 30-bar one. A long position gets nothing.
			if ((priceIsAdvancing(currentTick) && tradingStrategy.shouldEnter(endIndex))) {
				if(strategy.isZeroPosition()) {
					PriceInstruction pi = StrategyUtil.takePosition(strategy, leg, noOfLots * lotSize, OrderSide.Buy);
					return pi;
				}
				else if(leg.getPosition() < 0 && nearValue.isGreaterThan(longValue)) {
					return strategy.flatPostionInstructions();
				}
			}
			else if ((priceIsDeclining(currentTick) && tradingStrategy.shouldExit(endIndex))) {
				if(strategy.isZeroPosition()) {
					PriceInstruction pi = StrategyUtil.takePosition(strategy, leg, noOfLots * lotSize, OrderSide.Sell);
					return pi;
				}
				else if(leg.getPosition() > 0 && nearValue.isLessThan(longValue)) {
					return strategy.flatPostionInstructions();
				}
			}
		}
		return null;
	}

	/**
	 * MTM -5200 against a limit of 5000 (sign ignored) sets the breach flag and returns true; the
	 * pause happens on a later call that sees the flag.
	 */
	protected boolean checkForStopLoss(MultiInstrumentStrategy strategy) {
		boolean strategyLossLimitBreached = strategy.getData().get(boolean.class, "Strategy Loss Limit Breached");
		if (strategyLossLimitBreached){
			strategy.logError("Maximum strategy loss limit reached");
			strategy.pause();
		}
		double mtm = strategy.getData().get(double.class, "MTM");
		double strategyLossLimit = strategy.getData().get(double.class, "Strategy Loss Limit");
		if (mtm < 0 && Math.abs(mtm) > Math.abs(strategyLossLimit)) {
			strategy.getData().put("Strategy Loss Limit Breached", true);
			return true;
		}
		return false;
	}

	/**
	 * Only the given hour matches, so with 15 and 25 any time from 15:25:00 to 15:59:59 returns
	 * true.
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
	
	
	protected void checkAndResetSeries(MultiInstrumentStrategy strategy, Date currentTickTime, int hourLimit, int minuteLimit) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		int second = currentTime.get(Calendar.SECOND);

		// Fires once per day: at 09:16:05.200 it needs more than 5200 ms since lastTickTime, i.e.
		// a last bar before the minute began. initSeries then sets lastTickTime to now, so later
		// quotes that minute don't match.
		if (hour == hourLimit && minute == minuteLimit && (lastTickTime == null
				|| TimeUtil.getTimePass(currentTickTime, lastTickTime) > second * 1000 + currentTime.get(Calendar.MILLISECOND))) {
			log.info("Resetting series");
			log.info("Date:" + currentTickTime + ", Strategy Pnl:" + strategy.getPnL());
			series = null;
		}
	}
	
	
	protected double lastTotalVolume = 0;

	/**
	 * The first bar of a series takes the whole cumulative volume; later bars take the increase,
	 * e.g. 1500 then 1800 gives 300.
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
}

/*
 * Tests the trend-family analyzers and indicators against a stub market that takes quotes and
 * fills and keeps a report of the instructions and fills it sees. It covers the double-trend price
 * and volume signals, the momentum stop loss, the scalping delta hedge, partial profit taking by
 * the hedge manager, partial entry and exit, and the ta4j-based indicators. Settings are put into
 * the strategy's data before the quotes arrive, and helpers build execution histories, one-minute
 * tick series and the list of an indicator's values.
 */
package com.belremex.strategy.multiinstrument.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.PriceUtils;
import com.belremex.strategy.multiinstrument.execution.PartialEntryExit;
import com.belremex.strategy.utils.ChartUtil;
import com.belremex.strategy.utils.StrategyUtil;
import com.belremex.stubs.Market;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.Tick;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.trackers.RSIIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class TrendTest {

	@Test
	public void doubleTrendSignalsPriceDivergenceAndVolumeRise() throws Exception {
		// Two futures are quoted; the second symbol supplies the other price that the double-trend
		// signals compare against.
		Market market = new Market(Market.FUTURE, "BANKNIFTY27DECFUT");
		DoubleTrendAnalyzer analyzer = new DoubleTrendAnalyzer();
		analyzer.setRefDataManager(market.refData);
		market.strategy.getData().put("Rate Diff", "0.002");
		market.strategy.getData().put("Tick Interval", "3");
		market.strategy.getData().put("Volume Threshold", "1000");
		market.quote(Market.FUTURE, 26099, 26101, 26100);
		market.quote("BANKNIFTY27DECFUT", 59799, 59801, 59800);
		// With only these opening quotes the analyzer gives no instruction.
		assertNull(analyzer.analyze(market.strategy));

		// Per these asserts, the quoted prices themselves signal, and so do the first falling
		// while the second rises; the second rising alone, by about 0.25% or 0.67%, does not.
		assertTrue(analyzer.checkPriceSignal(market.strategy, 26100, 59800));
		assertTrue(analyzer.checkPriceSignal(market.strategy, 25900, 60200));
		assertFalse(analyzer.checkPriceSignal(market.strategy, 26100, 59950));
		assertFalse(analyzer.checkPriceSignal(market.strategy, 26100, 60200));

		// Quotes arrive two seconds apart, with volume rising by 200 each time until a jump of 900
		// to 2500; the expected signals are off for the first four quotes and on from the jump
		// onward, under the 1000 threshold and three-second tick interval set above.
		long start = new Date().getTime();
		double[] volumes = { 1000, 1200, 1400, 1600, 2500, 2600 };
		List<Boolean> signals = new ArrayList<Boolean>();
		for (int i = 0; i < volumes.length; i++) {
			Quote quote = new Quote(new Date(start + i * 2000), 1, 1, 1, 1, 1, 1, volumes[i]);
			signals.add(analyzer.checkVolumeSignal(market.strategy, quote));
		}
		assertEquals(List.of(false, false, false, false, true, true), signals);
	}

	@Test
	public void momentumStopLossClosesTheLegOnceThePriceFallsTheInterval() throws Exception {
		Market market = new Market(Market.FUTURE);
		MomentumAnalyzer analyzer = new MomentumAnalyzer();
		analyzer.setChartUtil(new ChartUtil());
		market.strategy.setAnalyzer(analyzer);
		// Two lots of 75 make the 150 bought below; the stop loss interval of 80 is how far below
		// entry the test later drives the price.
		String[][] settings = { { "Direction", "BUY" }, { "Tick Interval", "60" }, { "Max Tick Count", "10" },
				{ "Long EMA Interval", "5" }, { "Long EMA Interval2", "20" }, { "Short EMA Interval", "5" },
				{ "Trailing Distance", "20" }, { "Exit Trailing Distance", "30" }, { "No of Lots", "2" }, { "Lot size", "75" },
				{ "Stop Loss Interval", "80" } };
		for (String[] setting : settings) {
			market.strategy.getData().put(setting[0], setting[1]);
		}
		// Three flat quotes 61 seconds apart each span more than one 60-second tick interval, so
		// the analyzer has bars before the fill.
		for (String time : new String[] { "10:00:00", "10:01:01", "10:02:02" }) {
			market.quote(Market.FUTURE, "2026-12-09 " + time, 25999, 26001, 26000);
		}
		// A buy fill of 150 at 26000 opens the leg position that the stop loss guards.
		market.strategy.processEvent(new UpdateChildOrderEvent(new ChildOrder("leg1", Market.FUTURE, OrderSide.Buy, 26000, 150),
				new Execution(Market.FUTURE, OrderSide.Buy, 150, 26000, new Date())));
		// At 25930, 70 below the entry, nothing is sent; at 25920, 80 below, the whole 150 is sold
		// at the bid of 25919, which the stub fills.
		market.quote(Market.FUTURE, "2026-12-09 10:02:10", 25929, 25931, 25930);
		assertTrue(market.engine.getReport().isEmpty());
		market.quote(Market.FUTURE, "2026-12-09 10:02:20", 25919, 25921, 25920);
		assertEquals(List.of("10:02:20 INSTRUCTION Sell 150 NIFTY27DECFUT @ 25919.00 LIMIT",
				"10:02:20 FILL Sell 150 NIFTY27DECFUT @ 25919.00"), market.engine.getReport());
		assertEquals(0, market.leg(1).getPosition(), 0);
	}

	@Test
	public void scalpingHedgesWithAPutForAPositiveQuantityOnLeg1sSide() throws Exception {
		// Scalping on a future and a put, with leg2 set to hedge 50 percent of leg1's quantity.
		Market market = new Market(new Scalping(), List.of(), Market.FUTURE, Market.PUT);
		market.leg(2).put("Qty Percent", 50);
		market.quote(Market.FUTURE, 25999, 26001, 26000);
		market.quote(Market.PUT, 627, 629, 628);
		// The put's delta against the future is negative, so dividing by -delta keeps the hedge
		// size positive.
		double delta = StrategyUtil.calculateDelta(market.strategy, market.refData.getRefData(Market.PUT), Market.FUTURE).getDelta();
		assertTrue(delta < 0);

		// For a 150 sell on leg1 the hedge is also a sell, of 50 * 150 / (100 * |delta|) rounded
		// to lots; with a delta of -0.5 that is 7500 / 50 = 150, or two lots.
		PriceInstruction instruction = ((Scalping) market.strategy).takePosition(market.strategy, market.leg(1), 150, OrderSide.Sell);
		PriceAllocation hedge = instruction.getAllocationsById("leg2").first();
		assertEquals(OrderSide.Sell, hedge.getSide());
		assertEquals(PriceUtils.getRoundedByLotSize(50 * 150 / (100 * -delta), 75), hedge.getQty(), 0);
		assertTrue(hedge.getQty() > 0);
	}

	@Test
	public void hedgeGroupIsClosedWhenItsMtmReachesTheInterval() throws Exception {
		Market market = new Market(Market.FUTURE, Market.CALL);
		// One hedge group of a bought future and a sold call, 75 each, with a partial profit
		// interval of 2000.
		market.strategy.getData().put("Partial Profit Interval", 2000);
		HedgeHistory hedge = new HedgeHistory();
		hedge.addExecutionHistory(history(Market.FUTURE, OrderSide.Buy, 75, 26000));
		hedge.addExecutionHistory(history(Market.CALL, OrderSide.Sell, 75, 1200));
		HedgeManager hedgeManager = new HedgeManager();
		hedgeManager.addHedgeTrade(hedge);

		// Valued at the prices the group is later closed at (bid for the future, ask for the
		// call), these quotes give 19 * 75 - 11 * 75 = 600, short of 2000, so there is no
		// instruction.
		market.quote(Market.FUTURE, 26019, 26021, 26020);
		market.quote(Market.CALL, 1209, 1211, 1210);
		assertNull(hedgeManager.checkForPartialProfit(market.strategy));

		// Raising the future gives 39 * 75 - 11 * 75 = 2100, past 2000; each leg is closed against
		// its own side, with the future sold at its bid of 26039 and the call bought back at its
		// ask of 1211 for the full 75.
		market.quote(Market.FUTURE, 26039, 26041, 26040);
		PriceInstruction instruction = hedgeManager.checkForPartialProfit(market.strategy);
		PriceAllocation future = instruction.getAllocationsById("leg1").first();
		PriceAllocation call = instruction.getAllocationsById("leg2").first();
		assertEquals(OrderSide.Sell, future.getSide());
		assertEquals(26039, future.getPrice(), 0);
		assertEquals(OrderSide.Buy, call.getSide());
		assertEquals(1211, call.getPrice(), 0);
		assertEquals(75, call.getQty(), 0);
	}

	@Test
	public void hedgesReachingTheIntervalTogetherAreAllClosedButOneWithALegThatCannotBePriced() throws Exception {
		// Three groups, all sized 75: a future with a call, a bought put, and a future alone.
		Market market = new Market(Market.FUTURE, Market.CALL, Market.PUT);
		market.strategy.getData().put("Partial Profit Interval", 2000);
		HedgeManager hedgeManager = new HedgeManager();
		HedgeHistory futureAndCall = new HedgeHistory();
		futureAndCall.addExecutionHistory(history(Market.FUTURE, OrderSide.Buy, 75, 26000));
		futureAndCall.addExecutionHistory(history(Market.CALL, OrderSide.Sell, 75, 1200));
		hedgeManager.addHedgeTrade(futureAndCall);
		HedgeHistory put = new HedgeHistory();
		put.addExecutionHistory(history(Market.PUT, OrderSide.Buy, 75, 600));
		hedgeManager.addHedgeTrade(put);
		HedgeHistory future = new HedgeHistory();
		future.addExecutionHistory(history(Market.FUTURE, OrderSide.Buy, 75, 26000));
		hedgeManager.addHedgeTrade(future);

		market.quote(Market.FUTURE, 26039, 26041, 26040);
		market.quote(Market.CALL, 1209, 1211, 1210);
		// The put has a zero bid, so it cannot be priced for a sell; the test expects its group to
		// be left out while both future groups close, giving two sells on leg1, and the call is
		// bought back.
		market.quote(Market.PUT, 0, 641, 640);
		PriceInstruction instruction = hedgeManager.checkForPartialProfit(market.strategy);
		assertEquals(2, instruction.getAllocationsById("leg1").size());
		assertEquals(OrderSide.Buy, instruction.getAllocationsById("leg2").first().getSide());
		assertTrue(instruction.getAllocationsById("leg3").isEmpty());
	}

	@Test
	public void partialEntryExitAddsAtEachEntryPercentAndStopsOutTheWorstTradeOnce() throws Exception {
		Market market = new Market(new PartialEntryExit(), List.of(), Market.FUTURE);
		// Buying direction with one entry lot, adding every 2% and stopping out at 1%; the report
		// shows one entry lot as 75 units.
		String[][] settings = { { "Direction", "BUY" }, { "Entry Lot Size", "1" }, { "Max Entry Lots", "20" },
				{ "Entry Percent", "2" }, { "Stop Loss", "1" } };
		for (String[] setting : settings) {
			market.strategy.getData().put(setting[0], setting[1]);
		}
		// 26000 opens the first trade and 26520, exactly 2% higher, adds a second; 26200 is more
		// than 1% under 26520 (stop at 26254.8), so that trade alone is sold, and the repeated
		// 26200 sends nothing more, leaving 75.
		for (double price : new double[] { 26000, 26520, 26200, 26200 }) {
			market.quote(Market.FUTURE, price, price, price);
		}
		assertEquals(List.of("10:00:00 INSTRUCTION Buy 75 NIFTY27DECFUT @ 26000.00 LIMIT",
				"10:00:00 FILL Buy 75 NIFTY27DECFUT @ 26000.00",
				"10:00:00 INSTRUCTION Buy 75 NIFTY27DECFUT @ 26520.00 LIMIT",
				"10:00:00 FILL Buy 75 NIFTY27DECFUT @ 26520.00",
				"10:00:00 INSTRUCTION Sell 75 NIFTY27DECFUT @ 26200.00 LIMIT",
				"10:00:00 FILL Sell 75 NIFTY27DECFUT @ 26200.00"), market.engine.getReport());
		assertEquals(75, market.leg(1).getPosition(), 0);
	}

	/**
	 * Builds the execution record that a hedge group is made from.
	 */
	private static ExecutionHistory history(String symbol, OrderSide side, double qty, double price) {
		ExecutionHistory history = new ExecutionHistory();
		history.setSymbol(symbol);
		history.setSide(side);
		history.setQty(qty);
		history.setPrice(price);
		return history;
	}

	/**
	 * One-minute ticks from the given closes, each with the open equal to the close, the high two
	 * above, the low three below and a volume of 100.
	 */
	private static TimeSeries series(double... closes) {
		TimeSeries series = new TimeSeries("test", org.joda.time.Period.minutes(1));
		DateTime time = new DateTime(2026, 12, 9, 9, 15);
		for (int i = 0; i < closes.length; i++) {
			series.addTick(new Tick(time.plusMinutes(i), closes[i], closes[i] + 2, closes[i] - 3, closes[i], 100));
		}
		return series;
	}

	/**
	 * Reads the indicator at every index of its series, from first to last.
	 */
	private static List<Double> values(Indicator<Decimal> indicator) {
		List<Double> values = new ArrayList<Double>();
		for (int i = 0; i <= indicator.getTimeSeries().getEnd(); i++) {
			values.add(indicator.getValue(i).toDouble());
		}
		return values;
	}

	@Test
	public void indicators() {
		TimeSeries series = series(10, 11, 13, 12, 9);
		ClosePriceIndicator close = new ClosePriceIndicator(series);
		// With closes 10, 11, 13, 12, 9, a buy trailing stop sits 2 under the close and never
		// falls (8, 9, 11, then holds 11); the sell version sits 2 above and never rises, holding
		// 12 until the close of 9 brings it to 11.
		assertEquals(List.of(8.0, 9.0, 11.0, 11.0, 11.0),
				values(new DirectionalTrailingStopLossIndicator(close, Decimal.valueOf(2), "BUY")));
		assertEquals(List.of(12.0, 12.0, 12.0, 12.0, 11.0),
				values(new DirectionalTrailingStopLossIndicator(close, Decimal.valueOf(2), "SELL")));
		// The close-strength indicator is expected to read 1 at every bar of this series; the
		// cumulative sum adds the closes, 10 + 11 + 13 + 12 + 9 = 55.
		assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 1.0), values(new CloseStrengthIndicator(series)));
		assertEquals(List.of(10.0, 21.0, 34.0, 46.0, 55.0), values(new CummulativeSumIndicator(close)));
		assertEquals(55.0, new CummulativeSumIndicator(close).getValue(4).toDouble(), 0);

		// A steadily rising series has no losses, where plain RSI gives NaN and the custom one
		// reads 100; with losses present, the two must agree at every index.
		List<Double> rising = values(new CustomRSIIndicator(new ClosePriceIndicator(series(10, 11, 12, 13)), 3));
		assertEquals(100.0, rising.get(3), 0);
		ClosePriceIndicator mixed = new ClosePriceIndicator(series(10, 9, 11, 13, 12, 9));
		assertEquals(values(new RSIIndicator(mixed, 3)), values(new CustomRSIIndicator(mixed, 3)));
	}
}

/*
 * Checks StrategyUtil's option helpers against Black-Scholes prices computed in the test itself. A
 * price made with a known volatility is quoted or stored, and the helper must recover that
 * volatility and the matching Greeks. The file also covers time to expiry, watchlist items built
 * from contract data, mark-to-market figures, and Greeks summed over a future, a call and a put.
 */
package com.belremex.strategy.utils;

import static org.junit.Assert.assertEquals;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.BusinessDaysUtil;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.stubs.Market;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class OptionsAndWatchlistTest {

	private static final int EXPIRY = 1514475000;

	/**
	 * Prices a call on strike 27000 at rate 0. When that price is fed back to the helpers, they
	 * must yield the same volatility and Greeks.
	 */
	private static OptionDetails call(double spot, double time, double volatility) {
		return BlackScholesFormula.calculateWithGreeks(new OptionDetails(true, spot, 27000, 0, time, volatility));
	}

	@Test
	public void legAndCombinedGreeksWithTheVolatilityImpliedByTheQuotes() throws Exception {
		Market market = new Market(Market.CALL);
		double time = StrategyUtil.getTimeToExpire(EXPIRY);
		OptionDetails priced = call(26000, time, 0.18);
		market.quote(Market.FUTURE, 25999, 26001, 26000);
		// The call is quoted at its model price for volatility 0.18, so the volatility read back
		// below should be 0.18.
		market.quote(Market.CALL, priced.getOptionValue() - 1, priced.getOptionValue() + 1, priced.getOptionValue());
		market.strategy.getData().put("UnderlyingNifty", Market.FUTURE);
		// Sells 150 of the call at 1000, leaving the leg short, so the leg's delta and vega below
		// carry a factor of −150.
		market.strategy.processEvent(new UpdateChildOrderEvent(new ChildOrder("leg1", Market.CALL, OrderSide.Sell, 1000, 150),
				new Execution(Market.CALL, OrderSide.Sell, 150, 1000, new Date())));

		OptionDetails details = StrategyUtil.calculateDelta(market.strategy, market.leg(1), market.refData, Market.FUTURE);
		assertEquals(0.18, details.getVolatility(), 1e-6);
		assertEquals(priced.getDelta(), details.getDelta(), 1e-6);
		assertEquals(-150 * priced.getDelta(), market.leg(1).get(double.class, "Delta"), 1e-3);
		// The leg stores IV as a percentage, 18, while details and getIV give the fraction 0.18.
		assertEquals(18, market.leg(1).get(double.class, "IV"), 1e-4);
		StrategyUtil.setCombinedDelta(market.strategy, market.refData, Market.FUTURE);
		assertEquals(-150 * priced.getVega(), market.strategy.getData().get(double.class, "Vega"), 1e-3);
		assertEquals(0.18, StrategyUtil.getIV(market.strategy, null, market.refData, market.leg(1)), 1e-6);

		Calendar december9 = Calendar.getInstance();
		december9.set(2026, Calendar.DECEMBER, 9);
		// The same span counts 384 days. By default it is divided by 365; when the third argument
		// is false it is returned as days.
		assertEquals(384 / 365.0, StrategyUtil.getTimeToExpire(EXPIRY, december9), 1e-12);
		assertEquals(384, StrategyUtil.getTimeToExpire(EXPIRY, december9, false), 0);
	}

	@Test
	public void ivFromYesterdaysClosesAndNextBusinessDayPrice() throws Exception {
		Market market = new Market();
		DMAHelper dmaHelper = new DMAHelper();
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(BusinessDaysUtil.getPreviousWorkingDayFromToday(1));
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTime(BusinessDaysUtil.getNextWorkingDayFromToday(1));
		WatchlistData watchlistData = new WatchlistData();
		WatchlistItem future = StrategyUtil.addWatchlistItem(Market.FUTURE, market.refData, 26000);
		WatchlistItem option = StrategyUtil.addWatchlistItem(Market.CALL, market.refData,
				call(26000, StrategyUtil.getTimeToExpire(EXPIRY, yesterday), 0.2).getOptionValue());
		watchlistData.addWatchlistItem(future);
		option.setUnderlyingSymbol(Market.FUTURE);
		assertEquals(0.2, StrategyUtil.getYesterdayIV(dmaHelper, watchlistData, option), 1e-6);
		// The expected price uses spot 26100, volatility 0.2, and time measured from the next
		// working day.
		assertEquals(call(26100, StrategyUtil.getTimeToExpire(EXPIRY, nextDay), 0.2).getOptionValue(),
				StrategyUtil.getNextBusinessDayPrice(dmaHelper, option, 26100, 0.2), 1e-9);
	}

	@Test
	public void watchlistItemsMtmGreeksAndUnderlying() throws Exception {
		Market market = new Market();
		WatchlistItem item = StrategyUtil.addWatchlistItem(Market.CALL, market.refData, 1150);
		assertEquals("NIFTY", item.getOrderSymbol());
		assertEquals(EXPIRY, item.getExpiry());
		// Strike 27000 is held as the text 2700000, one hundred times the price.
		assertEquals("2700000", item.getStrikePrice());
		StrategyUtil.updateUnderlyingSymbol(market.refData, item);
		assertEquals(Market.FUTURE, item.getUnderlyingSymbol());
		assertEquals(Market.FUTURE, StrategyUtil.getUnderlyingSymbol(market.refData, Market.CALL));

		item.setNetPos(150);
		item.setOpenPos(150);
		item.setTodayPnl(1000);
		item.setTodayAvgPrice(1100);
		item.setBid(1120);
		item.setAsk(1122);
		item.setLTP(1121);
		item.setTodayExpense(50);
		StrategyUtil.updateTodayMTM(item);
		// The long 150 is marked at the bid: 1000 + 150 × (1120 − 1100) − 50 = 3950.
		assertEquals(1000 + 150 * 20 - 50, item.getTodayMTM(), 1e-9);
		item.setBFQty(-75);
		item.setBFPnl(200);
		item.setBFPrice(1130);
		StrategyUtil.updateTotalMTM(item);
		// The carried-forward short of 75 is marked at the ask, giving 75 × (1130 − 1122) = 600.
		// Adding its 200 PnL and today's 3950 gives 4750.
		assertEquals(200 + 75 * 8 + 3950, item.getTotalMTM(), 1e-9);
		item.setBid(0);
		StrategyUtil.updateTodayMTM(item);
		// With a zero bid, the mark falls back to the last price 1121: 1000 + 150 × 21 − 50 =
		// 4100.
		assertEquals(1000 + 150 * 21 - 50, item.getTodayMTM(), 1e-9);

		WatchlistData watchlistData = new WatchlistData();
		WatchlistItem future = StrategyUtil.addWatchlistItem(Market.FUTURE, market.refData, 26000);
		future.setLTP(26000);
		future.setOpenPos(75);
		watchlistData.addWatchlistItem(future);
		item.setIv(18);
		WatchlistItem put = new WatchlistItem("NIFTY27DEC25000PE");
		put.setStrikePrice("2500000");
		put.setExpiry(EXPIRY);
		put.setOptionType("PE");
		put.setUnderlyingSymbol(Market.FUTURE);
		put.setIv(20);
		put.setOpenPos(-75);
		SystemGreeks greeks = new SystemGreeks(Market.FUTURE);
		// Open positions weight each item. The future adds its 75 directly, the call adds 150 ×
		// its delta at IV 18 taken as 0.18, and the short put adds −75 × its delta at 0.2.
		StrategyUtil.updateGreeks(greeks, watchlistData, List.of(future, item), List.of(put));
		double time = StrategyUtil.getTimeToExpire(EXPIRY);
		OptionDetails callGreeks = call(26000, time, 0.18);
		OptionDetails putGreeks = BlackScholesFormula.calculateWithGreeks(new OptionDetails(false, 26000, 25000, 0, time, 0.2));
		double delta = 75 + 150 * callGreeks.getDelta() - 75 * putGreeks.getDelta();
		assertEquals(delta, greeks.getDeltaValue(), 1e-6);
		// The quantity to neutralise is the negated total delta.
		assertEquals(-delta, greeks.getToNeutral(), 1e-6);
		assertEquals(150 * callGreeks.getVega(), greeks.getCallVega(), 1e-6);
		assertEquals(-75 * putGreeks.getVega(), greeks.getPutVega(), 1e-6);
		assertEquals(greeks.getCallVega() + greeks.getPutVega(), greeks.getVegaValue(), 1e-9);
	}
}

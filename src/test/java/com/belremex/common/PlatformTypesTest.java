/*
 * Unit tests for the shared platform types, each building its own inputs and checking the results
 * with JUnit assertions. They cover how PropertyBag converts values and fills in defaults, how
 * fills sent through the strategy move a leg's position, average price and P&L, how
 * PriceInstruction groups allocations, the date, lot and tolerance helpers, and Black-Scholes
 * prices, greeks and implied volatility. The position test keeps its state across its fills, so
 * each of its assertions depends on every fill before it.
 */
package com.belremex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.PropertyBag;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.ExchangeOrderType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.BusinessDaysUtil;
import com.belremex.common.util.PriceUtils;
import com.belremex.common.util.TimeUtil;
import com.belremex.stubs.Market;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class PlatformTypesTest {

	@Test
	public void propertyBagConvertsToTheClassAskedForAndDefaults() {
		// Values go in as strings, an int and an enum; the asserts below show each is converted to
		// the class passed to get, so "3" reads as 3 for int, Integer and double, and the stored
		// 12 reads back as the string "12".
		PropertyBag bag = new PropertyBag();
		bag.put("Lots", "3");
		bag.put("Price", 12);
		bag.put("Enabled", "true");
		bag.put("Side", OrderSide.Sell);
		assertEquals(Integer.valueOf(3), bag.get(int.class, "Lots"));
		assertEquals(Integer.valueOf(3), bag.get(Integer.class, "Lots"));
		assertEquals(Double.valueOf(3), bag.get(double.class, "Lots"));
		assertEquals(Double.valueOf(12), bag.get(Double.class, "Price"));
		assertEquals("12", bag.get(String.class, "Price"));
		assertEquals(Boolean.TRUE, bag.get(boolean.class, "Enabled"));
		assertEquals(OrderSide.Sell, bag.get(OrderSide.class, "Side"));
		// A missing key yields zero for numeric types and false for boolean, primitive or boxed
		// alike, but null for String.
		assertEquals(Integer.valueOf(0), bag.get(Integer.TYPE, "Missing"));
		assertEquals(Double.valueOf(0), bag.get(Double.class, "Missing"));
		assertEquals(Boolean.FALSE, bag.get(Boolean.TYPE, "Missing"));
		assertNull(bag.get(String.class, "Missing"));
		// The overload with a default returns it only when the key is absent: Missing gives 900,
		// while Price still gives its stored 12.
		assertEquals(Double.valueOf(900), bag.get(900.0, double.class, "Missing"));
		assertEquals(Double.valueOf(12), bag.get(900.0, double.class, "Price"));
		assertTrue(bag.fieldExists("Price"));
		assertFalse(bag.fieldExists("Missing"));
	}

	@Test
	public void executionsMoveTheLegPositionAveragePriceAndPnl() throws Exception {
		// The market stub's first leg is where the fills below land; its state carries from fill
		// to fill.
		Market market = new Market(Market.FUTURE);
		Instrument leg = market.leg(1);
		// Opening from flat takes the fill price as the average (100); adding 50 at 104 keeps the
		// sign and grows the position, so the average becomes (150 * 100 + 50 * 104) / 200 = 101.
		fill(market, OrderSide.Buy, 150, 100);
		fill(market, OrderSide.Buy, 50, 104);
		assertEquals(200, leg.getPosition(), 0);
		assertEquals(101, leg.getPosAvgPx(), 1e-9);
		// Selling 100 against a long 200 realises min(100, 200) * (110 - 101) = 900 and shrinks
		// the position, which leaves the average at 101; the fill price is also stored under
		// "Executed Price".
		fill(market, OrderSide.Sell, 100, 110);
		assertEquals(100, leg.getPosition(), 0);
		assertEquals(101, leg.getPosAvgPx(), 1e-9);
		assertEquals(900, market.strategy.getPnL(), 1e-9);
		assertEquals(Double.valueOf(110), leg.get(double.class, "Executed Price"));
		// Selling 150 against a long 100 realises 100 * (90 - 101) = -1100 and flips the position
		// to -50, so the average resets to the fill price of 90.
		fill(market, OrderSide.Sell, 150, 90);
		assertEquals(-50, leg.getPosition(), 0);
		assertEquals(90, leg.getPosAvgPx(), 1e-9);
		assertEquals(900 - 1100, market.strategy.getPnL(), 1e-9);
		assertFalse(market.strategy.isZeroPosition());
		// Buying 50 closes the short: min(50, 50) * (80 - 90) * signum(-50) = 500, taking the P&L
		// from -200 to 300, and the zero position sets the average to 0.
		fill(market, OrderSide.Buy, 50, 80);
		assertTrue(market.strategy.isZeroPosition());
		assertEquals(0, leg.getPosAvgPx(), 0);
		assertEquals(300, market.strategy.getPnL(), 1e-9);
	}

	/**
	 * Sends one UpdateChildOrderEvent whose order and execution share side, quantity and price,
	 * both on leg1 of the future.
	 */
	private static void fill(Market market, OrderSide side, double quantity, double price) {
		market.strategy.processEvent(new UpdateChildOrderEvent(new ChildOrder("leg1", Market.FUTURE, side, price, quantity),
				new Execution(Market.FUTURE, side, quantity, price, new Date())));
	}

	@Test
	public void allocationsAreGroupedByLegIdAndNeverCollapse() {
		PriceInstruction instruction = new PriceInstruction();
		instruction.add(new PriceAllocation("A", OrderSide.Buy, 10, 75, ExchangeOrderType.LIMIT, "leg1"));
		// This allocation equals the one before it field by field, yet leg1 ends with two entries,
		// so the TreeSet is expected not to treat them as duplicates.
		instruction.add(new PriceAllocation("A", OrderSide.Buy, 10, 75, ExchangeOrderType.LIMIT, "leg1"));
		instruction.add(new PriceAllocation("B", OrderSide.Sell, 20, 50, ExchangeOrderType.LIMIT, "leg2"));
		assertEquals(2, instruction.getAllocations().size());
		assertEquals(2, instruction.getAllocationsById("leg1").size());
		assertEquals("B", instruction.getAllocationsById("leg2").first().getSymbol());
		// An id with no allocations gets a fresh empty set from getOrDefault, and nothing is put
		// into the map.
		assertTrue(instruction.getAllocationsById("leg3").isEmpty());
	}

	@Test
	public void timeWorkingDaysAndLots() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date monday = format.parse("2026-12-07 10:30:00");
		// From a Monday, one working day back skips the weekend to Friday and two reach Thursday,
		// both keeping the time of day.
		assertEquals(format.parse("2026-12-04 10:30:00"), BusinessDaysUtil.getPreviousWorkingDayForDate(monday, 1));
		assertEquals(format.parse("2026-12-03 10:30:00"), BusinessDaysUtil.getPreviousWorkingDayForDate(monday, 2));
		// getOnlyDate drops the time to local midnight; the expected values are parsed by
		// SimpleDateFormat in the same default time zone that Calendar uses.
		assertEquals(format.parse("2026-12-07 00:00:00"), TimeUtil.getOnlyDate(monday));
		assertEquals(1500, TimeUtil.getTimePass(new Date(monday.getTime() + 1500), monday));
		// 90000 seconds is 86400 + 3600, one day and one hour after the base date, so the expiry
		// lands at 01:00 on the next day.
		assertEquals(format.parse("1980-01-02 01:00:00"), TimeUtil.getExpirySince1980(90000));
		// Rounding is to the nearest lot: 174 / 75 = 2.32 rounds to 2 lots, or 150, and 190 / 75 =
		// 2.53 rounds to 3 lots, or 225.
		assertEquals(150, PriceUtils.getRoundedByLotSize(174, 75), 0);
		assertEquals(225, PriceUtils.getRoundedByLotSize(190, 75), 0);
		// 0.000001 is under the 0.00001 tolerance and counts as zero; 0.05 does not.
		assertTrue(PriceUtils.isZero(0.000001));
		assertFalse(PriceUtils.isZero(0.05));
	}

	@Test
	public void blackScholesPriceGreeksAndImpliedVolatility() {
		// At-the-money inputs: spot and strike 100, a 5% rate, one year and 20% volatility, so d1
		// = (0 + (0.05 + 0.02) * 1) / 0.2 = 0.35 and d2 = 0.15.
		OptionDetails call = BlackScholesFormula.calculateWithGreeks(new OptionDetails(true, 100, 100, 0.05, 1, 0.2));
		OptionDetails put = BlackScholesFormula.calculateWithGreeks(new OptionDetails(false, 100, 100, 0.05, 1, 0.2));
		assertEquals(10.4506, call.getOptionValue(), 1e-4);
		assertEquals(0.6368, call.getDelta(), 1e-4);
		assertEquals(0.018762, call.getGamma(), 1e-6);
		// Vega is per volatility point, a hundredth of the per-unit figure, and theta is the
		// yearly -6.414 divided by 365 days.
		assertEquals(0.375240, call.getVega(), 1e-6);
		assertEquals(-6.414 / 365, call.getTheta(), 1e-5);
		// With no dividend, a put's delta is the call's delta minus one, and put-call parity fixes
		// call minus put at S - K e^(-rT).
		assertEquals(call.getDelta() - 1, put.getDelta(), 1e-12);
		assertEquals(100 - 100 * Math.exp(-0.05), call.getOptionValue() - put.getOptionValue(), 1e-6);
		// Implied volatility inverts the pricing: feeding back the put's price must recover 0.2,
		// and the next check does the same for an out-of-the-money call at a zero rate over half a
		// year.
		assertEquals(0.2, BlackScholesFormula.calculateImpliedVolatility(false, 100, 100, 0.05, 1, put.getOptionValue()), 1e-6);
		assertEquals(0.35, BlackScholesFormula.calculateImpliedVolatility(true, 26000, 27000, 0, 0.5,
				BlackScholesFormula.calculateWithGreeks(new OptionDetails(true, 26000, 27000, 0, 0.5, 0.35)).getOptionValue()), 1e-6);
	}
}

/*
 * Tests the algo and strategy risk managers, each built on a stub market's reference data and sent
 * orders that the strategy's takePosition builds at a quoted price. checkRiskProperties only
 * judges an order; positions move only through injected executions, updateRiskProperties, or fills
 * the strategy processes, so repeated checks within a test all start from the same state. It
 * covers the price band and the pause it triggers, position limits, changed orders, the client
 * properties request, and the strategy-level limits that switch on through strategy data.
 */
package com.belremex.strategy.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEvent;
import com.belremex.common.event.system.ClientRiskPropertiesRequestEventReply;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.strategy.utils.StrategyUtil;
import com.belremex.stubs.Market;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RiskChecksTest {

	/**
	 * Each manager runs the position limit and price checks, with a future buy expense property
	 * injected.
	 */
	private static AlgoRiskManager riskManager(Market market) {
		AlgoRiskManager riskManager = new AlgoRiskManager();
		riskManager.setRefDataManager(market.refData);
		riskManager.setRiskChecks(Arrays.<RiskCheck>asList(new PositionLimitCheck(), new PriceCheck()));
		riskManager.injectRiskProperties(List.of(new RiskProperty("FUTURE Expense Buy (per crore)", "960")));
		return riskManager;
	}

	/**
	 * Quotes the future at the same price for bid, ask and mid, so the order that takePosition
	 * builds lands at that price.
	 */
	private static PriceInstruction order(Market market, OrderSide side, double quantity, double price) throws Exception {
		market.quote(Market.FUTURE, price, price, price);
		return StrategyUtil.takePosition(market.strategy, market.leg(1), quantity, side);
	}

	@Test
	public void priceBandInPaiseRefusesAndPausesTheStrategy() throws Exception {
		Market market = new Market(Market.FUTURE);
		AlgoRiskManager riskManager = riskManager(market);
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 75, 28600)));
		assertFalse(market.strategy.isPaused());
		// 28600.05 is five paise above the accepted 28600; refusing it also pauses the strategy,
		// which the assert before showed still running.
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 75, 28600.05)));
		assertTrue(market.strategy.isPaused());
		// A fresh manager refuses a sell at 23399.95, five paise under 23400.
		assertFalse(riskManager(new Market(Market.FUTURE)).checkRiskProperties(market.strategy, order(market, OrderSide.Sell, 75, 23399.95)));
	}

	@Test
	public void positionLimitsCountTheTrackedPosition() throws Exception {
		Market market = new Market(Market.FUTURE);
		AlgoRiskManager riskManager = riskManager(market);
		// The injected executions give a tracked long of 1500 - 300 = 1200; a further 600 reaches
		// 1800 and passes, while 675 would reach 1875 and is refused, and the failed check changes
		// nothing.
		riskManager.injectExecutions(List.of(new Execution(Market.FUTURE, OrderSide.Buy, 1500, 26000, new Date()),
				new Execution(Market.FUTURE, OrderSide.Sell, 300, 26000, new Date())));
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 600, 26000)));
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 675, 26000)));
		// Selling 1200 flattens the tracked position, so a short of 1800 now passes and 1875 is
		// refused, showing the bound works in both directions.
		riskManager.updateRiskProperties(market.strategy, new Execution(Market.FUTURE, OrderSide.Sell, 1200, 26000, new Date()), null);
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Sell, 1800, 26000)));
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Sell, 1875, 26000)));

		// Tighter exchange limits in the reference data: per these asserts, a member limit of
		// 10000 refuses a 1050 buy from flat, and a market-wide limit of 5000 refuses 525 but
		// allows 450.
		RefData refData = market.refData.getRefData(Market.FUTURE);
		refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(), "10000");
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 1050, 26000)));
		refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(), "100000");
		refData.put(RefDataField.MARKET_WIDE_POSITION_LIMIT.value(), "5000");
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 525, 26000)));
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 450, 26000)));
	}

	@Test
	public void orderChangesAreCheckedWithTheirNewQuantity() throws Exception {
		Market market = new Market(Market.FUTURE);
		AlgoRiskManager riskManager = riskManager(market);
		// A 75 buy with no changes passes; a change is judged by its new quantity, so 1875
		// (refused from flat above) fails with or without a new price, while a price-only change
		// keeps 75 and passes.
		ChildOrder order = new ChildOrder("leg1", Market.FUTURE, OrderSide.Buy, 26000, 75);
		assertTrue(riskManager.checkRiskProperties(market.strategy, new ExecutionInstruction(order, null)));
		Map<String, Object> change = Map.of(OrderField.QUANTITY.value(), 1875.0, OrderField.PRICE.value(), 26000.0);
		assertFalse(riskManager.checkRiskProperties(market.strategy, new ExecutionInstruction(order, change)));
		assertTrue(riskManager.checkRiskProperties(market.strategy,
				new ExecutionInstruction(order, Map.of(OrderField.PRICE.value(), 26010.0))));
		assertFalse(riskManager.checkRiskProperties(market.strategy,
				new ExecutionInstruction(order, Map.of(OrderField.QUANTITY.value(), 1875.0))));
	}

	@Test
	public void clientRiskPropertiesRequestIsAnswered() throws Exception {
		AlgoRiskManager riskManager = riskManager(new Market(Market.FUTURE));
		// The reply reports success and echoes the client's properties, and the property injected
		// earlier stays readable.
		ClientRiskPropertiesRequestEventReply reply = riskManager.processClientRiskPropertiesRequestEvent(
				new ClientRiskPropertiesRequestEvent(), List.of(new RiskProperty("Best Buy Interval", "500")));
		assertTrue(reply.isClientRiskPropertiesRequestSuccessfull());
		assertEquals("Client Properties Request Successfull.", reply.getMessage());
		assertEquals("500", reply.getClientRiskProperties().get("Best Buy Interval"));
		assertEquals("960", riskManager.getRiskPropertyValue("FUTURE Expense Buy (per crore)"));
	}

	@Test
	public void strategyRiskChecks() throws Exception {
		Market market = new Market(Market.FUTURE);
		// The strategy-level manager applies each limit only once its switch is set in strategy
		// data, so 750 at 28000 passes while none is on.
		MIRiskManager riskManager = new MIRiskManager();
		riskManager.setRefDataManager(market.refData);
		RefData refData = market.refData.getRefData(Market.FUTURE);
		refData.put(RefDataField.LOWER_PRICE_LIMIT.value(), "25000");
		refData.put(RefDataField.HIGHER_PRICE_LIMIT.value(), "27000");
		refData.put("Single Order Quantity Limit", "300");
		refData.put("Order Value Limit", "5000000");
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 750, 28000)));

		market.strategy.getData().put("Price Limit Enabled", true);
		// A price above the upper limit of 27000 is refused, while 26000 lies inside the 25000 to
		// 27000 band.
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 75, 27000.5)));
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 75, 26000)));
		market.strategy.getData().put("Quantity Limit Enabled", true);
		// 375 exceeds the single-order limit of 300.
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 375, 26000)));
		market.strategy.getData().put("Order Value Limit Enabled", true);
		// 225 * 26000 = 5,850,000 exceeds the 5,000,000 value limit; 150 * 26000 = 3,900,000 does
		// not.
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 225, 26000)));
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 150, 26000)));

		// With a long of 225 filled, a buy of 150 would reach 375, past the open position limit of
		// 300, while a sell of 150 brings the position to 75 and passes.
		market.strategy.getData().put("Open Position Limit", 300);
		market.strategy.processEvent(new UpdateChildOrderEvent(
				new ChildOrder("leg1", Market.FUTURE, OrderSide.Buy, 26000, 225), new Execution(Market.FUTURE, OrderSide.Buy, 225, 26000, new Date())));
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Buy, 150, 26000)));
		assertTrue(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Sell, 150, 26000)));

		// Selling the 225 at 25990 realises 225 * (25990 - 26000) = -2250, below the -1000 loss
		// limit, so the next order is refused even though it is small.
		market.strategy.getData().put("Strategy Loss Limit", -1000);
		market.strategy.processEvent(new UpdateChildOrderEvent(
				new ChildOrder("leg1", Market.FUTURE, OrderSide.Sell, 25990, 225), new Execution(Market.FUTURE, OrderSide.Sell, 225, 25990, new Date())));
		assertFalse(riskManager.checkRiskProperties(market.strategy, order(market, OrderSide.Sell, 75, 26000)));
	}
}

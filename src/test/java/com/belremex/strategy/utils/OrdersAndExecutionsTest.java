/*
 * Checks the order-side helpers: sliced best-buy orders and their retries, the parent-order events
 * StrategyUtil sends, expense per crore of traded value, and execution summaries that average
 * fills per leg and are persisted. Each test builds a Market with legs on the sample contracts and
 * drives the helpers directly.
 */
package com.belremex.strategy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.Execution;
import com.belremex.common.business.OrderField;
import com.belremex.common.event.order.CancelParentOrderEvent;
import com.belremex.common.event.order.EnterParentOrderEvent;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;
import com.belremex.stubs.CsvPersistenceManager;
import com.belremex.stubs.Market;
import com.belremex.stubs.PrintingEventManager;

import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OrdersAndExecutionsTest {

	/**
	 * Requires exactly one allocation for leg1 and returns it, so a check fails if a helper splits
	 * or drops the allocation.
	 */
	private static PriceAllocation only(PriceInstruction instruction) {
		assertEquals(1, instruction.getAllocationsById("leg1").size());
		return instruction.getAllocationsById("leg1").first();
	}

	@Test
	public void bestBuySlicesResendsTheRemainderAndIsResetByFills() throws Exception {
		Market market = new Market(Market.FUTURE);
		AlgoRiskManager riskManager = new AlgoRiskManager();
		riskManager.setRiskChecks(List.<RiskCheck>of());
		// Sets a maximum slice of 160, no wait between slices and two retries, with an empty
		// risk-check list.
		riskManager.injectRiskProperties(List.of(new RiskProperty("Best Buy Max Qty", "160"),
				new RiskProperty("Best Buy Interval", "0"), new RiskProperty("Best Buy Retry Limit", "2")));
		market.strategy.getData().put("Best Buy", true);
		// Without a quote for the future, neither helper produces an instruction.
		assertNull(StrategyUtil.takePosition(market.strategy, market.leg(1), 75, OrderSide.Buy));
		assertNull(BestBuyHelper.executeBestBuy(market.strategy, market.leg(1), 400, OrderSide.Buy, null, 75));
		market.quote(Market.FUTURE, 26000, 26002, 26001);

		PriceAllocation first = only(BestBuyHelper.executeBestBuy(market.strategy, market.leg(1), 400, OrderSide.Buy, null, 75));
		// The 160 maximum is cut to whole lots of 75, giving 150, priced one 0.05 step above the
		// 26000 bid.
		assertEquals(150, first.getQty(), 0);
		assertEquals(26000.05, first.getPrice(), 1e-9);
		// While that slice is outstanding, a second call gives nothing.
		assertNull(BestBuyHelper.executeBestBuy(market.strategy, market.leg(1), 400, OrderSide.Buy, null, 75));
		BestBuyHelper.resetBestBuy(market.leg(1), new Execution(Market.FUTURE, OrderSide.Buy, 150, 26000.05, new Date()));

		// Once the slice is filled, the check sends another 150 at the same improved price.
		PriceAllocation retry = only(BestBuyHelper.checkForBestBuy(market.strategy, market.leg(1), null, 75));
		assertEquals(150, retry.getQty(), 0);
		assertEquals(26000.05, retry.getPrice(), 1e-9);
		PriceAllocation plain = only(BestBuyHelper.checkForBestBuy(market.strategy, market.leg(1), null, 75));
		// The next check no longer improves on the bid and pays the 26002 ask.
		assertEquals(26002, plain.getPrice(), 0);

		// Fills of 150 and 250 make up the 400 requested, which ends the best buy, so no further
		// order follows.
		BestBuyHelper.resetBestBuy(market.leg(1), new Execution(Market.FUTURE, OrderSide.Buy, 250, 26002, new Date()));
		assertFalse(market.leg(1).get(boolean.class, "Best Buy In Progress"));
		assertNull(BestBuyHelper.checkForBestBuy(market.strategy, market.leg(1), null, 75));
	}

	@Test
	public void ordersAreSentThroughTheEventManager() {
		PrintingEventManager eventManager = new PrintingEventManager();
		// The indexes below assume the events are recorded in the order these three calls make
		// them.
		StrategyUtil.enterSingleOrder(eventManager, Market.FUTURE, "Buy", "75", "26000", "tx1");
		StrategyUtil.enterMultiLegIocOrder(eventManager, "tx2", Market.FUTURE, OrderSide.Buy, 75, 26000, Market.CALL, OrderSide.Sell,
				150, 1200);
		StrategyUtil.cancelParentOrder(eventManager, "parent-7");

		EnterParentOrderEvent single = (EnterParentOrderEvent) eventManager.getEvents().get(0);
		assertEquals("tx1", single.getTxId());
		// The single order is sent as a limit iceberg whose display quantity equals the full
		// quantity, with the values kept as the strings passed in.
		assertEquals(Map.of("Symbol", Market.FUTURE, "Side", "Buy", "Type", "Limit", "Quantity", "75", "Display Quantity", "75",
				"Price", "26000", "Strategy", "ICEBERG"), single.getFields());
		Map<String, Object> multiLeg = ((EnterParentOrderEvent) eventManager.getEvents().get(1)).getFields();
		assertEquals("Ioc", multiLeg.get(OrderField.TYPE.value()));
		assertEquals("ML_IOC", multiLeg.get(OrderField.STRATEGY.value()));
		assertEquals(OrderSide.Sell, multiLeg.get("Leg2Side"));
		// The int quantity 150 is stored as the Double 150.0, so comparing it with an Integer
		// would fail.
		assertEquals(150.0, multiLeg.get("Leg2Quantity"));
		assertEquals("parent-7", ((CancelParentOrderEvent) eventManager.getEvents().get(2)).getParentOrderId());
	}

	@Test
	public void expensesPerCroreByInstrumentTypeAndSide() throws Exception {
		Market market = new Market(Market.FUTURE, Market.CALL);
		AlgoRiskManager riskManager = new AlgoRiskManager();
		riskManager.setRiskChecks(List.<RiskCheck>of());
		riskManager.injectRiskProperties(List.of(new RiskProperty("FUTURE Expense Buy (per crore)", "1000")));
		ExpenseCalculator calculator = new ExpenseCalculator();
		calculator.setRefDataManager(market.refData);
		Execution futureBuy = new Execution(Market.FUTURE, OrderSide.Buy, 150, 26000, new Date());
		// Without a risk manager, the expense is 0.
		assertEquals(0, calculator.calculateExpense(futureBuy), 0);
		calculator.setRiskManager(riskManager);

		calculator.calculateExpense(market.strategy, market.leg(1), futureBuy);
		calculator.calculateExpense(market.strategy, market.leg(1), new Execution(Market.FUTURE, OrderSide.Sell, 150, 26000, new Date()));
		calculator.calculateExpense(market.strategy, market.leg(2), new Execution(Market.CALL, OrderSide.Buy, 75, 1000, new Date()));
		// The buy is 150 × 26000 = 3.9 million, or 0.39 crore, and at 1000 per crore it costs 390.
		// The sell of the same value is expected to cost 374.4, and both amounts land on leg1.
		assertEquals(390 + 374.4, market.leg(1).getExpense(), 1e-9);
		// The call buy is worth 75 × 1000 = 75000, or 0.0075 crore, for an expected expense of
		// 64.2.
		assertEquals(64.2, market.leg(2).getExpense(), 1e-9);
		// The strategy's expense field holds the sum of both legs' expenses.
		assertEquals(390 + 374.4 + 64.2, market.strategy.getData().get(double.class, OrderField.EXPENSE.value()), 1e-9);
		// The single-argument form returns the amount for one execution, the same 390 as the buy
		// above.
		assertEquals(390, calculator.calculateExpense(futureBuy), 1e-9);
	}

	@Test
	public void executionSummaryCollectsFillsAndIsEvaluatedAndPersisted() throws Exception {
		Market market = new Market(Market.FUTURE, Market.CALL);
		market.strategy.getData().put("Symbol", "NIFTY");
		ExecutionSummaryProvider provider = new ExecutionSummaryProvider();
		provider.setPersistenceManager(new CsvPersistenceManager(Paths.get("stubs/samples/bhavcopy.csv")));
		ExecutionSummary summary = provider.addExecutionSummary(market.strategy, null, market.leg(1), market.leg(2), 24800, 150);
		provider.updateExecutionSummary(summary, new Execution(Market.FUTURE, OrderSide.Buy, 100, 26000, new Date()));
		provider.updateExecutionSummary(summary, new Execution(Market.FUTURE, OrderSide.Buy, 50, 26003, new Date()));
		provider.updateExecutionSummary(summary, new Execution(Market.CALL, OrderSide.Sell, 150, 1200, new Date()));
		provider.markExecutionSummaryComplete(market.strategy, summary, market.leg(1), market.leg(2));

		// Leg1 average: (100 × 26000 + 50 × 26003) / 150 = 26001.
		assertEquals(26001, summary.getLeg1Price(), 1e-9);
		assertEquals(1200, summary.getLeg2Price(), 1e-9);
		// Price got is leg1 minus leg2: 26001 − 1200 = 24801, one more than the 24800 passed in.
		assertEquals(24801, summary.getPriceGot(), 1e-9);
		assertTrue(summary.toString().contains("leg1=NIFTY27DECFUT Buy 150.0@26001.0, leg2=NIFTY27DEC27000CE Sell 150.0@1200.0"));
		// Completing the summary persisted it, so the provider now lists it.
		assertEquals(List.of(summary), provider.findAllExecutionSummary());
		provider.resetExecutionSummary(summary);
		// Reset clears the fills collected for the summary.
		assertTrue(summary.getExecutionList().isEmpty());
	}
}

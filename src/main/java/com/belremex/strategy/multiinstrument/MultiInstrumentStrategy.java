/*
 * Runs a multi-leg strategy inside a container. execute asks analyze for a price instruction and,
 * unless the strategy is paused or the instruction is null, hands it back to the container, which
 * also supplies quotes. A fill event reaches the leg whose id equals the child order's parent id;
 * that leg's position is updated and the realised P&L is added to the shared StrategyData total.
 * Neither the analyzer nor the container is null-checked, so both must be set before execute or
 * getQuote is called.
 */
package com.belremex.strategy.multiinstrument;

import com.belremex.common.business.Instrument;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.strategy.ExecuteTiming;
import com.belremex.common.strategy.IStrategyContainer;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.strategy.StrategyData;
import com.belremex.common.strategy.StrategyException;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.utils.StrategyUtil;

/**
 * A strategy trading several legs. The engine delivers its events and runs {@link #execute(ExecuteTiming)};
 * {@link #analyze()} hands on to the {@link IMultiInstrumentAnalyzer} unless a subclass trades by itself.
 */
public class MultiInstrumentStrategy extends Strategy {

	/**
	 * Shared by fill handling, flattening and analysis: it holds the legs keyed by id and the P&L
	 * total.
	 */
	protected StrategyData data = new StrategyData();
	protected IRefDataManager refDataManager;
	private IMultiInstrumentAnalyzer analyzer;
	private IStrategyContainer strategyContainer;

	/**
	 * Hook for subclasses; the base version does nothing.
	 */
	public void init() throws StrategyException {
	}

	public PriceInstruction analyze() {
		return analyzer.analyze(this);
	}

	/**
	 * The pause check comes first, so a paused strategy neither analyzes nor sends anything.
	 */
	public void execute(ExecuteTiming timing) {
		if (isPaused()) {
			return;
		}
		// Null means nothing to send this round, and the container is not called.
		PriceInstruction instruction = analyze();
		if (instruction != null) {
			strategyContainer.execute(this, instruction);
		}
	}

	/**
	 * Each event type goes to a protected hook that subclasses can override; the timer hook does
	 * nothing by default.
	 */
	public void processEvent(AsyncTimerEvent event) {
		processAsyncTimerEvent(event);
	}

	public void processEvent(UpdateChildOrderEvent event) {
		preProcessUpdateChildOrderEvent(event);
	}

	protected void processAsyncTimerEvent(AsyncTimerEvent event) {
	}

	protected void preProcessUpdateChildOrderEvent(UpdateChildOrderEvent event) {
		if (event.getExecution() != null) {
			// An order whose parent id is not in the leg map gives null here, and the next line
			// then throws NullPointerException.
			Instrument leg = data.getInstrumentData().get(event.getOrder().getParentOrderId());
			// Adds only what this fill realises: long 10 at 100 and a sell of 4 at 103 adds 4 ×
			// (103 - 100) = 12.
			data.setPnl(data.getPnl() + leg.addExecution(event.getExecution()));
		}
	}

	public Quote getQuote(String symbol) {
		return strategyContainer.getQuote(symbol);
	}

	/**
	 * Returns the plain quote; being public and not final, it can be overridden to adjust it.
	 */
	public Quote getAdjQuote(String symbol) {
		return getQuote(symbol);
	}

	/**
	 * Passes the running instruction, starting from null, through one StrategyUtil call per leg
	 * with a non-zero position, sized at the position's absolute value. Returns null when every
	 * leg is flat or there are no legs.
	 */
	public PriceInstruction flatPostionInstructions() {
		PriceInstruction instruction = null;
		for (Instrument leg : data.getInstrumentData().values()) {
			if (leg.getPosition() != 0) {
				instruction = StrategyUtil.addOrUpdatePosition(instruction, this, leg, Math.abs(leg.getPosition()),
						StrategyUtil.getClearSide(leg));
			}
		}
		return instruction;
	}

	/**
	 * Compares exactly with 0, so a tiny leftover such as 1e-9 counts as an open position; an
	 * empty leg map gives true.
	 */
	public boolean isZeroPosition() {
		for (Instrument leg : data.getInstrumentData().values()) {
			if (leg.getPosition() != 0) {
				return false;
			}
		}
		return true;
	}

	public double getPnL() {
		return data.getPnl();
	}

	/**
	 * Sets the price got: the first leg's average fill price less the second's.
	 */
	public void evaluateExecutionSummary(ExecutionSummary executionSummary) {
		// E.g. 250.5 - 248 = 2.5; with neither leg price set the result is 0.
		executionSummary.setPriceGot(executionSummary.getLeg1Price() - executionSummary.getLeg2Price());
	}

	public StrategyData getData() {
		return data;
	}

	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}

	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}

	public void setAnalyzer(IMultiInstrumentAnalyzer analyzer) {
		this.analyzer = analyzer;
	}

	public void setStrategyContainer(IStrategyContainer strategyContainer) {
		this.strategyContainer = strategyContainer;
	}
}

/*
 * Adds to PropertyBag settings a map of legs in insertion order and a running P&L total, to which
 * the strategy adds each fill's realised P&L.
 */
package com.belremex.common.strategy;

import com.belremex.common.business.Instrument;
import com.belremex.common.business.PropertyBag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A strategy's settings, its legs keyed by {@link Instrument#getId()}, and its P&L.
 */
public class StrategyData extends PropertyBag {

	/**
	 * Keys must match ChildOrder parent ids for fills to find their leg.
	 */
	private final Map<String, Instrument> instrumentData = new LinkedHashMap<String, Instrument>();
	private double pnl;

	public Map<String, Instrument> getInstrumentData() {
		return instrumentData;
	}

	/**
	 * Scans in insertion order and returns the first leg with that symbol, or null if none has it.
	 */
	public Instrument getInstrumentBySymbol(String symbol) {
		for (Instrument instrument : instrumentData.values()) {
			if (instrument.getSymbol().equals(symbol)) {
				return instrument;
			}
		}
		return null;
	}

	public double getPnl() {
		return pnl;
	}

	public void setPnl(double pnl) {
		this.pnl = pnl;
	}
}

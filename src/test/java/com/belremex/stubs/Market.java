/*
 * Loads contracts from the sample CSV, wires an Engine as the strategy's container, and adds
 * numbered legs leg1, leg2 and so on. quote feeds one tick through the engine at a fixed default
 * time.
 */
package com.belremex.stubs;

import com.belremex.common.business.Instrument;
import com.belremex.common.marketdata.Quote;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.risk.RiskProperty;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The sample contracts and a strategy with legs on them, its quotes set through the example engine.
 */
public class Market {

	public static final String FUTURE = "NIFTY27DECFUT";
	public static final String CALL = "NIFTY27DEC27000CE";
	public static final String PUT = "NIFTY27DEC25000PE";

	public final CsvRefDataManager refData;
	public final Engine engine;
	public final MultiInstrumentStrategy strategy;

	public Market(String... legSymbols) throws Exception {
		this(List.of(), legSymbols);
	}

	public Market(List<RiskProperty> riskProperties, String... legSymbols) throws Exception {
		this(new MultiInstrumentStrategy(), riskProperties, legSymbols);
	}

	public Market(MultiInstrumentStrategy strategy, List<RiskProperty> riskProperties, String... legSymbols) throws Exception {
		this.strategy = strategy;
		refData = new CsvRefDataManager(Paths.get("stubs/samples/contracts.csv"));
		engine = new Engine(refData, riskProperties);
		strategy.setAnalyzer(s -> null);
		strategy.setStrategyContainer(engine);
		strategy.setRefDataManager(refData);
		strategy.setId("test");
		for (int i = 0; i < legSymbols.length; i++) {
			Instrument leg = new Instrument("leg" + (i + 1), legSymbols[i]);
			leg.put("Leg", i + 1);
			strategy.getData().getInstrumentData().put(leg.getId(), leg);
		}
	}

	public Instrument leg(int number) {
		return strategy.getData().getInstrumentData().get("leg" + number);
	}

	public void quote(String symbol, double bid, double ask, double last) throws Exception {
		quote(symbol, "2026-12-09 10:00:00", bid, ask, last);
	}

	public void quote(String symbol, String time, double bid, double ask, double last) throws Exception {
		engine.tick(strategy, symbol, new Quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time), bid, ask, last, last,
				last, last, 0));
	}
}

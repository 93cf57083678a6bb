package com.belremex.stubs;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.OrderField;
import com.belremex.common.event.AsyncTimerEvent;
import com.belremex.common.event.order.UpdateChildOrderEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.strategy.ExecuteTiming;
import com.belremex.common.strategy.IStrategyContainer;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.belremex.strategy.multiinstrument.execution.PartialEntryExit;
import com.belremex.strategy.multiinstrument.trend.AdaptivePQAnalyzer;
import com.belremex.strategy.multiinstrument.trend.DoubleTrendAnalyzer;
import com.belremex.strategy.multiinstrument.trend.MomentumAnalyzer;
import com.belremex.strategy.multiinstrument.trend.MomentumAnalyzer2;
import com.belremex.strategy.multiinstrument.trend.Scalping;
import com.belremex.strategy.risk.AlgoRiskManager;
import com.belremex.strategy.risk.PositionLimitCheck;
import com.belremex.strategy.risk.PriceCheck;
import com.belremex.strategy.risk.RiskCheck;
import com.belremex.strategy.risk.RiskProperty;
import com.belremex.strategy.utils.ChartUtil;
import com.belremex.strategy.utils.ExpenseCalculator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the platform's strategy engine. It runs one strategy over a ticks file: each tick sets the
 * quote, delivers a timer event and calls execute; each instruction goes through the AlgoRiskManager and,
 * when accepted, is filled at its allocations' prices, every fill going back to the strategy, the risk
 * manager and the ExpenseCalculator.
 * <p>
 * Settings file lines: {@code strategy,NAME}, {@code contracts,FILE}, {@code ticks,FILE}, {@code charts,true},
 * {@code leg,N,SYMBOL}, {@code legN,NAME,VALUE}, {@code data,NAME,VALUE}, {@code risk,NAME,VALUE}.
 */
public class Engine implements IStrategyContainer {

	private final Map<String, Quote> quotes = new HashMap<String, Quote>();
	private final AlgoRiskManager riskManager = new AlgoRiskManager();
	private final ExpenseCalculator expenseCalculator = new ExpenseCalculator();
	private final List<String> report = new ArrayList<String>();
	private ChartUtil chartUtil = new ChartUtil();
	private MultiInstrumentStrategy strategy;
	private Date now;

	public Engine(IRefDataManager refDataManager, List<RiskProperty> riskProperties) {
		riskManager.setRefDataManager(refDataManager);
		riskManager.setRiskChecks(Arrays.<RiskCheck>asList(new PositionLimitCheck(), new PriceCheck()));
		riskManager.injectRiskProperties(riskProperties);
		expenseCalculator.setRefDataManager(refDataManager);
		expenseCalculator.setRiskManager(riskManager);
	}

	public void tick(MultiInstrumentStrategy strategy, String symbol, Quote quote) {
		now = quote.getTimeStamp();
		quotes.put(symbol, quote);
		strategy.processEvent(new AsyncTimerEvent());
		strategy.execute(ExecuteTiming.NOW);
	}

	@Override
	public Quote getQuote(String symbol) {
		return quotes.get(symbol);
	}

	@Override
	public void execute(MultiInstrumentStrategy strategy, PriceInstruction instruction) {
		boolean accepted = riskManager.checkRiskProperties(strategy, instruction);
		List<PriceAllocation> allocations = new ArrayList<PriceAllocation>();
		for (TreeSet<PriceAllocation> legAllocations : instruction.getAllocations().values()) {
			allocations.addAll(legAllocations);
		}
		for (PriceAllocation allocation : allocations) {
			report(String.format("%tT %s %s %.0f %s @ %.2f %s", now, accepted ? "INSTRUCTION" : "REFUSED",
					allocation.getSide(), allocation.getQty(), allocation.getSymbol(), allocation.getPrice(), allocation.getType()));
		}
		if (!accepted) {
			return;
		}
		for (PriceAllocation allocation : allocations) {
			Execution execution = new Execution(allocation.getSymbol(), allocation.getSide(), allocation.getQty(),
					allocation.getPrice(), now);
			report(String.format("%tT FILL %s %.0f %s @ %.2f", now, execution.getSide(), execution.getQuantity(),
					execution.getSymbol(), execution.getPrice()));
			ChildOrder order = new ChildOrder(allocation.getId(), allocation.getSymbol(), allocation.getSide(),
					allocation.getPrice(), allocation.getQty());
			strategy.processEvent(new UpdateChildOrderEvent(order, execution));
			chartUtil.addSignal(now, execution.getSide());
			riskManager.updateRiskProperties(strategy, execution, this);
			expenseCalculator.calculateExpense(strategy, strategy.getData().getInstrumentData().get(allocation.getId()), execution);
		}
	}

	private void report(String line) {
		System.out.println(line);
		report.add(line);
	}

	/**
	 * @return the instructions and fills printed so far
	 */
	public List<String> getReport() {
		return report;
	}

	public MultiInstrumentStrategy getStrategy() {
		return strategy;
	}

	static MultiInstrumentStrategy createStrategy(String name, IRefDataManager refDataManager, ChartUtil chartUtil) {
		MultiInstrumentStrategy strategy = "Scalping".equals(name) ? new Scalping()
				: "PartialEntryExit".equals(name) ? new PartialEntryExit() : new MultiInstrumentStrategy();
		if ("MomentumAnalyzer".equals(name)) {
			MomentumAnalyzer analyzer = new MomentumAnalyzer();
			analyzer.setRefDataManager(refDataManager);
			analyzer.setChartUtil(chartUtil);
			strategy.setAnalyzer(analyzer);
		} else if ("MomentumAnalyzer2".equals(name)) {
			MomentumAnalyzer2 analyzer = new MomentumAnalyzer2();
			analyzer.setRefDataManager(refDataManager);
			analyzer.setChartUtil(chartUtil);
			strategy.setAnalyzer(analyzer);
		} else if ("AdaptivePQAnalyzer".equals(name)) {
			AdaptivePQAnalyzer analyzer = new AdaptivePQAnalyzer();
			analyzer.setRefDataManager(refDataManager);
			analyzer.setChartUtil(chartUtil);
			strategy.setAnalyzer(analyzer);
		} else if ("DoubleTrendAnalyzer".equals(name)) {
			DoubleTrendAnalyzer analyzer = new DoubleTrendAnalyzer();
			analyzer.setRefDataManager(refDataManager);
			strategy.setAnalyzer(analyzer);
		}
		strategy.setId(name);
		strategy.setStrategyName(name);
		strategy.setRefDataManager(refDataManager);
		return strategy;
	}

	/**
	 * Builds the strategy a settings file names and runs it over the file's ticks.
	 */
	public static Engine start(Path settingsFile) throws Exception {
		List<String[]> settings = new ArrayList<String[]>();
		Map<String, String> options = new HashMap<String, String>();
		for (String line : Files.readAllLines(settingsFile)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] parts = line.split(",", 3);
				settings.add(parts);
				options.put(parts[0], parts[1]);
			}
		}
		Path folder = settingsFile.toAbsolutePath().getParent();
		CsvRefDataManager refDataManager = new CsvRefDataManager(folder.resolve(options.get("contracts")));
		ChartUtil chartUtil = new ChartUtil();
		chartUtil.setEnabled(Boolean.parseBoolean(options.get("charts")));
		MultiInstrumentStrategy strategy = createStrategy(options.get("strategy"), refDataManager, chartUtil);
		List<RiskProperty> riskProperties = new ArrayList<RiskProperty>();
		Map<String, Instrument> legs = strategy.getData().getInstrumentData();
		for (String[] parts : settings) {
			if ("leg".equals(parts[0])) {
				Instrument leg = new Instrument("leg" + parts[1], parts[2]);
				leg.put("Leg", parts[1]);
				legs.put(leg.getId(), leg);
			} else if ("data".equals(parts[0])) {
				strategy.getData().put(parts[1], parts[2]);
			} else if ("risk".equals(parts[0])) {
				riskProperties.add(new RiskProperty(parts[1], parts[2]));
			} else if (legs.containsKey(parts[0])) {
				legs.get(parts[0]).put(parts[1], parts[2]);
			}
		}
		Engine engine = new Engine(refDataManager, riskProperties);
		engine.chartUtil = chartUtil;
		engine.strategy = strategy;
		strategy.setStrategyContainer(engine);
		strategy.init();

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> ticks = Files.readAllLines(folder.resolve(options.get("ticks")));
		for (String line : ticks.subList(1, ticks.size())) {
			String[] v = line.split(",");
			engine.tick(strategy, v[1], new Quote(timeFormat.parse(v[0]), Double.parseDouble(v[2]), Double.parseDouble(v[3]),
					Double.parseDouble(v[4]), Double.parseDouble(v[5]), Double.parseDouble(v[6]), Double.parseDouble(v[7]),
					Double.parseDouble(v[8])));
		}
		return engine;
	}

	public static void main(String[] args) throws Exception {
		Engine engine = start(Paths.get(args[0]));
		MultiInstrumentStrategy strategy = engine.strategy;
		for (Instrument leg : strategy.getData().getInstrumentData().values()) {
			System.out.println(String.format("LEG %s position %.0f average price %.2f expense %.2f", leg.getSymbol(),
					leg.getPosition(), leg.getPosAvgPx(), leg.getExpense()));
		}
		System.out.println(String.format("P&L %.2f expenses %.2f%s", strategy.getPnL(),
				strategy.getData().get(double.class, OrderField.EXPENSE.value()), strategy.isPaused() ? " (paused)" : ""));
		engine.chartUtil.displayChart();
	}
}

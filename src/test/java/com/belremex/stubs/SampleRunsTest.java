/*
 * Runs each sample file through Engine.start and compares the report, minus FILL lines, with the
 * expected instruction lines in order. It then checks, where given, that legs end flat, the PnL
 * and the paused flag. An empty report means the strategy placed no order.
 */
package com.belremex.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.Instrument;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The strategies driven by the example engine over the sample ticks, as the platform runs them.
 */
public class SampleRunsTest {

	private static Engine run(String sample) throws Exception {
		return Engine.start(Paths.get("stubs/samples", sample));
	}

	private static List<String> instructions(Engine engine) {
		return engine.getReport().stream().filter(line -> !line.contains(" FILL ")).collect(Collectors.toList());
	}

	private static double position(MultiInstrumentStrategy strategy, String legId) {
		return strategy.getData().getInstrumentData().get(legId).getPosition();
	}

	@Test
	public void momentumEntersBooksProfitTrailsOutAndClosesAtDayEnd() throws Exception {
		Engine engine = run("momentum.csv");
		assertEquals(List.of(
				"09:48:00 INSTRUCTION Buy 150 NIFTY27DECFUT @ 25984.50 LIMIT",
				"10:03:00 INSTRUCTION Sell 75 NIFTY27DECFUT @ 26047.25 LIMIT",
				"10:55:00 INSTRUCTION Sell 75 NIFTY27DECFUT @ 26154.50 LIMIT",
				"12:28:00 INSTRUCTION Buy 150 NIFTY27DECFUT @ 25930.83 LIMIT",
				"15:25:00 INSTRUCTION Sell 150 NIFTY27DECFUT @ 26029.50 LIMIT"), instructions(engine));
		assertEquals(0, position(engine.getStrategy(), "leg1"), 0);
		assertEquals(32256.75, engine.getStrategy().getPnL(), 0.01);
	}

	@Test
	public void momentum2TurnsDownAnEntryAgainstTheDayTrend() throws Exception {
		Engine engine = run("momentum2.csv");
		assertEquals(List.of(
				"09:48:00 INSTRUCTION Buy 150 NIFTY27DECFUT @ 25984.50 LIMIT",
				"10:03:00 INSTRUCTION Sell 75 NIFTY27DECFUT @ 26047.25 LIMIT",
				"10:55:00 INSTRUCTION Sell 75 NIFTY27DECFUT @ 26154.50 LIMIT"), instructions(engine));
	}

	@Test
	public void adaptiveBuysFlattensAndIsRefusedTheShortSale() throws Exception {
		Engine engine = run("adaptive.csv");
		assertEquals(List.of(
				"09:18:00 INSTRUCTION Buy 500 RELIANCE27DECFUT @ 1403.59 LIMIT",
				"09:36:00 INSTRUCTION Sell 500 RELIANCE27DECFUT @ 1402.29 LIMIT",
				"09:37:00 REFUSED Sell 500 RELIANCE27DECFUT @ 1401.25 LIMIT"), instructions(engine));
		assertTrue(engine.getStrategy().isPaused());
		assertEquals(0, position(engine.getStrategy(), "leg1"), 0);
	}

	@Test
	public void doubleTrendPlacesNoOrder() throws Exception {
		Engine engine = run("doubletrend.csv");
		assertTrue(engine.getReport().isEmpty());
		assertFalse(engine.getStrategy().isPaused());
	}

	@Test
	public void scalpingEntersEachBarHedgedUpTo750AndClosesAtDayEnd() throws Exception {
		Engine engine = run("scalping.csv");
		List<String> instructions = instructions(engine);
		assertEquals("09:17:00 INSTRUCTION Buy 150 NIFTY27DECFUT @ 26009.50 LIMIT", instructions.get(0));
		assertTrue(instructions.get(1).startsWith("09:17:00 INSTRUCTION Sell ") && instructions.get(1).contains("NIFTY27DEC27000CE"));
		assertEquals(5, instructions.stream().filter(line -> line.startsWith("09:") && line.contains("Buy 150 NIFTY27DECFUT")).count());
		assertEquals("09:37:00 INSTRUCTION Sell 150 NIFTY27DECFUT @ 26082.83 LIMIT", instructions.get(10));
		assertTrue(instructions.get(instructions.size() - 2).startsWith("15:25:00 INSTRUCTION Sell 750 NIFTY27DECFUT"));
		for (Instrument leg : engine.getStrategy().getData().getInstrumentData().values()) {
			assertEquals(0, leg.getPosition(), 0);
		}
	}

	@Test
	public void partialEntryExitBooksProfitStopsOutAndClosesAtDayEnd() throws Exception {
		Engine engine = run("partial.csv");
		assertEquals(List.of(
				"09:15:00 INSTRUCTION Buy 175 BANKNIFTY27DECFUT @ 60002.50 LIMIT",
				"09:24:00 INSTRUCTION Sell 175 BANKNIFTY27DECFUT @ 60057.50 LIMIT",
				"09:24:00 INSTRUCTION Buy 175 BANKNIFTY27DECFUT @ 60062.50 LIMIT",
				"09:39:00 INSTRUCTION Sell 175 BANKNIFTY27DECFUT @ 59998.50 LIMIT",
				"09:39:00 INSTRUCTION Buy 175 BANKNIFTY27DECFUT @ 60003.50 LIMIT",
				"09:45:00 INSTRUCTION Sell 175 BANKNIFTY27DECFUT @ 59932.50 LIMIT",
				"09:45:00 INSTRUCTION Buy 175 BANKNIFTY27DECFUT @ 59937.50 LIMIT",
				"15:25:00 INSTRUCTION Sell 175 BANKNIFTY27DECFUT @ 59957.50 LIMIT"), instructions(engine));
		assertEquals(0, position(engine.getStrategy(), "leg1"), 0);
	}
}

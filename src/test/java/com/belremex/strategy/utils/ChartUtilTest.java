/*
 * Checks that an enabled chart helper builds one line per registered indicator in a named chart
 * and adds a point to each line whenever the series gains a tick. A helper left disabled builds no
 * charts at all. Both helpers get the same setup and ticks, so only the enabled flag differs
 * between them.
 */
package com.belremex.strategy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.verdelhan.ta4j.Tick;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.trackers.EMAIndicator;

import org.jfree.data.time.TimeSeriesCollection;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.Test;

public class ChartUtilTest {

	@Test
	public void linesCollectTheIndicatorsAtEachNewTickOnlyWhenEnabled() {
		ChartUtil enabled = new ChartUtil();
		enabled.setEnabled(true);
		ChartUtil disabled = new ChartUtil();
		TimeSeries series = new TimeSeries("prices", Period.minutes(1));
		ClosePriceIndicator close = new ClosePriceIndicator(series);
		for (ChartUtil chartUtil : new ChartUtil[] { enabled, disabled }) {
			chartUtil.buildChartTimeSeries("Prices", series, close, "Close");
			chartUtil.buildChartTimeSeries("Prices", series, new EMAIndicator(close, 3), "EMA");
		}
		double[] closes = { 100, 104, 101 };
		for (int i = 0; i < closes.length; i++) {
			series.addTick(new Tick(new DateTime(2026, 12, 9, 9, 16 + i), closes[i], closes[i], closes[i], closes[i], 10));
			enabled.addDataToChart(series);
			disabled.addDataToChart(series);
		}
		enabled.addDataToChart();

		TimeSeriesCollection prices = enabled.charts.get("Prices");
		assertEquals(2, prices.getSeriesCount());
		assertEquals(3, prices.getSeries("Close").getItemCount());
		assertEquals(101.0, prices.getSeries("Close").getValue(2));
		// The 3-bar EMA uses multiplier 2/(3+1) = 0.5. Its value after closes 100 and 104 is 102,
		// so the third value is 102 + 0.5 × (101 − 102) = 101.5.
		assertEquals(101.5, prices.getSeries("EMA").getValue(2).doubleValue(), 1e-9);
		assertTrue(disabled.charts.isEmpty());
		// JUnit fails the test if this call throws, so the disabled helper must display without
		// any charts.
		disabled.displayChart();
	}
}

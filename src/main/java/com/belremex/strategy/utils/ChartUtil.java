/*
 * Collects ta4j indicators as named lines inside named JFreeChart time-series charts, feeds each
 * line its indicator's newest value, and opens one Swing window per chart with buy and sell
 * markers. The buildChartTimeSeries overloads and addSignal only record anything while enabled, so
 * setEnabled(true) must come first. Lines must be registered before addDataToChart is called,
 * because it only updates lines that already exist; displayChart then draws whatever was
 * collected.
 */
package com.belremex.strategy.utils;

import com.belremex.common.type.OrderSide;
import com.belremex.strategy.multiinstrument.trend.CustomRSIIndicator;
import com.belremex.strategy.multiinstrument.trend.DirectionalTrailingStopLossIndicator;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.simple.VolumeIndicator;
import eu.verdelhan.ta4j.indicators.trackers.EMAIndicator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeriesCollection;

public class ChartUtil {

	/**
	 * While false, every other public method returns without collecting or showing anything.
	 */
	private boolean enabled;
	/**
	 * Maps each chart name to its lines; insertion order fixes the order in which windows open.
	 */
	Map<String, TimeSeriesCollection> charts = new LinkedHashMap<String, TimeSeriesCollection>();
	/**
	 * Keyed by object identity, so each plotted line maps to exactly one indicator that supplies
	 * its values.
	 */
	private Map<org.jfree.data.time.TimeSeries, Indicator<Decimal>> lines = new IdentityHashMap<org.jfree.data.time.TimeSeries, Indicator<Decimal>>();
	/**
	 * Keyed by time, so a second signal at the same instant overwrites the first one's side.
	 */
	private Map<Date, OrderSide> signals = new LinkedHashMap<Date, OrderSide>();
	
	public void buildChartTimeSeries(String chartName, TimeSeries series,
			DirectionalTrailingStopLossIndicator trailingEntryIndicator,
			String trailingEntryIndicatorName) {
		addLine(chartName, trailingEntryIndicator, trailingEntryIndicatorName);
	}

	public void addDataToChart() {
		// Gathers each source series once, so the newest tick of a series is pushed a single time
		// even when several lines share it.
		List<TimeSeries> allSeries = new ArrayList<TimeSeries>();
		for (Indicator<Decimal> indicator : lines.values()) {
			if (!allSeries.contains(indicator.getTimeSeries())) {
				allSeries.add(indicator.getTimeSeries());
			}
		}
		for (TimeSeries series : allSeries) {
			addDataToChart(series);
		}
	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			CustomRSIIndicator rsiIndicator, String rsiIndicatorName) {
		addLine(chartName, rsiIndicator, rsiIndicatorName);
	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			EMAIndicator movingAverage, String longEmaName) {
		addLine(chartName, movingAverage, longEmaName);
	}

	public void addDataToChart(TimeSeries series) {
		// An empty series has no end tick to read.
		if (!enabled || series.getTickCount() == 0) {
			return;
		}
		int end = series.getEnd();
		// Only the newest tick is plotted, at whole-second resolution, so a later tick in the same
		// second overwrites the earlier point.
		Second time = new Second(series.getTick(end).getEndTime().toDate());
		for (Map.Entry<org.jfree.data.time.TimeSeries, Indicator<Decimal>> line : lines.entrySet()) {
			// Lines whose indicator belongs to another series are skipped. For example, with RSI
			// on series A and EMA on series B, passing A updates only the RSI line.
			Decimal value = line.getValue().getTimeSeries() == series ? line.getValue().getValue(end) : Decimal.NaN;
			// NaN values, such as those from indicators still warming up, are left out and show as
			// gaps.
			if (!value.isNaN()) {
				line.getKey().addOrUpdate(time, value.toDouble());
			}
		}
	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			ClosePriceIndicator closePrice, String closeIndicatorName) {
		addLine(chartName, closePrice, closeIndicatorName);
	}

	public void addSignal(Date timeModified, OrderSide side) {
		if (enabled) {
			signals.put(timeModified, side);
		}
	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			VolumeIndicator volumeIndicator, String volumeIndicatorName) {
		addLine(chartName, volumeIndicator, volumeIndicatorName);
	}

	public void setEnabled(boolean showChart) {
		enabled = showChart;
	}

	public void displayChart() {
		if (!enabled) {
			return;
		}
		for (Map.Entry<String, TimeSeriesCollection> chart : charts.entrySet()) {
			JFreeChart jFreeChart = ChartFactory.createTimeSeriesChart(chart.getKey(), "Time", "Value", chart.getValue(), true, true, false);
			for (Map.Entry<Date, OrderSide> signal : signals.entrySet()) {
				// Every signal is drawn on every chart as a vertical line at its time in
				// milliseconds, green for buy and red otherwise.
				ValueMarker marker = new ValueMarker(signal.getKey().getTime(), signal.getValue().isBuy() ? Color.GREEN : Color.RED, new BasicStroke(1));
				marker.setLabel(signal.getValue().toString());
				jFreeChart.getXYPlot().addDomainMarker(marker);
			}
			ChartFrame frame = new ChartFrame(chart.getKey(), jFreeChart);
			// Closing one chart window disposes only that window.
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		}
	}

	/**
	 * Adds the indicator as the line of that name in the chart, or puts it behind the line already there.
	 */
	private void addLine(String chartName, Indicator<Decimal> indicator, String name) {
		if (!enabled) {
			return;
		}
		TimeSeriesCollection chart = charts.get(chartName);
		if (chart == null) {
			chart = new TimeSeriesCollection();
			charts.put(chartName, chart);
		}
		org.jfree.data.time.TimeSeries line = chart.getSeries(name);
		if (line == null) {
			line = new org.jfree.data.time.TimeSeries(name);
			chart.addSeries(line);
		}
		// An existing line is reused, so the new indicator replaces the old one as its data
		// source.
		lines.put(line, indicator);
	}
}

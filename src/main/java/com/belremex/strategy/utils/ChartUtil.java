package com.belremex.strategy.utils;

import com.belremex.common.type.OrderSide;
import com.belremex.strategy.multiinstrument.trend.CustomRSIIndicator;
import com.belremex.strategy.multiinstrument.trend.DirectionalTrailingStopLossIndicator;

import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.simple.VolumeIndicator;
import eu.verdelhan.ta4j.indicators.trackers.EMAIndicator;

import java.util.Date;

public class ChartUtil {
	
	public void buildChartTimeSeries(String chartName, TimeSeries series,
			DirectionalTrailingStopLossIndicator trailingEntryIndicator,
			String trailingEntryIndicatorName) {}

	public void addDataToChart() {	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			CustomRSIIndicator rsiIndicator, String rsiIndicatorName) {	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			EMAIndicator movingAverage, String longEmaName) {	}

	public void addDataToChart(TimeSeries series) { }

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			ClosePriceIndicator closePrice, String closeIndicatorName) {	}

	public void addSignal(Date timeModified, OrderSide side) {	}

	public void buildChartTimeSeries(String chartName, TimeSeries series,
			VolumeIndicator volumeIndicator, String volumeIndicatorName) {	}

	public void setEnabled(boolean showChart) {	}

	public void displayChart() { }	
}

/*
 * Watches two instruments tagged Leg 1 and Leg 2, and each analyze call requires valid quotes for
 * both. It evaluates a price signal, where leg 2 moves against leg 1 relative to previous closes
 * from reference data. It also evaluates a volume signal on leg 2 over a window of roughly
 * one-second samples, and it always returns null. refDataManager must be set before analyze runs.
 */
package com.belremex.strategy.multiinstrument.trend;

import com.belremex.common.business.Instrument;
import com.belremex.common.business.RefDataField;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.IMultiInstrumentAnalyzer;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import java.util.Date;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleTrendAnalyzer implements IMultiInstrumentAnalyzer
{
	private static final Logger log = LoggerFactory.getLogger(DoubleTrendAnalyzer.class);
	IRefDataManager refDataManager;
	Instrument leg1;
	Instrument leg2;
	
	Date lastTickTime;
	/**
	 * Leg 2 cumulative-volume samples, oldest first, at most Tick Interval long.
	 */
	LinkedList<Double> quoteVolumeList = new LinkedList<Double>();
	
	
	@Override
	public PriceInstruction analyze(MultiInstrumentStrategy strategy) 
	{
		if (leg1 == null)
		{
			// Legs are resolved once, by each instrument's Leg value; when several share a value
			// the last one seen is kept.
			for (Instrument instr : strategy.getData().getInstrumentData().values())
			{
				if (instr.get(int.class, "Leg") == 1) {
					leg1 = instr;
				}
				if (instr.get(int.class, "Leg") == 2) {
					leg2 = instr;
				}
				
			}
		}
		
		Quote leg1Quote = strategy.getQuote(leg1.getSymbol());
		if (!QuoteUtil.isQuoteValid(leg1Quote))
		{
			log.info("Recieved Invalid Quote. Quote:" + leg1Quote);
			return null;
		}
		
		double leg1price = leg1Quote.getLast();
		
		
		Quote leg2Quote = strategy.getQuote(leg2.getSymbol());
		if (!QuoteUtil.isQuoteValid(leg2Quote))
		{
			log.info("Recieved Invalid Quote. Quote:" + leg2Quote);
			return null;
		}
		
		double leg2price = leg2Quote.getLast();
		
		
		checkPriceSignal(strategy, leg1price, leg2price);
		checkVolumeSignal(strategy, leg2Quote);
		
		
		return null;
	}

	protected boolean checkVolumeSignal(MultiInstrumentStrategy strategy,
			Quote leg2Quote) {
		boolean volumeSignal = false;
		int tickInterval = strategy.getData().get(int.class, "Tick Interval");
		double volumeThreshold = strategy.getData().get(double.class, "Volume Threshold");
		Date currentTickTime = leg2Quote.getTimeStamp();
		double currentTickVolume = leg2Quote.getTotalVolume();
		if (lastTickTime == null) {
			lastTickTime = currentTickTime;
		}
		// The signal needs a full window: current cumulative volume minus the oldest sample must
		// exceed Volume Threshold, e.g. 12000 minus 10000 against 1500.
		int size = quoteVolumeList.size();
		if (size >= tickInterval)
		{
			double lastTickVolume = quoteVolumeList.peekFirst();
			if (currentTickVolume - lastTickVolume > volumeThreshold) {
				volumeSignal = true;
			}
		}
		// Sample the total volume about once a second, keeping the last tickInterval samples
		if (TimeUtil.getTimePass(currentTickTime, lastTickTime) > 1000) {
			lastTickTime = currentTickTime;
			quoteVolumeList.add(currentTickVolume);
			
			// With Tick Interval 5, adding a sixth sample drops the oldest, so the window returns
			// to five.
			if (quoteVolumeList.size() >= tickInterval + 1){
				quoteVolumeList.pollFirst();
			}
		}
		return volumeSignal;
		
	}

	protected boolean checkPriceSignal(MultiInstrumentStrategy strategy,
			double leg1price, double leg2price) {
		
		Double leg1PrevClose = getPreviousClose(leg1);
		Double leg2PrevClose = getPreviousClose(leg2);
		double rateDiff = strategy.getData().get(double.class, "Rate Diff");
		
		// Only leg 2's relative move is tested against Rate Diff. E.g. leg 1 rises from 100 to 101
		// while leg 2 falls from 200 to 197, giving 0.015, which meets a Rate Diff of 0.01.
		if(leg1price >leg1PrevClose){
			double leg1Diff = (leg1price-leg1PrevClose)/leg1PrevClose;
			if(leg2price < leg2PrevClose){
				double leg2Diff = (leg2PrevClose-leg2price)/leg2PrevClose;
				if(leg2Diff >= rateDiff){
					return true;
				}
			}
		}else if(leg1price < leg1PrevClose){
			// Mirror case: leg 1 below its previous close and leg 2 above its own.
			double leg1Diff = (leg1PrevClose-leg1price)/leg1PrevClose;
			if(leg2price > leg2PrevClose){
				double leg2Diff = (leg2price-leg2PrevClose)/leg2PrevClose;
				if(leg2Diff >= rateDiff){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Reads the previous close for the leg's symbol from reference data.
	 */
	Double getPreviousClose(Instrument leg) {
		String symbol = leg.getSymbol();
		RefData refData = refDataManager.getRefData(symbol);
		
		Double prevClose = refData.get(Double.class, RefDataField.CLOSE.value());
		return prevClose;
	}
	public IRefDataManager getRefDataManager() {
		return refDataManager;
	}
	public void setRefDataManager(IRefDataManager refDataManager) {
		this.refDataManager = refDataManager;
	}
}

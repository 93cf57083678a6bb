/*
 * Callback contract for handling one instrument's data within a multi-instrument strategy.
 */
package com.belremex.strategy.multiinstrument;

import com.belremex.common.business.Instrument;

public interface StrategyDataProcessor {
	
	public void processData(Instrument instrument, MultiInstrumentStrategy strategy);

}

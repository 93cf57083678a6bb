/*
 * Splits a requested quantity on a leg into child orders capped at a display limit, and sends the
 * rest once an interval has elapsed or a full slice has filled. Run state is stored on each
 * Instrument leg under string keys: in-progress flag, side, last sent time, original and remaining
 * quantity, and retry count. executeBestBuy or getBestBuyAllocation sends the first slice and sets
 * that state. resetBestBuy(leg, execution) lowers the remaining quantity as fills arrive, and the
 * checkForBestBuy variants are polled to send further slices. The tuning values are static, so
 * every caller in the JVM shares them.
 */
package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.business.Execution;
import com.belremex.common.business.Instrument;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.OrderSide;
import com.belremex.common.util.PriceUtils;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends orders in quantities capped at a display limit and re-sends the
 * remainder after every x milliseconds.
 *
 */
public class BestBuyHelper {
	private static final Logger log = LoggerFactory.getLogger(BestBuyHelper.class);
    /**
     * Risk property names read by updateRiskProperties; they are not stored on legs.
     */
    private final static String BEST_BUY_INTERVAL = "Best Buy Interval";
    private final static String BEST_BUY_RETRY_LIMIT = "Best Buy Retry Limit";
	private final static String BEST_BUY_MAX_QUANTITY = "Best Buy Max Qty";
	/**
	 * Keys for the per-leg run state kept on each Instrument between calls.
	 */
	private final static String BEST_BUY_IN_PROGRESS = "Best Buy In Progress";
	private final static String BEST_BUY_ORIGINAL_POSITION = "Best Buy Original Position";
	private final static String BEST_BUY_REMAINING_POSITION = "Best Buy Remaining Position";
	private final static String BEST_BUY_SIDE = "Best Buy Side";
	private final static String BEST_BUY_LAST_SENT_TIME = "Best Buy Last Sent Time";
	private final static String BEST_BUY_RETRY_COUNT = "Best Buy Retry Count";

	/**
	 * Defaults until risk properties override them; the interval is in milliseconds, matching the
	 * Date arithmetic in executeBestBuy.
	 */
	public static int bestBuyInterval = 1000;
	public static int bestBuyRetryLimit = 4;
	public static double bestBuyDisplayLimit = 15000;

	public static void init(Map<String, String> riskProperties) {
		// The execution argument is not used by updateRiskProperties, so null is passed.
		updateRiskProperties(null, riskProperties);
	}

	/**
	 * Only keys present in the map overwrite a value; absent keys keep the previous setting. A
	 * non-numeric value throws NumberFormatException, and any fields already assigned earlier in
	 * this method stay changed.
	 */
	public static void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {
		if (riskProperties.containsKey(BEST_BUY_INTERVAL))
			bestBuyInterval = Integer.valueOf(riskProperties.get(BEST_BUY_INTERVAL));
		if (riskProperties.containsKey(BEST_BUY_RETRY_LIMIT))
			bestBuyRetryLimit = Integer.valueOf(riskProperties.get(BEST_BUY_RETRY_LIMIT));
		if (riskProperties.containsKey(BEST_BUY_MAX_QUANTITY))
			bestBuyDisplayLimit = Double.valueOf(riskProperties.get(BEST_BUY_MAX_QUANTITY));
	}

	/**
	 * Same first-slice setup as executeBestBuy, but it returns the bare allocation. Example:
	 * quantity 40000 with limit 15000 sends 15000 rounded by lot size, and stores 40000 as both
	 * original and remaining.
	 */
	public static PriceAllocation getBestBuyAllocation(MultiInstrumentStrategy strategy, Instrument leg, double quantity,
			OrderSide side, Quote quote, int lotSize) {
		boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
		// Returns null while a run is active, so a second call cannot overwrite the leg's run
		// state.
		if (bestBuyInProgress)
			return null;

		boolean bestBuy = strategy.getData().get(boolean.class, "Best Buy");

		double quantityToUse = quantity > bestBuyDisplayLimit ? bestBuyDisplayLimit : quantity;
		double roundedQty = PriceUtils.getRoundedByLotSize(quantityToUse, lotSize);
		PriceAllocation pa = StrategyUtil.getPriceAllocation(strategy, leg, roundedQty, side, 0.0, bestBuy, false);
		if (pa == null) {
			log.error("Not able to take position");
			return null;
		}
		// State is written only after a successful allocation, so a failed first send leaves the
		// leg idle and callable again.
		Date currentTimeStamp = Clock.getInstance().now();
		leg.put(BEST_BUY_IN_PROGRESS, true);
		leg.put(BEST_BUY_SIDE, side);
		leg.put(BEST_BUY_LAST_SENT_TIME, currentTimeStamp);
		leg.put(BEST_BUY_REMAINING_POSITION, quantity);
		leg.put(BEST_BUY_ORIGINAL_POSITION, quantity);
		// The first send counts as one try: with a limit of 4, the stored count is 3.
		leg.put(BEST_BUY_RETRY_COUNT, bestBuyRetryLimit - 1);
		return pa;
	}

	public static PriceInstruction executeBestBuy(MultiInstrumentStrategy strategy, Instrument leg, double quantity,
			OrderSide side, Quote quote, int lotSize) {
		return executeBestBuy(strategy, leg, quantity, side, quote, lotSize, false);
	}

	/**
	 * Unlike getBestBuyAllocation, this places the slice through StrategyUtil.takePosition and
	 * passes executeNow through to it.
	 */
	public static PriceInstruction executeBestBuy(MultiInstrumentStrategy strategy, Instrument leg, double quantity,
			OrderSide side, Quote quote, int lotSize, boolean executeNow) {
		boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
		if (bestBuyInProgress)
			return null;

		boolean bestBuy = strategy.getData().get(boolean.class, "Best Buy");

		double quantityToUse = quantity > bestBuyDisplayLimit ? bestBuyDisplayLimit : quantity;
		double roundedQty = PriceUtils.getRoundedByLotSize(quantityToUse, lotSize);
		PriceInstruction pi = StrategyUtil.takePosition(strategy, leg, roundedQty, side, bestBuy, executeNow);
		if (pi == null) {
			log.error("Not able to take position");
			return null;
		}
		Date currentTimeStamp = Clock.getInstance().now();
		// Back-dates the last sent time by one interval so the next poll sees the interval as
		// already elapsed. For example, now T is stored as T-1000, and a check at T measures 1000
		// ≥ 1000.
		if (executeNow) {
			currentTimeStamp.setTime(currentTimeStamp.getTime() - bestBuyInterval);
		}
		leg.put(BEST_BUY_IN_PROGRESS, true);
		leg.put(BEST_BUY_SIDE, side);
		leg.put(BEST_BUY_LAST_SENT_TIME, currentTimeStamp);
		leg.put(BEST_BUY_REMAINING_POSITION, quantity);
		leg.put(BEST_BUY_ORIGINAL_POSITION, quantity);
		leg.put(BEST_BUY_RETRY_COUNT, bestBuyRetryLimit - 1);
		return pi;
	}

	/**
	 * Single-leg poll: returns the next slice's instruction, or null when no run is active, the
	 * trigger has not fired, nothing remains, or the send failed.
	 */
	public static PriceInstruction checkForBestBuy(MultiInstrumentStrategy strategy, Instrument leg, Quote quote,
			int lotSize) {
		PriceInstruction pi = null;

		boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
		if (!bestBuyInProgress)
			return null;

		Date bestBuyLastSentTime = leg.get(Date.class, BEST_BUY_LAST_SENT_TIME);
		Date currentTimeStamp = Clock.getInstance().now();
		boolean timePassed = TimeUtil.getTimePass(currentTimeStamp, bestBuyLastSentTime) >= bestBuyInterval;
		double bestBuyOriginalPosition = leg.get(double.class, BEST_BUY_ORIGINAL_POSITION);
		double bestBuyRemainingPosition = leg.get(double.class, BEST_BUY_REMAINING_POSITION);
		// Original is reset to remaining on every send, so this difference counts fills since the
		// last slice. For example, original 40000 and remaining 25000 give 15000.
		double qtyExecutedInLastTry = Math.abs(bestBuyOriginalPosition) - Math.abs(bestBuyRemainingPosition);

		// Sends early when a whole slice has filled; otherwise it waits for the interval.
		if (timePassed || (qtyExecutedInLastTry >= bestBuyDisplayLimit)) {
			OrderSide side = leg.get(OrderSide.class, BEST_BUY_SIDE);
			// Remaining is lowered only by resetBestBuy, which also clears the run at zero or
			// below.
			if (bestBuyRemainingPosition > 0) {
				int retryCount = leg.get(int.class, BEST_BUY_RETRY_COUNT);
				boolean bestBuy = strategy.getData().get(boolean.class, "Best Buy");
				// With a limit of 4, the count goes 3→2→1→0 over three polled sends, so the fifth
				// send onward passes false for the strategy's "Best Buy" flag. The count keeps
				// falling below zero afterwards.
				if (retryCount <= 0) {
					bestBuy = false;
					log.info(strategy.getId() + "-" + leg.getSymbol()
							+ "-Best buy retry complete. Will try without best buy now");
				}
				double quantityToUse = bestBuyRemainingPosition > bestBuyDisplayLimit ? bestBuyDisplayLimit
						: bestBuyRemainingPosition;
				double roundedQty = PriceUtils.getRoundedByLotSize(quantityToUse, lotSize);
				pi = StrategyUtil.takePosition(strategy, leg, roundedQty, side, bestBuy, false);
				// On failure the timestamp is not refreshed, so the same slice is attempted again
				// on the next poll.
				if (pi != null) {
					retryCount--;
					leg.put(BEST_BUY_RETRY_COUNT, retryCount);
					leg.put(BEST_BUY_LAST_SENT_TIME, currentTimeStamp);
					// Makes the next early-send check measure fills against this send.
					leg.put(BEST_BUY_ORIGINAL_POSITION, bestBuyRemainingPosition);
				}
			}
		}
		return pi;
	}

	/**
	 * Multi-leg poll that collects one allocation per triggered leg, using each leg's lot size
	 * from reference data. Returns null only if no leg reached the allocation step. If a leg
	 * reached it but its allocation failed, an empty instruction is returned.
	 */
	public static PriceInstruction checkForBestBuy(MultiInstrumentStrategy strategy, List<Instrument> legList,
			IRefDataManager refDataManager) {
		PriceInstruction pi = null;
		for (Instrument leg : legList) {
			boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
			if (!bestBuyInProgress)
				continue;

			Date bestBuyLastSentTime = leg.get(Date.class, BEST_BUY_LAST_SENT_TIME);
			Date currentTimeStamp = Clock.getInstance().now();
			double bestBuyOriginalPosition = leg.get(double.class, BEST_BUY_ORIGINAL_POSITION);
			double bestBuyRemainingPosition = leg.get(double.class, BEST_BUY_REMAINING_POSITION);
			double qtyExecutedInLastTry = Math.abs(bestBuyOriginalPosition) - Math.abs(bestBuyRemainingPosition);
			boolean timePassed = TimeUtil.getTimePass(currentTimeStamp, bestBuyLastSentTime) >= bestBuyInterval;
			if (timePassed || (qtyExecutedInLastTry >= bestBuyDisplayLimit)) {
				OrderSide side = leg.get(OrderSide.class, BEST_BUY_SIDE);
				if (bestBuyRemainingPosition > 0) {
					int retryCount = leg.get(int.class, BEST_BUY_RETRY_COUNT);
					boolean bestBuy = strategy.getData().get(boolean.class, "Best Buy");
					if (retryCount <= 0) {
						bestBuy = false;
					}
					RefData refData = refDataManager.getRefData(leg.getSymbol());
					// Lot size is looked up under the "Lot size" field of the symbol's reference
					// data.
					int lotSize = refData.get(int.class, "Lot size");
					double quantityToUse = bestBuyRemainingPosition > bestBuyDisplayLimit ? bestBuyDisplayLimit
							: bestBuyRemainingPosition;
					double roundedQty = PriceUtils.getRoundedByLotSize(quantityToUse, lotSize);
					PriceAllocation pa = StrategyUtil.getPriceAllocation(strategy, leg, roundedQty, side, 0.0, bestBuy,
							false);
					// Created before the null check on pa, which is why a triggered leg whose
					// allocation fails still yields a non-null result.
					if (pi == null) {
						pi = new PriceInstruction();
					}
					if (pa != null) {
						pi.add(pa);
						retryCount--;
						leg.put(BEST_BUY_RETRY_COUNT, retryCount);
						leg.put(BEST_BUY_LAST_SENT_TIME, currentTimeStamp);
						leg.put(BEST_BUY_ORIGINAL_POSITION, bestBuyRemainingPosition);
					}
				}
			}
		}
		return pi;
	}
	
	/**
	 * Same as the reference-data variant, but applies one lot size to every leg and logs when
	 * retries are used up.
	 */
	public static PriceInstruction checkForBestBuy(MultiInstrumentStrategy strategy, List<Instrument> legList,
			int lotSize) {
		PriceInstruction pi = null;
		for (Instrument leg : legList) {
			boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
			if (!bestBuyInProgress)
				continue;

			Date bestBuyLastSentTime = leg.get(Date.class, BEST_BUY_LAST_SENT_TIME);
			Date currentTimeStamp = Clock.getInstance().now();
			double bestBuyOriginalPosition = leg.get(double.class, BEST_BUY_ORIGINAL_POSITION);
			double bestBuyRemainingPosition = leg.get(double.class, BEST_BUY_REMAINING_POSITION);
			double qtyExecutedInLastTry = Math.abs(bestBuyOriginalPosition) - Math.abs(bestBuyRemainingPosition);
			boolean timePassed = TimeUtil.getTimePass(currentTimeStamp, bestBuyLastSentTime) >= bestBuyInterval;
			if (timePassed || (qtyExecutedInLastTry >= bestBuyDisplayLimit)) {
				OrderSide side = leg.get(OrderSide.class, BEST_BUY_SIDE);
				if (bestBuyRemainingPosition > 0) {
					int retryCount = leg.get(int.class, BEST_BUY_RETRY_COUNT);
					boolean bestBuy = strategy.getData().get(boolean.class, "Best Buy");
					if (retryCount <= 0) {
						bestBuy = false;
						log.info(strategy.getId() + "-" + leg.getSymbol()
								+ "-Best buy retry complete. Will try without best buy now");
					}
					double quantityToUse = bestBuyRemainingPosition > bestBuyDisplayLimit ? bestBuyDisplayLimit
							: bestBuyRemainingPosition;
					double roundedQty = PriceUtils.getRoundedByLotSize(quantityToUse, lotSize);
					PriceAllocation pa = StrategyUtil.getPriceAllocation(strategy, leg, roundedQty, side, 0.0, bestBuy,
							false);
					if (pi == null) {
						pi = new PriceInstruction();
					}
					if (pa != null) {
						pi.add(pa);
						retryCount--;
						leg.put(BEST_BUY_RETRY_COUNT, retryCount);
						leg.put(BEST_BUY_LAST_SENT_TIME, currentTimeStamp);
						leg.put(BEST_BUY_ORIGINAL_POSITION, bestBuyRemainingPosition);
					}
				}
			}
		}
		return pi;
	}

	/**
	 * Applies a fill to the active run. Only fills on the run's side reduce the remaining
	 * quantity, but the end check runs for every fill. Overfills also end the run: remaining 25000
	 * and a fill of 30000 give -5000, which clears the flag.
	 */
	public static void resetBestBuy(Instrument leg, Execution execution) {
		boolean bestBuyInProgress = leg.get(boolean.class, BEST_BUY_IN_PROGRESS);
		if (!bestBuyInProgress)
			return;// Best buy not in progress

		OrderSide executionSide = execution.getSide();
		OrderSide bestBuySide = leg.get(OrderSide.class, BEST_BUY_SIDE);
		double bestBuyRemainingPosition = leg.get(double.class, BEST_BUY_REMAINING_POSITION);
		double executionQty = execution.getQuantity();
		if (executionSide.equals(bestBuySide)) {
			bestBuyRemainingPosition -= executionQty;
			leg.put(BEST_BUY_REMAINING_POSITION, bestBuyRemainingPosition);
		}
		if (bestBuyRemainingPosition <= 0) {
			leg.put(BEST_BUY_IN_PROGRESS, false);
		}
	}
	
	/**
	 * Clears the in-progress flag unconditionally and ignores a null leg. The other keys are left
	 * as they are, and the next first-slice call overwrites them.
	 */
	public static void resetBestBuy(Instrument leg) {
		if(leg == null)
			return;
		leg.put(BEST_BUY_IN_PROGRESS, false);
	}
}

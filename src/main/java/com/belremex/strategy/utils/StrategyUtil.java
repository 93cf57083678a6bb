/*
 * Static helpers for option strategies. They turn quotes into limit price allocations, price
 * options with Black-Scholes to get implied volatility and Greeks, value watchlist positions, and
 * send order-entry and cancel events. Option inputs come from reference data or watchlist items:
 * the strike is divided by 100, and expiry is seconds counted from a fixed base day, turned into a
 * day count by getTimeToExpire. Quotes come from the strategy's getQuote/getAdjQuote. Watchlist
 * Greeks need each item's underlying symbol, which updateUnderlyingSymbol sets from a
 * reference-data search. updateTotalMTM adds the item's current today-MTM, so updateTodayMTM
 * should run first.
 */
package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.business.Instrument;
import com.belremex.common.business.OrderField;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.CancelParentOrderEvent;
import com.belremex.common.event.order.EnterParentOrderEvent;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.common.strategy.PriceInstruction;
import com.belremex.common.type.ExchangeOrderType;
import com.belremex.common.type.OptionType;
import com.belremex.common.type.OrderSide;
import com.belremex.common.type.OrderType;
import com.belremex.common.util.IdGenerator;
import com.belremex.common.util.QuoteUtil;
import com.belremex.common.watchlist.SystemGreeks;
import com.belremex.common.watchlist.WatchlistData;
import com.belremex.common.watchlist.WatchlistItem;
import com.belremex.strategy.multiinstrument.MultiInstrumentStrategy;
import com.its.common.analytics.options.BlackScholesFormula;
import com.its.common.analytics.options.OptionDetails;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyUtil {

	private static final Logger log = LoggerFactory.getLogger(StrategyUtil.class);
	
	/**
	 * Zero rate passed as the interest input to every Black-Scholes call here, so prices and
	 * volatilities are computed without discounting.
	 */
	public static final double RISK_FREE_INTEREST_RATE = 0;

	/**
	 * Series value that isCashSymbol compares against the reference-data series field.
	 */
	public static final String CASH_SERIES_TYPE = "EQ";
	
	/**
	 * Option-type value compared with the reference-data option type to decide call versus put;
	 * anything else, including null, is treated as a put.
	 */
	public static final String CALL_OPTION_TYPE = "CE";
	
	/**
	 * Wraps one allocation for the leg in a new PriceInstruction, or returns null when
	 * getPriceAllocation refuses to price (invalid quote or zero price), so callers must
	 * null-check before sending.
	 */
	public static PriceInstruction takePosition(MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side, double icrPrice) {
		PriceAllocation pa = getPriceAllocation(strategy, leg, quantity, side, icrPrice);
		if (pa == null) {
			return null;
		}
		PriceInstruction pi = new PriceInstruction();
		pi.add(pa);
		return pi;
	}
	
	public static PriceInstruction takePosition(MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side) {
		PriceAllocation pa = getPriceAllocation(strategy, leg, quantity, side, 0); //TODO MINOR - need to get ICR Price
		if (pa == null) {
			return null;
		}
		PriceInstruction pi = new PriceInstruction();
		pi.add(pa);
		return pi;
	}
	
	public static PriceInstruction takePosition(MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side, boolean bestBuy, boolean shouldNecessarilyExecute) {
		PriceAllocation pa = getPriceAllocation(strategy, leg, quantity, side, 0, bestBuy, shouldNecessarilyExecute); //TODO MINOR - need to get ICR Price
		if (pa == null) {
			return null;
		}
		PriceInstruction pi = new PriceInstruction();
		pi.add(pa);
		return pi;
	}
	
	/**
	 * Appends the leg's allocation to an existing instruction. A null pi is replaced by a new
	 * instruction only when an allocation exists, so the result can still be null if pi was null
	 * and pricing failed.
	 */
	public static PriceInstruction addOrUpdatePosition(PriceInstruction pi, MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side) {
		PriceAllocation pa = getPriceAllocation(strategy, leg, quantity, side, 0);
		if (pa != null) {
			if(pi == null) {
				pi = new PriceInstruction();
			}
			pi.add(pa);
		}
		return pi;
	}

	public static PriceAllocation getPriceAllocation(MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side, double icrPrice) {
		return getPriceAllocation(strategy, leg, quantity, side, icrPrice, false, false);
	}
	
	/**
	 * Picks a limit price from the leg's quote. With bestBuy it uses the adjusted quote and steps
	 * 0.05 inside the spread: bid 100, ask 101, buy gives 100.05 and sell gives 100.95. Without
	 * bestBuy it crosses the spread: buy at the ask, sell at the bid. An invalid quote returns
	 * null unless shouldNecessarilyExecute is set, in which case the last price is used. A null
	 * quote is never priced from its last price. Any path ending at price 0 returns null.
	 */
	public static PriceAllocation getPriceAllocation(MultiInstrumentStrategy strategy, Instrument leg, double quantity, OrderSide side, double icrPrice, boolean bestBuy, boolean shouldNecessarilyExecute) {
		Quote quote = null;
		double price = 0;
		if(bestBuy) {
			quote = strategy.getAdjQuote(leg.getSymbol());
			// A null quote leaves price at 0, which the zero-price check below rejects if the
			// validity branch does not return first.
			price = quote == null ? 0 : (side.isBuy() ? quote.getBid() + 0.05 : quote.getAsk() - 0.05);
			if(!QuoteUtil.isQuoteValid(quote)) {
				// The fallback to the last price needs a quote object, so a null quote returns
				// null even when execution is forced.
				if(!shouldNecessarilyExecute || quote == null) {
					log.info("Recieved Invalid Quote just before sending for execution. Quote:" + quote);
					return null;
				}
				price = quote.getLast();
			}
		} else {
			quote = strategy.getQuote(leg.getSymbol());
			price = quote == null ? 0 : (side.isBuy() ? quote.getAsk() : quote.getBid());
			if(!QuoteUtil.isQuoteValid(quote)) {
				if(!shouldNecessarilyExecute || quote == null) {
					log.info("Recieved Invalid Quote just before sending for execution. Quote:" + quote);
					return null;
				}
				price = quote.getLast();
			}
		}
		// Catches a zero bid, ask or last price, and a missing quote, so no order is ever built at
		// price 0.
		if(price == 0) {
			log.info("Not sending price allocation as price is 0.0");
			return null;
		}
		
		// Always a LIMIT order keyed by the leg's symbol and id; quantity is passed through
		// unchanged.
		PriceAllocation pa = new PriceAllocation(leg.getSymbol(), side, price, quantity, 
				ExchangeOrderType.LIMIT, leg.getId());
		return pa;
	}

	/**
	 * Prices the leg via the ref-data overload below, then writes position-scaled Greeks onto the
	 * leg. Example: delta 0.4 and position -50 stores Delta -20. IV is stored as a percentage
	 * (0.18 becomes 18). The returned OptionDetails holds per-unit values, not the scaled ones.
	 */
	public static OptionDetails calculateDelta(MultiInstrumentStrategy strategy, Instrument leg, IRefDataManager refDataManager, String underlyingSymbol) {
		RefData refData = refDataManager.getRefData(leg.getSymbol());
		OptionDetails optionDetails = calculateDelta(strategy, refData, underlyingSymbol);
			
		leg.put("Delta", optionDetails.getDelta()*leg.getPosition());
		leg.put("Gamma", optionDetails.getGamma()*leg.getPosition());
		leg.put("Theta", optionDetails.getTheta()*leg.getPosition());
		leg.put("Vega", optionDetails.getVega()*leg.getPosition());
		leg.put("IV", optionDetails.getVolatility() * 100);
		
		return optionDetails;
	}
	
	/**
	 * Backs out implied volatility from the option's last price against the underlying's last
	 * price, then reprices with that volatility to get the Greeks. Unlike the getIV variants, it
	 * does not check either quote for validity.
	 */
	public static OptionDetails calculateDelta(MultiInstrumentStrategy strategy, RefData leg2RefData, 
			String underlyingSymbol) {
		
		// Reference data keeps the strike as a string scaled by 100, for example "1025000" becomes
		// 10250.0.
		double strikePrice = Double.parseDouble(leg2RefData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		strikePrice = strikePrice/100;
		
		// Expiry is seconds from the base day used in getTimeToExpire, converted here to a
		// fraction of a 365-day year.
		int secondsTillExpiry = leg2RefData.get(int.class, RefDataField.EXPIRY.value());
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		String optionType = leg2RefData.get(String.class, RefDataField.OPTION_TYPE.value());
		Boolean callOption = false;
		if (CALL_OPTION_TYPE.equals(optionType)) {
			callOption = true;
		}

		String symbol = leg2RefData.getSymbol();
		Quote quote = strategy.getQuote(symbol);
		double optionPrice = quote.getLast();

		Quote underlyingQuote = strategy.getQuote(underlyingSymbol);
		double spotPrice = underlyingQuote.getLast();

		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);
		
		OptionDetails request = new OptionDetails(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, impliedVolatility);
		OptionDetails response = BlackScholesFormula.calculateWithGreeks(request);
		return response;
	}

	/**
	 * Time to expiry from the Clock's current time, as a fraction of a year.
	 */
	public static double getTimeToExpire(int secondsTillExpiry) {
		Calendar referenceDay = Clock.getInstance().nowAsCalendar();
		return getTimeToExpire(secondsTillExpiry, referenceDay);		
	}
	
	/**
	 * Calculates TimeToExpire from an earlier working day, days to adjust like yesterday is 1, 2days before is 2.
	 * @param secondsTillExpiry seconds till expiry
	 * @param daysToAdjust working days to go back from today
	 */
	public static double getBeforeDayTimeToExpire(DMAHelper dmaHelper, int secondsTillExpiry, int daysToAdjust) {
		// The Clock calendar only supplies a Calendar instance; its time is overwritten with the
		// working day returned by dmaHelper, so the count starts from that earlier day.
		Calendar referenceDay = Clock.getInstance().nowAsCalendar();
		Date date = dmaHelper.getPreviousWorkingDayFromToday(daysToAdjust);
		referenceDay.setTime(date);
		return getTimeToExpire(secondsTillExpiry, referenceDay);		
	}
	
	
	/**
	 * Same as the one-argument form, but normalized false returns whole days instead of a year
	 * fraction.
	 */
	public static double getTimeToExpire(int secondsTillExpiry, boolean normalized) {
		Calendar referenceDay = Clock.getInstance().nowAsCalendar();
		return getTimeToExpire(secondsTillExpiry, referenceDay, normalized);		
	}
	
	/**
	 * Normalized form: days divided by 365.
	 */
	public static double getTimeToExpire(int secondsTillExpiry, Calendar referenceDay) {
		return getTimeToExpire(secondsTillExpiry, referenceDay, true);
	}

	/**
	 * Counts days from referenceDay to expiry by comparing day-of-year values, using 365 days per
	 * year whatever the actual year length. Only the dates matter, so the time of day within
	 * either day is ignored.
	 */
	public static double getTimeToExpire(int secondsTillExpiry, Calendar referenceDay, boolean normalized) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months are zero-based, so 0 is the first month; expiry is this base day plus
		// secondsTillExpiry, in the default time zone.
		calendar.set(1980, 0, 1);
		calendar.add(Calendar.SECOND, secondsTillExpiry);
		int expiryYear = calendar.get(Calendar.YEAR);
		int currentYear = referenceDay.get(Calendar.YEAR);
		int daysBetween = 0;
		// Expiry in an earlier year gives a negative count. Example: expiry day-of-year 350 of
		// last year, reference day 10 gives 350 - 365 - 10 = -25. Expiries more than one year back
		// are still offset by only 365.
		if(expiryYear < currentYear) {
			log.error("contract already expired. There is some error in data setup");
			daysBetween = calendar.get(Calendar.DAY_OF_YEAR) - 365 - referenceDay.get(Calendar.DAY_OF_YEAR);
		} else if(expiryYear > currentYear) {
			// Example: reference day-of-year 360, expiry day 20 of next year gives 365*1 - 360 +
			// 20 = 25 days.
			daysBetween = 365 * (expiryYear - currentYear) - referenceDay.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
		} else {
			daysBetween = calendar.get(Calendar.DAY_OF_YEAR) - referenceDay.get(Calendar.DAY_OF_YEAR);
			// On expiry day the count is forced to 1 so the time to expiry never reaches zero,
			// which would break the Black-Scholes inputs. Example: day 100 to day 100 becomes
			// 1/365 ≈ 0.00274.
			if(daysBetween == 0) {
				daysBetween = 1;
			}
		}
		log.debug("daysBetween: " + daysBetween);
		double timeToExpire;
		if(normalized) {
			timeToExpire = daysBetween*1.0 / 365;			
		} else {
			timeToExpire = daysBetween*1.0;			
		}
		
		return timeToExpire;
	}

	/**
	 * Any side whose isBuy() is false maps to Buy, so this flips only between buy and non-buy.
	 */
	public static OrderSide getOppositeSide(OrderSide orderSide) {
		if (orderSide.isBuy())
			return OrderSide.Sell;
		return OrderSide.Buy;
	}

	/**
	 * True only within hourLimit and up to minuteLimit in that hour, in the default time zone.
	 * Example with 9 and 20: 9:15 and 9:20 are true, 9:25 and 8:59 are false.
	 */
	public static boolean checkForStartOfDay(Date currentTickTime, int hourLimit, int minuteLimit) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		if (hour == hourLimit && minute <= minuteLimit) {
			return true;
		}
		return false;
	}

	/**
	 * Same window as above, but also requires an exact calendar date. monthLimit must be
	 * zero-based, matching Calendar.MONTH.
	 */
	public static boolean checkForStartOfDay(Date currentTickTime, int yearLimit, int monthLimit, int dayOfMonthLimit, int hourLimit, int minuteLimit) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int year = currentTime.get(Calendar.YEAR);
		int month = currentTime.get(Calendar.MONTH);
		int dayOfMonth = currentTime.get(Calendar.DAY_OF_MONTH);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		if (dayOfMonth == dayOfMonthLimit && year == yearLimit && month == monthLimit && hour == hourLimit && minute <= minuteLimit) {
			return true;
		}
		return false;
	}

	/**
	 * True from minuteLimit to the end of hourLimit only. Example with 15 and 20: 15:20 and 15:59
	 * are true, 16:05 is false because the hour no longer matches.
	 */
	public static boolean marketAboutToClose(MultiInstrumentStrategy strategy, Date currentTickTime, int hourLimit, int minuteLimit) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(currentTickTime);
		int hour = currentTime.get(Calendar.HOUR_OF_DAY);
		int minute = currentTime.get(Calendar.MINUTE);
		if (hour == hourLimit && minute >= minuteLimit) {
			return true;
		}
		return false;
	}

	/**
	 * Only the exact string "SELL" in the strategy's Direction field gives Sell; a missing value
	 * or any other text, including lower case, gives Buy.
	 */
	public static OrderSide getOrderSide(MultiInstrumentStrategy strategy) {
		String direction = strategy.getData().get(String.class, "Direction");
		OrderSide side = OrderSide.Buy;
		if ("SELL".equals(direction)) {
			side = OrderSide.Sell;
		}
		return side;
	}
	
	/**
	 * Calculates IV with TimeToExpire from an earlier working day, like yesterdays IV is 1, 2DaysBefore IV is 2
	 * @param daysToAdjust working days to go back from today
	 */
	public static double getAdjustedIV(double strikePrice, int secondsTillExpiry, Boolean callOption, 
			double optionPrice, double spotPrice, DMAHelper dmaHelper, int daysToAdjust) {
		
		// Uses the shorter time to expiry from an earlier working day, so the same prices yield
		// the volatility as seen on that day.
		double timeToExpire = getBeforeDayTimeToExpire(dmaHelper, secondsTillExpiry, daysToAdjust);
		
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);
		
		return impliedVolatility;
	} 


	/**
	 * Implied volatility from caller-supplied prices, measured from the Clock's current day; the
	 * strike must already be unscaled.
	 */
	public static double getIV(double strikePrice, int secondsTillExpiry, Boolean callOption, 
			double optionPrice, double spotPrice) {
		
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);
		
		return impliedVolatility;
	} 

	/**
	 * @param leg1 - Option
	 */
	public static double getIV(MultiInstrumentStrategy strategy, BlackScholesFormula blackScholesFormula, IRefDataManager refDataManager, Instrument leg1) {
		RefData leg1RefData = refDataManager.getRefData(leg1.getSymbol());
		
		double strikePrice = Double.parseDouble(leg1RefData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		strikePrice = strikePrice/100;
		
		String optionType = leg1RefData.get(String.class, RefDataField.OPTION_TYPE.value());
		Boolean callOption = false;
		if (CALL_OPTION_TYPE.equals(optionType)) {
			callOption = true;
		}
		
		String symbol = leg1.getSymbol();
		Quote quote = strategy.getQuote(symbol);
		if(!QuoteUtil.isQuoteValid(quote)) {
			log.info("Recieved Invalid Quote. Quote:" + quote);
			return -1;
		}
		double optionPrice = (quote.getAsk() + quote.getBid())/2;
		
		String underlyingSymbol = strategy.getData().get(String.class, "UnderlyingNifty");
		Quote underlyingQuote = strategy.getQuote(underlyingSymbol);
		if(!QuoteUtil.isQuoteValid(underlyingQuote)) {
			log.info("Recieved Invalid Quote for Nifty. Quote:" + underlyingQuote);
			return -1;
		}
		double spotPrice = (underlyingQuote.getAsk() + underlyingQuote.getBid())/2;

		int secondsTillExpiry = leg1RefData.get(int.class, RefDataField.EXPIRY.value());
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);
		
		return impliedVolatility;
	} 
	

	/**
	 * @param leg1 - Option
	 */
	public static double getIV(MultiInstrumentStrategy strategy, IRefDataManager refDataManager, 
			Instrument leg1, Instrument indexFuture, OrderSide orderSide, double priceDiff) {
		// Starts from last prices, then for a given side replaces the option price with a price
		// away from the touch. Buy uses bid - priceDiff, for example bid 50, priceDiff 0.5 gives
		// 49.5. Sell uses ask + priceDiff. With a null side the last price stays. Returns -1 on an
		// invalid quote.
		RefData leg1RefData = refDataManager.getRefData(leg1.getSymbol());
		
		double strikePrice = Double.parseDouble(leg1RefData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		strikePrice = strikePrice/100;
		
		String optionType = leg1RefData.get(String.class, RefDataField.OPTION_TYPE.value());
		Boolean callOption = false;
		if (CALL_OPTION_TYPE.equals(optionType)) {
			callOption = true;
		}
		
		String symbol = leg1.getSymbol();
		Quote quote = strategy.getQuote(symbol);
		if(!QuoteUtil.isQuoteValid(quote)) {
			log.info("Recieved Invalid Quote. Quote:" + quote);
			return -1;
		}
		double optionPrice = quote.getLast();
		
		Quote underlyingQuote = strategy.getQuote(indexFuture.getSymbol());
		if(!QuoteUtil.isQuoteValid(underlyingQuote)) {
			log.info("Recieved Invalid Quote for Nifty. Quote:" + underlyingQuote);
			return -1;
		}
		double spotPrice = underlyingQuote.getLast();
		
		if (orderSide != null && orderSide.isBuy()) {
			optionPrice = quote.getBid() - priceDiff;
		} else if (orderSide != null && orderSide.isSell()) {
			optionPrice = quote.getAsk() + priceDiff;
		}
		
		int secondsTillExpiry = leg1RefData.get(int.class, RefDataField.EXPIRY.value());
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);
		
		return impliedVolatility;
	}
	
	/**
	 * @param leg1 - Option
	 * @param optionPrice -1 to use the last traded price
	 */
	public static OptionDetails getOptionDetails(MultiInstrumentStrategy strategy, IRefDataManager refDataManager, 
			Instrument leg1, Instrument indexFuture, double optionPrice) {
		// Returns null when either quote is invalid. Otherwise it backs out IV at the given or
		// last option price against the index future's last price, then returns the full Greeks
		// for that volatility.
		RefData leg1RefData = refDataManager.getRefData(leg1.getSymbol());
				
		double strikePrice = Double.parseDouble(leg1RefData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		strikePrice = strikePrice/100;
		
		String optionType = leg1RefData.get(String.class, RefDataField.OPTION_TYPE.value());
		Boolean callOption = false;
		if (CALL_OPTION_TYPE.equals(optionType)) {
			callOption = true;
		}
		
		String symbol = leg1.getSymbol();
		Quote quote = strategy.getQuote(symbol);
		if(!QuoteUtil.isQuoteValid(quote)) {
			log.info("Recieved Invalid Quote. Quote:" + quote);
			return null;
		}
		if (optionPrice == -1) {
			optionPrice = quote.getLast();
		}
		
		Quote underlyingQuote = strategy.getQuote(indexFuture.getSymbol());
		if(!QuoteUtil.isQuoteValid(underlyingQuote)) {
			log.info("Recieved Invalid Quote for Nifty. Quote:" + underlyingQuote);
			return null;
		}
		double spotPrice = underlyingQuote.getLast();
		
		int secondsTillExpiry = leg1RefData.get(int.class, RefDataField.EXPIRY.value());
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		double impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, optionPrice);

		
		OptionDetails request = new OptionDetails(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, impliedVolatility);
		OptionDetails response = BlackScholesFormula.calculateWithGreeks(request);
		
		return response;
	}

	/**
	 * Returns the quote only if it is non-null and passes the validity check, so callers get null
	 * for any unusable quote.
	 */
	public static Quote getLegQuote(MultiInstrumentStrategy strategy,
			Instrument leg) {
		String symbol = leg.getSymbol();
		Quote quote = strategy.getQuote(symbol);
		if(quote != null && QuoteUtil.isQuoteValid(quote)) {
			return quote;
		}
		return null;
	}


	/**
	 * Side that would close the leg's position: long is closed by selling, short by buying. A flat
	 * leg returns null, so callers must skip it.
	 */
	public static OrderSide getClearSide(Instrument leg) {
		if(leg.getPosition() > 0) {
			return OrderSide.Sell; //Removal of position
		} else if(leg.getPosition() < 0) {
			return OrderSide.Buy; //Removal of position
		}
		return null;
	}

	
	/**
	 * Copies option type, raw strike string and expiry seconds from reference data onto the leg
	 * under display keys. Strike Price stays a string here, unlike the Double form
	 * getconvertedStrikePrice reads.
	 */
	public static void setLegProperties(IRefDataManager refDataManager, Instrument leg) {
		RefData refData = refDataManager.getRefData(leg.getSymbol());

		String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());
		leg.put("Option Type", optionType);

		String strikePrice = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
		leg.put("Strike Price", strikePrice);

		int expiry = refData.get(int.class, RefDataField.EXPIRY.value());
		leg.put("Expiry", expiry);
	}

	// stores the strike price as a Double instead of the raw string
	public static void setLegPropertiesWithDoubleConversion(IRefDataManager refDataManager, Instrument leg) {
		// Same fields as setLegProperties. Double.valueOf throws if the strike string is null or
		// not numeric.
		RefData refData = refDataManager.getRefData(leg.getSymbol());

		String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());
		leg.put("Option Type", optionType);

		String strikePrice = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
		leg.put("Strike Price", Double.valueOf(strikePrice));

		int expiry = refData.get(int.class, RefDataField.EXPIRY.value());
		leg.put("Expiry", expiry);
	}
	
	/**
	 * Sums position-weighted Greeks over every instrument with a nonzero position and stores the
	 * totals on the strategy data. Each calculateDelta call also writes that leg's own scaled
	 * Greeks. Flat legs are skipped, so they are never priced and need no valid quotes.
	 */
	public static void setCombinedDelta(MultiInstrumentStrategy strategy, IRefDataManager refDataManager, String indexFutureSymbol) {
		double totalDelta = 0;
		double totalGamma = 0;
		double totalVega = 0;
		double totalThetha = 0;
		
		for(Instrument instr: strategy.getData().getInstrumentData().values()) {
			if(Math.abs(instr.getPosition()) > 0) {
				OptionDetails response = calculateDelta(strategy, instr, refDataManager, indexFutureSymbol);
				// The returned OptionDetails is per unit, so the position is applied here for the
				// totals.
				totalDelta += (response.getDelta() * instr.getPosition());
				totalGamma += (response.getGamma() * instr.getPosition());
				totalVega += (response.getVega() * instr.getPosition());
				totalThetha += (response.getTheta() * instr.getPosition());
			}
		}

		strategy.getData().put("Delta", totalDelta);
		strategy.getData().put("Gamma", totalGamma);
		strategy.getData().put("Vega", totalVega);
		strategy.getData().put("Theta", totalThetha);

	}

	/**
	 * Turns the leg's Double strike into a short label. The strike is unscaled by 100, then
	 * divided by 100 again only when it is a multiple of 100. Example: 1000000 becomes 10000, then
	 * 100, printed "100". 1025000 becomes 10250, not a multiple of 100, printed "10250". The sign
	 * is dropped by Math.abs.
	 */
	public static String getconvertedStrikePrice(Instrument instrument) {
		double originalStrikePrice = instrument.get(Double.class, "Strike Price");
		double value = Math.abs(originalStrikePrice / 100);

		if( value%100 == 0 )
		{	
			value = value/100;
		}

		DecimalFormat format = new DecimalFormat("#0");
		
		return format.format(value);
	}


	/**
	 * Calculates the IV as of the previous working day from yesterday's closing prices
	 */
	public static double getYesterdayIV(DMAHelper dmaHelper, WatchlistData watchlistData, WatchlistItem watchlistItem) {
		// Any failure, such as a missing future item or an unparsable strike, is logged and 0 is
		// returned, so 0 means "no IV" as well as a zero result.
		double impliedVolatility = 0;
		try {
			
			double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice());
			strikePrice = strikePrice/100;

			int secondsTillExpiry = watchlistItem.getExpiry();
			Date previousWorkingDay = dmaHelper.getPreviousWorkingDayFromToday(1);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(previousWorkingDay);
			// Uses the time to expiry as seen from the previous working day, so the volatility
			// matches the prior day's close prices.
			double timeToExpireFromPreviousWorkingDay = getTimeToExpire(secondsTillExpiry, calendar);

			String optionType = watchlistItem.getOptionType();
			Boolean callOption = false;
			if (OptionType.CE.toString().equals(optionType)) {
				callOption = true;
			}
			double yesterdayOptionPrice = watchlistItem.getYesterdayCP();
			// Spot is the previous close of the item's underlying, which must already be set and
			// present in watchlistData.
			double yesterdayFutureClosePrice = getYesterdayCloseForFuture(watchlistData, watchlistItem);
			impliedVolatility = BlackScholesFormula.calculateImpliedVolatility(callOption, yesterdayFutureClosePrice, strikePrice,
					RISK_FREE_INTEREST_RATE, timeToExpireFromPreviousWorkingDay, yesterdayOptionPrice);
			
		}catch (Exception e) {
			log.error("Error calculating IV", e);
		}
		return impliedVolatility;

	}
	
	/**
	 * Throws if the underlying symbol has no watchlist item; getYesterdayIV catches this.
	 */
	private static double getYesterdayCloseForFuture(WatchlistData watchlistData, WatchlistItem watchlistItem) {
		String futureSymbol = watchlistItem.getUnderlyingSymbol();
		WatchlistItem future = watchlistData.getWatchlistItem(futureSymbol);
		return future.getYesterdayCP();
	}

	/**
	 * Marks today's net position to market and stores it net of today's expense. Longs are valued
	 * at the bid and shorts at the ask, the price at which each could be closed. Example: net 10
	 * at average 100 with bid 102 adds 20. Net -10 at average 100 with ask 97 adds 30.
	 */
	public static void updateTodayMTM(WatchlistItem watchlistItem) {
		double position = watchlistItem.getNetPos();
		double mtm = watchlistItem.getTodayPnl();
		double posAvgPx = watchlistItem.getTodayAvgPrice();
		
		if(position > 0) {
		// The last traded price replaces the bid when the quote is invalid or there is no open
		// position.
		double currentQuotePrice = watchlistItem.getBid();
			if(!QuoteUtil.isQuoteValid(watchlistItem.getBid(), watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			if(watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			mtm += position * (currentQuotePrice - posAvgPx); 
			
		} else if(position < 0) {
			double currentQuotePrice = watchlistItem.getAsk();
			if(!QuoteUtil.isQuoteValid(watchlistItem.getBid(), watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			if(watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			// Shorts gain when the ask falls below the average price, so the order of the
			// subtraction is reversed compared with longs.
			mtm += Math.abs(position) * (posAvgPx - currentQuotePrice);;			
		}
		
		// A flat net position keeps only the stored today PnL, minus expense.
		double expense = watchlistItem.getTodayExpense();
		watchlistItem.setTodayMTM(mtm - expense);
	}
	
	/**
	 * Marks the brought-forward quantity at its own average with the same bid/ask/LTP rules, then
	 * adds today's MTM already on the item. Example: BF qty 5 at 200, bid 210, BF PnL 0 gives 50;
	 * with today MTM 20 the total is 70.
	 */
	public static void updateTotalMTM(WatchlistItem watchlistItem) {
		double position = watchlistItem.getBFQty();
		double mtm = watchlistItem.getBFPnl();
		double posAvgPx = watchlistItem.getBFPrice();;
		if(position > 0) {
			double currentQuotePrice = watchlistItem.getBid();
			if(!QuoteUtil.isQuoteValid(watchlistItem.getBid(), watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			if(watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			mtm += position * (currentQuotePrice - posAvgPx); 
			
		} else if(position < 0) {
			double currentQuotePrice = watchlistItem.getAsk();
			if(!QuoteUtil.isQuoteValid(watchlistItem.getBid(), watchlistItem.getAsk(), watchlistItem.getLTP())) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			if(watchlistItem.getOpenPos() == 0) {
				currentQuotePrice = watchlistItem.getLTP();
			}
			
			mtm += Math.abs(position) * (posAvgPx - currentQuotePrice);			
		}
		

		watchlistItem.setTotalMTM(mtm + watchlistItem.getTodayMTM());
	}

	
	/**
	 * Theoretical option value on the next working day for a given future price and volatility (a
	 * fraction, not percent). Any exception is logged and 0 is returned.
	 */
	public static double getNextBusinessDayPrice(DMAHelper dmaHelper,
			WatchlistItem watchlistItem, double futureIndexPrice, double impliedVolatility) {
		try {
			
			double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice());
			strikePrice = strikePrice/100;
			
			int secondsTillExpiry = watchlistItem.getExpiry();
			Date nextWorkingDay = dmaHelper.getNextWorkingDayFromToday(1);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(nextWorkingDay);
			double timeToExpireFromNextWorkingDay = getTimeToExpire(secondsTillExpiry, calendar);
			
			String optionType = watchlistItem.getOptionType();
			Boolean callOption = false;
			if (OptionType.CE.toString().equals(optionType)) {
				callOption = true;
			}
			
			// The future price is passed as spot, so the option is priced off the future directly.
			OptionDetails request = new OptionDetails(callOption, futureIndexPrice,
					strikePrice, RISK_FREE_INTEREST_RATE, timeToExpireFromNextWorkingDay, impliedVolatility);
			OptionDetails response = BlackScholesFormula.calculateWithGreeks(request);

			return response.getOptionValue();
			
		}catch (Exception e) {
			log.error("Error calculating IV", e);
		}
		return 0;
	}


	/**
	 * Refreshes every item's Greeks in both collections, then stores the portfolio sums on
	 * systemGreeks. Vega is also split by CE and PE type, and items of any other type count only
	 * in the total. The same item in both collections is counted twice.
	 */
	public static void updateGreeks(SystemGreeks systemGreeks,  WatchlistData watchlistData, Collection<WatchlistItem> existingWatchlistItems,
			Collection<WatchlistItem> newWatchlistItems) {
		
		double totalDelta = 0.0;
		double totalGamma = 0.0;
		double totalVega = 0.0;
		double totalTheta = 0.0;
		double callVega = 0.0;
		double putVega = 0.0;
		
		for(WatchlistItem watchlistItem : existingWatchlistItems) {
			updateGreeksForWatchlistItem(systemGreeks, watchlistData, watchlistItem);
			totalDelta += watchlistItem.getDeltaValue();
			totalGamma += watchlistItem.getGammaValue();
			totalVega += watchlistItem.getVegaValue();
			totalTheta += watchlistItem.getThetaValue();
			if(OptionType.CE.toString().equals(watchlistItem.getOptionType())) {
				callVega += watchlistItem.getVegaValue();
			} else if(OptionType.PE.toString().equals(watchlistItem.getOptionType())) {
				putVega += watchlistItem.getVegaValue();
			}
		}
		for(WatchlistItem watchlistItem : newWatchlistItems) {
			updateGreeksForWatchlistItem(systemGreeks, watchlistData, watchlistItem);
			totalDelta += watchlistItem.getDeltaValue();
			totalGamma += watchlistItem.getGammaValue();
			totalVega += watchlistItem.getVegaValue();
			totalTheta += watchlistItem.getThetaValue();
			if(OptionType.CE.toString().equals(watchlistItem.getOptionType())) {
				callVega += watchlistItem.getVegaValue();
			} else if(OptionType.PE.toString().equals(watchlistItem.getOptionType())) {
				putVega += watchlistItem.getVegaValue();
			}
		}
		systemGreeks.setDeltaValue(totalDelta);
		systemGreeks.setGammaValue(totalGamma);
		systemGreeks.setVegaValue(totalVega);
		systemGreeks.setThetaValue(totalTheta);
		// The amount of delta needed to bring the total to zero, for example -35 when total delta
		// is 35.
		systemGreeks.setToNeutral(totalDelta * -1);
		systemGreeks.setCallVega(callVega);
		systemGreeks.setPutVega(putVega);
	}
	
	

	/**
	 * Set WatchlistItem level Greeks like Delta, Gamma, Theta, Vega
	 */
	public static void updateGreeksForWatchlistItem(SystemGreeks systemGreeks, WatchlistData watchlistData, WatchlistItem watchlistItem) {

		// The item matching the system symbol gets delta 1 and zero for the other Greeks, without
		// any pricing. Every other item is priced by calculateGreeks. Per-unit Greeks are stored,
		// and the values are scaled by open position, for example delta 0.5 with open position 100
		// gives DeltaValue 50.
		double delta = 0.0;
		double gamma = 0.0;
		double vega = 0.0;
		double theta = 0.0;
		double iv = 0.0;

		if(watchlistItem.getSymbol().equals(systemGreeks.getSymbol())) {
			delta = 1;
		} else {
			OptionDetails greeks = calculateGreeks(systemGreeks, watchlistData, watchlistItem);
			delta = greeks.getDelta();
			gamma = greeks.getGamma();
			vega = greeks.getVega();
			theta = greeks.getTheta();
			iv = greeks.getVolatility() * 100; // Converting to percentage
		}
		watchlistItem.setDelta(delta);
		watchlistItem.setGamma(gamma);
		watchlistItem.setVega(vega);
		watchlistItem.setTheta(theta);
		watchlistItem.setDeltaValue(delta * watchlistItem.getOpenPos());
		watchlistItem.setGammaValue(gamma * watchlistItem.getOpenPos());
		watchlistItem.setVegaValue(vega * watchlistItem.getOpenPos());
		watchlistItem.setThetaValue(theta * watchlistItem.getOpenPos());
	}

	/**
	 * Calculate Greeks for WatchlistItem like Delta, Gamma, Theta, Vega
	 */
	public static OptionDetails calculateGreeks(SystemGreeks systemGreeks, WatchlistData watchlistData, WatchlistItem watchlistItem) {
		// Reprices with the item's stored IV instead of solving for it. IV is held as a percent,
		// so 15 becomes 0.15. Spot is the underlying item's LTP, so the underlying symbol must be
		// set and present in watchlistData or this throws.
		double strikePrice = Double.parseDouble(watchlistItem.getStrikePrice());
		strikePrice = strikePrice/100;
		
		int secondsTillExpiry = watchlistItem.getExpiry();
		double timeToExpire = getTimeToExpire(secondsTillExpiry);
		
		String optionType = watchlistItem.getOptionType();
		Boolean callOption = false;
		if (OptionType.CE.toString().equals(optionType)) {
			callOption = true;
		}
		
		double optionPrice = watchlistItem.getLTP();

		WatchlistItem underlyingWatchlistItem = watchlistData.getWatchlistItem(watchlistItem.getUnderlyingSymbol());
		double spotPrice = underlyingWatchlistItem.getLTP();

		double impliedVolatility = watchlistItem.getIv() /100;
		
		OptionDetails request = new OptionDetails(callOption, spotPrice, strikePrice,
				RISK_FREE_INTEREST_RATE, timeToExpire, impliedVolatility);
		OptionDetails response = BlackScholesFormula.calculateWithGreeks(request);
		return response;
	}
	

	/**
	 * Builds a fresh item from reference data with all quantities, MTM, lots and LTP set to zero
	 * and the previous close supplied by the caller. The underlying symbol is not set here, so
	 * updateUnderlyingSymbol is needed before Greeks or IV can be computed.
	 */
	public static WatchlistItem addWatchlistItem(String symbol, IRefDataManager refDataManager, double yesterdayClosingPrice) {
		WatchlistItem watchlistItem = new WatchlistItem(symbol);
		RefData refData = refDataManager.getRefData(symbol);
		watchlistItem.setInstrumentName(refData.get(String.class, RefDataField.INSTRUMENT_NAME.value()));
		watchlistItem.setOrderSymbol(refData.get(String.class, RefDataField.ORDER_SYMBOL.value()));
		watchlistItem.setExpiry(refData.get(Integer.class, RefDataField.EXPIRY.value()));
		watchlistItem.setOptionType(refData.get(String.class, RefDataField.OPTION_TYPE.value()));
		watchlistItem.setStrikePrice(refData.get(String.class, RefDataField.STRIKE_PRICE.value()));
		watchlistItem.setBuyQty(0.0);
		watchlistItem.setSellQty(0.0);
		watchlistItem.setOpenPos(0.0);
		watchlistItem.setNetPos(0.0);
		watchlistItem.setTotalMTM(0.0);
		watchlistItem.setLots(0.0);
		watchlistItem.setLTP(0.0);
		watchlistItem.setServerId(IdGenerator.getInstance().getSystemId());
		
		watchlistItem.setYesterdayCP(yesterdayClosingPrice);
		
		return watchlistItem;
	}

	/**
	 * Reads the "Option Type" field stored by setLegProperties; a leg without it is treated as not
	 * a call.
	 */
	public static boolean isCall(Instrument leg) {

		String optionType = leg.get(String.class, "Option Type");
		return isCall(optionType);
	}


	public static boolean isCall(String optionType) {
		if (OptionType.CE.toString().equals(optionType)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the exact series value in CASH_SERIES_TYPE counts as cash; a missing series gives
	 * false.
	 */
	public static boolean isCashSymbol(RefData refData) {

		String series = refData.get(String.class, RefDataField.SERIES.value());
		if (CASH_SERIES_TYPE.equals(series)) {
			return true;
		}
		return false;
	}
	

	/**
	 * Rounds to the nearest 0.05
	 * @param d - number to adjust
	 */
	public static double getRound(double d) {
		// Scales to twentieths and rounds half up: 12.37 gives 247.4, rounded to 247, then 12.35;
		// 12.38 gives 247.6, rounded to 248, then 12.4.
		return Math.round(d * 20) / 20.0;
	}

	/**
	 * Sends a limit parent order under the "ICEBERG" strategy with display quantity equal to the
	 * full quantity. All values are passed as strings. Send failures are logged and swallowed, so
	 * the caller cannot tell whether the event went out.
	 */
	public static void enterSingleOrder(IRemoteEventManager eventManager, String currentSymbol, String side, String qty, String price, String txId) {
		HashMap<String, Object> fields = new HashMap<>();
		fields.put(OrderField.SYMBOL.value(), currentSymbol);
		fields.put(OrderField.SIDE.value(), side);
		fields.put(OrderField.TYPE.value(), OrderType.Limit.toString());
		fields.put(OrderField.QUANTITY.value(), qty);
		fields.put(OrderField.DISPLAY_QUANTITY.value(), qty);
		fields.put(OrderField.PRICE.value(), price);
		fields.put(OrderField.STRATEGY.value(), "ICEBERG");
		EnterParentOrderEvent event = new EnterParentOrderEvent(null, null, fields, txId, false);
		try {
			eventManager.sendLocalOrRemoteEvent(event);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one IOC parent order carrying both legs under the "ML_IOC" strategy. Quantities,
	 * prices and sides are stored as typed values, not strings. Failures are logged and swallowed.
	 */
	public static void enterMultiLegIocOrder(IRemoteEventManager eventManager, String txId, String leg1Symbol, OrderSide leg1Side, double leg1Qty, double leg1Price,  
			String leg2Symbol, OrderSide leg2Side, double leg2Qty, double leg2Price) {
		HashMap<String, Object> fields = new HashMap<>();
		// Leg 1 also fills the plain order fields, so the parent order's symbol, side, quantity
		// and price describe the first leg.
		fields.put(OrderField.SYMBOL.value(), leg1Symbol);
		fields.put(OrderField.SIDE.value(), leg1Side);
		fields.put(OrderField.QUANTITY.value(), leg1Qty);
		fields.put(OrderField.PRICE.value(), leg1Price);
		
		// Per-leg fields use the order field names prefixed with "Leg1"/"Leg2".
		fields.put("Leg1" + OrderField.SYMBOL.value(), leg1Symbol);
		fields.put("Leg1" + OrderField.SIDE.value(), leg1Side);
		fields.put("Leg1" + OrderField.QUANTITY.value(), leg1Qty);
		fields.put("Leg1" + OrderField.PRICE.value(), leg1Price);
		
		fields.put("Leg2" + OrderField.SYMBOL.value(), leg2Symbol);
		fields.put("Leg2" + OrderField.SIDE.value(), leg2Side);
		fields.put("Leg2" + OrderField.QUANTITY.value(), leg2Qty);
		fields.put("Leg2" + OrderField.PRICE.value(), leg2Price);
		
		fields.put(OrderField.TYPE.value(), OrderType.Ioc.toString());
		fields.put(OrderField.STRATEGY.value(), "ML_IOC");
		EnterParentOrderEvent event = new EnterParentOrderEvent(null, null, fields, txId, false);
		try {
			eventManager.sendLocalOrRemoteEvent(event);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	

	/**
	 * Sends a cancel for the given parent order id. Failures are logged and not rethrown.
	 */
	public static void cancelParentOrder(IRemoteEventManager eventManager, String parentOrderId) {
		CancelParentOrderEvent event = new CancelParentOrderEvent(null, null, parentOrderId, null);
		try {
			eventManager.sendLocalOrRemoteEvent(event);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	

	/**
	 * Finds the underlying for an option: it searches reference data with the option's order
	 * symbol and the fixed option-type and strike values below. Among results with the same order
	 * symbol, it keeps the smallest expiry not before the option's own. Example: option expiry 150
	 * and candidates 100, 200, 300 give 200. Returns null if nothing matches or the search throws.
	 */
	public static String getUnderlyingSymbol(IRefDataManager refDataManager, String symbol) {
		RefData refData = refDataManager.getRefData(symbol);
    	String orderSymbol = refData.get(String.class, RefDataField.ORDER_SYMBOL.value());
    	int expiry = refData.get(Integer.class, RefDataField.EXPIRY.value());
    	
    	String uSymbol = null;
		SearchInstrumentRequestEvent request = new SearchInstrumentRequestEvent(null, null);
		request.setUnique(true);
		Map<String, String> searchParameters = new HashMap<>();
		searchParameters.put(RefDataField.ORDER_SYMBOL.value(), orderSymbol);
		searchParameters.put(RefDataField.OPTION_TYPE.value(), "XX");
		searchParameters.put(RefDataField.STRIKE_PRICE.value(), "-1");
		request.setSearchParameters(searchParameters);
		
		try {
			SearchInstrumentReplyEvent searchInstrumentReplyEvent = refDataManager.processSearchInstrumentRequestEvent(request);
			
			Map<String, Object> underlyingSymbol = null;
			// Starts at the largest int so the first eligible expiry always becomes the current
			// best.
			int currentMatchedExpiry = Integer.MAX_VALUE;
			for(Map<String, Object> instrMap : searchInstrumentReplyEvent.getInstruments()) {
				String orderSymbolResult = (String)instrMap.get(RefDataField.ORDER_SYMBOL.value());
				if (orderSymbol.equals(orderSymbolResult)) {
					int expiryResult = (int)instrMap.get(RefDataField.EXPIRY.value());
					// Ties on expiry keep the first match found.
					if(expiryResult < currentMatchedExpiry && expiryResult >= expiry) {
						underlyingSymbol = instrMap;
						currentMatchedExpiry = expiryResult;
					}
				} 
			}
	
			if (underlyingSymbol != null) {
				uSymbol = (String)underlyingSymbol.get(RefDataField.SYMBOL.value());
				log.info(" Underlying Symbol for symbol:" + symbol + ", Underlying symbol:" + uSymbol);
			}
			
		} catch (Exception e) {
			log.error("Error finding  Underlying Symbol for symbol:" + symbol, e);		
		}
		return uSymbol;
	}

	/**
	 * Same search and selection as getUnderlyingSymbol, but driven by the item's order symbol and
	 * expiry. It writes the result onto the item instead of returning it. With no match the item's
	 * underlying symbol is left unchanged.
	 */
	public static void updateUnderlyingSymbol(IRefDataManager refDataManager, WatchlistItem watchlistItem) {
		SearchInstrumentRequestEvent request = new SearchInstrumentRequestEvent(null, null);
		request.setUnique(true);
		Map<String, String> searchParameters = new HashMap<>();
		searchParameters.put(RefDataField.ORDER_SYMBOL.value(), watchlistItem.getOrderSymbol());
		searchParameters.put(RefDataField.OPTION_TYPE.value(), "XX");
		searchParameters.put(RefDataField.STRIKE_PRICE.value(), "-1");
		request.setSearchParameters(searchParameters);
		
		try {
			SearchInstrumentReplyEvent searchInstrumentReplyEvent = refDataManager.processSearchInstrumentRequestEvent(request);

			// picks the nearest expiry that is not before the item's expiry
			Map<String, Object> underlyingSymbol = null;
			int currentMatchedExpiry = Integer.MAX_VALUE;
			for(Map<String, Object> instrMap : searchInstrumentReplyEvent.getInstruments()) {
				String orderSymbolResult = (String)instrMap.get(RefDataField.ORDER_SYMBOL.value());
				if (watchlistItem.getOrderSymbol().equals(orderSymbolResult)) {
					int expiryResult = (int)instrMap.get(RefDataField.EXPIRY.value());
					if(expiryResult < currentMatchedExpiry && expiryResult >= watchlistItem.getExpiry()) {
						underlyingSymbol = instrMap;
						currentMatchedExpiry = expiryResult;
					}
				} 
			}

			if (underlyingSymbol != null) {
				String symbol = (String)underlyingSymbol.get(RefDataField.SYMBOL.value());
				watchlistItem.setUnderlyingSymbol(symbol);
				log.info("Setting Underlying Symbol for watchlist item, Watchlist Item:" + watchlistItem.getSymbol() + ", Underlying symbol:" + symbol);
			} 
		} catch (Exception e) {
			log.error("Error finding instrument", e);		
		}
	}
}

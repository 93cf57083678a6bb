/*
 * Computes simple moving averages of daily closes loaded from a CSV of quoted price rows, wraps
 * business-day date arithmetic, and looks up a symbol's previous-day close. loadTestData fills
 * historicalOchls newest-first and then stores 25, 50 and 75 day averages, so getDMA has values
 * only after that load or an explicit setDMA. Close lookups read the symbol's reference data, try
 * an in-memory cache keyed by symbol and date, then fall back to the persistence manager.
 */
package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.IPersistenceManager;
import com.belremex.common.business.RefDataField;
import com.belremex.common.staticdata.Bhavcopy;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.type.OptionType;
import com.belremex.common.util.BusinessDaysUtil;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.trend.OCHL;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DMAHelper implements IDMAHelper{

	private static final Logger log = LoggerFactory.getLogger(DMAHelper.class);
	private Map<Integer, Double> dmaMap = new HashMap<Integer, Double>();
	/**
	 * Ordered by DateComp, so iteration runs from the most recent date to the oldest; setDMA
	 * relies on this to average the latest closes.
	 */
	protected TreeMap<Date, OCHL> historicalOchls = new TreeMap<Date, OCHL>(new DateComp());
	private static DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");

	/**
	 * Reverses natural Date order: an earlier date compares as greater, so it sorts after later
	 * ones.
	 */
	class DateComp implements Comparator<Date> {

		@Override
		public int compare(Date e1, Date e2) {
			if (e1.before(e2)) {
				return 1;
			}
			if (e1.equals(e2)) {
				return 0;
			}

			return -1;
		}
	}
	@Autowired
	IRefDataManager refDataManager;

	@Autowired
	IPersistenceManager persistenceManager;

	private Map<String, Bhavcopy> bhavData = new HashMap<String, Bhavcopy>();


	/**
	 * Skips the header, then needs at least five comma-separated quoted fields per row: date,
	 * open, high, low, close. Splitting on the quote and taking element 1 keeps the text between
	 * the first pair of quotes. Rows whose numbers or dd-MMM-yyyy date fail to parse are skipped,
	 * and a repeated date replaces the earlier row.
	 */
	public void loadTestData() {
		String fileName = "C:\\Users\\Administrator\\Downloads\\data.csv";
		Path file = Paths.get(fileName);
		if(file==null){
			return;
		}
		Charset charset = StandardCharsets.UTF_8;
		try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
			String line = null;
			reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] lineParts = line.split(",");
				if(lineParts.length<5){
					continue;
				}
				try{
					String previousDate  = lineParts[0].split("\"")[1];
					double open = Double.parseDouble(lineParts[1].split("\"")[1].trim());
					double high = Double.parseDouble(lineParts[2].split("\"")[1].trim());
					double low = Double.parseDouble(lineParts[3].split("\"")[1].trim());
					double close = Double.parseDouble(lineParts[4].split("\"")[1].trim());

					// OCHL takes close before high and low, unlike the file's column order.
					OCHL ochl = new OCHL(open, close, high, low);
					Date date;
					try {
						date = df.parse(previousDate);
						historicalOchls.put(date,ochl);
					} catch (ParseException e) {
						continue;
					}

				}catch(NumberFormatException e){
					continue;
				}
			}
		} catch (IOException ex) {
			System.err.format("IOException: %s%n", ex);
		}
		//DMA
		
		setDMA(25);
		setDMA(50);
		setDMA(75);
	}
	
	/**
	 * Only periods stored by setDMA are present; for any other the map returns null and unboxing
	 * it throws NullPointerException.
	 */
	public double getDMA(int days) {
		return dmaMap.get(days);
	}

	/**
	 * Averages the close of the first days entries, the most recent given the descending order.
	 * With fewer rows it divides by the rows read, e.g. 30 rows for days 50 averages those 30;
	 * with no rows it stores NaN.
	 */
	public void setDMA(int days) {
		double sum = 0;
		int count = 0;
		Set set = historicalOchls.entrySet();
		Iterator i = set.iterator();
		while(count<days && i.hasNext()){
			Map.Entry data = (Map.Entry)i.next();
			OCHL value = (OCHL)data.getValue();
			sum+=value.getClose();
			count++;
		}
		double dma = sum / (count *1.0);
		dmaMap.put(days, dma);
	}

	/**
	 * Steps back daysBefore calendar days, then one day at a time while on a weekend, ignoring
	 * holidays: from a Monday with daysBefore 1 it passes Sunday and Saturday and returns Friday.
	 */
	public Date getPreviousWorkingDayOld(int daysBefore) {

		Date date = TimeUtil.getOnlyDate(Clock.getInstance().now());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfWeek;
		int daysToStep = daysBefore;
		do {
			cal.add(Calendar.DATE, -daysToStep);
			daysToStep = 1;
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		} while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);

		return cal.getTime();
	}
	
	public Date getPreviousWorkingDayForDate(Date date, int daysBefore) {
		return BusinessDaysUtil.getPreviousWorkingDayForDate(date,daysBefore);
	}

	public Date getPreviousWorkingDayFromToday(int daysBefore) {
		return BusinessDaysUtil.getPreviousWorkingDayFromToday(daysBefore);
	}
	
	public Date getNextWorkingDayFromToday(int daysAfter) {
		return BusinessDaysUtil.getNextWorkingDayFromToday(daysAfter);
	}
	
	public Date getPreviousWorkingDayForCalendar(Calendar cal, int daysBefore) {
		return BusinessDaysUtil.getPreviousWorkingDayForCalendar(cal,daysBefore);
	}
	
	/**
	 * Built with new, so the autowired fields stay null; only the CSV load and averages run.
	 */
	public static void main(String[] args){
			DMAHelper helper = new DMAHelper();
			helper.loadTestData();
			log.info(""+helper.getDMA(25));

	}

	/**
	 * Any failure is logged and reported as 0, the same value returned when no bhavcopy exists.
	 */
	@Override
	public double getYesterdayClosing(String symbol) {
		try {
			return getYesterdayClosing(symbol,getPreviousWorkingDayFromToday(1));
		}
		catch(Exception e) {
			log.error("Error:"+e.getMessage(),e);
		}
		return 0;
	}
	
	public double getYesterdayClosing(String symbol,int numOfDays) throws Exception {
		return getYesterdayClosing(symbol,getPreviousWorkingDayFromToday(numOfDays));
	}

	public double getYesterdayClosing(String symbol,Date previousBusinessDate) throws Exception {
		Bhavcopy bhavcopy = null;
		try {
			RefData refData = refDataManager.getRefData(symbol);
			String optionType = refData.get(String.class, RefDataField.OPTION_TYPE.value());
			String strikePrice = refData.get(String.class, RefDataField.STRIKE_PRICE.value());
			// For CE and PE contracts the stored strike is divided by 100 and formatted without
			// decimals, rounding half-even, so "1050000" becomes "10500" before the lookup.
			if (OptionType.CE.toString().equals(optionType) || OptionType.PE.toString().equals(optionType)) {
				double value = Double.valueOf(strikePrice);
				value = Math.abs(value / 100);
				DecimalFormat format = new DecimalFormat("#0");
				 strikePrice = format.format(value);
			}
			String instrumentName = refData.get(String.class, RefDataField.INSTRUMENT_NAME.value());
			String orderSymbol = refData.get(String.class, RefDataField.ORDER_SYMBOL.value());
			// Expiry is read and converted for every instrument, not only options.
			int secondsTillExpiry = refData.get(int.class, RefDataField.EXPIRY.value());
			Date expiry = TimeUtil.getExpirySince1980(secondsTillExpiry);

			// The key embeds Date.toString, so the same day with another time of day misses the
			// cache.
			if(bhavData.containsKey(CompositeKey.getInstance().getValue(symbol,previousBusinessDate))) {
				bhavcopy = bhavData.get(CompositeKey.getInstance().getValue(symbol,previousBusinessDate));
			}else {
				bhavcopy = getBhavcopyFromDB(optionType, strikePrice, instrumentName, orderSymbol, expiry, previousBusinessDate);
			}
			
			// A missing bhavcopy is not cached, so later calls for that key query the database
			// again.
			if(null==bhavcopy) {
				//bhavcopy not loaded
				return 0;
			}

			//bhavcopy present - value to be returned
			bhavData.put(CompositeKey.getInstance().getValue(symbol,previousBusinessDate),bhavcopy);
			refData.put(RefDataField.CLOSE.value(), bhavcopy.getClose());

			return bhavcopy.getClose();
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Stateless singleton forming keys as symbol, underscore, then the date's toString text.
	 */
	static class CompositeKey{
		private static final CompositeKey _INSTANCE = new CompositeKey();
		private CompositeKey() {}
		public static CompositeKey getInstance() {
			return _INSTANCE;
		}
		public String getValue(String symbol,Date bhavDate) {
			return new StringBuilder(symbol).append("_").append(bhavDate).toString();
		}
	}
	private Bhavcopy getBhavcopyFromDB(String optionType,String strikePrice,String instrumentName,String orderSymbol,Date expiry,Date bhavDate) throws Exception{
		return persistenceManager.getPreviousDayBhavcopy(optionType, strikePrice, instrumentName, orderSymbol, expiry, bhavDate);
	}
}

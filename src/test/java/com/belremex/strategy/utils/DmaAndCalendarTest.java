/*
 * Exercises the moving-average and calendar helpers against sample data. It covers averages of
 * closes read from a CSV at a fixed location and previous-day closes looked up through a Spring
 * context holding the CSV-backed ref data and persistence beans. It also covers stepping back over
 * weekends and listed exchange holidays, and the on/off trade switch. Files written to fixed paths
 * are deleted in finally blocks, so later runs start without them.
 */
package com.belremex.strategy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belremex.common.business.RefDataField;
import com.belremex.common.type.TradeState;
import com.belremex.stubs.CsvPersistenceManager;
import com.belremex.stubs.CsvRefDataManager;
import com.belremex.stubs.Market;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DmaAndCalendarTest {

	private static final SimpleDateFormat DATE = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

	@Test
	public void dmaProgramReadsItsDataFile() throws Exception {
		Path data = Paths.get("C:\\Users\\Administrator\\Downloads\\data.csv");
		// Files.copy fails when the target already exists, so a file left behind by an aborted run
		// blocks this test until it is removed.
		Files.copy(Paths.get("stubs/samples/dma-data.csv"), data);
		try {
			DMAHelper.main(new String[0]);
			DMAHelper helper = new DMAHelper();
			helper.loadTestData();
			assertEquals(25880, helper.getDMA(25), 1e-9);
			assertEquals(25755, helper.getDMA(50), 1e-9);
			assertEquals(25630, helper.getDMA(75), 1e-9);

			Files.write(data, List.of("\"Date\",\"Open\",\"High\",\"Low\",\"Close\"",
					"\"09-Dec-2026\",\"1.0\",\"1.0\",\"1.0\",\"100.0\"", "\"08-Dec-2026\",\"1.0\",\"1.0\",\"1.0\",\"110.0\""));
			DMAHelper shortHistory = new DMAHelper();
			shortHistory.loadTestData();
			// With only two rows against a 25-row period, the expected value is the mean of the
			// rows present, (100 + 110) / 2 = 105.
			assertEquals(105, shortHistory.getDMA(25), 1e-9);
		} finally {
			Files.delete(data);
		}
	}

	@Test
	public void yesterdaysCloseFromTheBhavcopyOrFromTheFile() throws Exception {
		CsvRefDataManager refData = new Market().refData;
		CsvPersistenceManager persistence = new CsvPersistenceManager(Paths.get("stubs/samples/bhavcopy.csv"));
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.registerBean(CsvRefDataManager.class, () -> refData);
			context.registerBean(CsvPersistenceManager.class, () -> persistence);
			// The container creates the helper here instead of new, so the ref data and
			// persistence beans registered above can be supplied to it.
			context.registerBean(DMAHelper.class);
			context.refresh();
			DMAHelper helper = context.getBean(DMAHelper.class);
			Date december9 = DATE.parse("09-Dec-2026");
			assertEquals(26012.0, helper.getYesterdayClosing(Market.FUTURE, december9), 0);
			// Looking up the close also leaves it in the contract's ref data, and this assertion
			// reads it back from there.
			assertEquals(Double.valueOf(26012.0), refData.getRefData(Market.FUTURE).get(Double.class, RefDataField.CLOSE.value()));
			assertEquals(1163.2, helper.getYesterdayClosing(Market.CALL, DATE.parse("08-Dec-2026")), 0);
			// No bhavcopy row matches this day, so the persistence lookup returns null, and the
			// helper is expected to report 0.
			assertEquals(0, helper.getYesterdayClosing(Market.CALL, DATE.parse("07-Dec-2026")), 0);
			// The argument is a Monday. One working day back skips the weekend to the Friday, and
			// two days back from the same Monday, in the next call, reaches the Thursday.
			assertEquals(DATE.parse("04-Dec-2026"), helper.getPreviousWorkingDayForDate(DATE.parse("07-Dec-2026"), 1));
			Calendar monday = Calendar.getInstance();
			monday.setTime(DATE.parse("07-Dec-2026"));
			assertEquals(DATE.parse("03-Dec-2026"), helper.getPreviousWorkingDayForCalendar(monday, 2));
		}

		FileDMAHelper fileHelper = new FileDMAHelper();
		Path data = Paths.get("C:\\traderdata\\data.csv");
		Files.write(data, List.of("\"Symbol\",\"Date\",\"Series\",\"Open\",\"High\",\"Low\",\"Close\"",
				"\"NIFTY\",\"" + DATE.format(fileHelper.getPreviousWorkingDay()) + "\",\"EQ\",\"100.0\",\"110.0\",\"95.0\",\"105.5\""));
		try {
			assertEquals(105.5, fileHelper.getYesterdayClosing("NIFTY"), 0);
		} finally {
			Files.delete(data);
		}
	}

	@Test
	public void nseHolidaysAndStepsBackOverThem() throws Exception {
		List<Date> holidays = DMAUtil.getNseHolidaysList(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH));
		assertEquals(15, holidays.size());
		assertTrue(DMAUtil.nseHoliday(DATE.parse("25-Mar-2016"), holidays));
		assertFalse(DMAUtil.nseHoliday(DATE.parse("23-Mar-2016"), holidays));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DATE.parse("26-Mar-2016"));
		// Starting from a Saturday, the walk back has to pass the Friday and the Thursday before
		// it lands on the Wednesday.
		DMAUtil.adjustHolidays(calendar, holidays);
		assertEquals(DATE.parse("23-Mar-2016"), calendar.getTime());
		calendar.setTime(DATE.parse("27-Mar-2016"));
		// From a Sunday this only skips the weekend. It lands on the Friday even though the
		// earlier assertion lists that Friday as a holiday.
		DMAUtil.adjustSaturdaySunday(calendar, Calendar.SUNDAY);
		assertEquals(DATE.parse("25-Mar-2016"), calendar.getTime());
	}

	@Test
	public void tradingSwitch() {
		TradeManager tradeManager = new TradeManager();
		assertTrue(tradeManager.isStopTrade());
		tradeManager.setSystemTrade(TradeState.On);
		assertFalse(tradeManager.isStopTrade());
		// init puts the switch back to stopped, undoing the earlier setSystemTrade call.
		tradeManager.init();
		assertTrue(tradeManager.isStopTrade());
	}
}

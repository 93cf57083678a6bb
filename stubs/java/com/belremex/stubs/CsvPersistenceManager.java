/*
 * Skips the header, matches rows case-insensitively on the first five fields and the seventh
 * (date), returns the sixth as the close or null, and keeps execution summaries in memory.
 */
package com.belremex.stubs;

import com.belremex.common.IPersistenceManager;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.staticdata.Bhavcopy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's database: bhavcopy closes from a small CSV
 * (instrument, symbol, expiry, strike, option type, close, date), execution summaries in memory.
 */
public class CsvPersistenceManager implements IPersistenceManager {

	private final List<String[]> bhavcopy = new ArrayList<String[]>();
	private final List<ExecutionSummary> executionSummaries = new ArrayList<ExecutionSummary>();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

	public CsvPersistenceManager(Path bhavcopyFile) throws IOException {
		List<String> lines = Files.readAllLines(bhavcopyFile);
		for (String line : lines.subList(1, lines.size())) {
			bhavcopy.add(line.split(","));
		}
	}

	@Override
	public Bhavcopy getPreviousDayBhavcopy(String optionType, String strikePrice, String instrumentName, String orderSymbol,
			Date expiry, Date bhavDate) {
		String[] wanted = { instrumentName, orderSymbol, dateFormat.format(expiry), strikePrice, optionType };
		for (String[] row : bhavcopy) {
			boolean matches = row[6].equalsIgnoreCase(dateFormat.format(bhavDate));
			for (int i = 0; i < wanted.length; i++) {
				matches &= row[i].equalsIgnoreCase(wanted[i]);
			}
			if (matches) {
				return new Bhavcopy(Double.parseDouble(row[5]));
			}
		}
		return null;
	}

	@Override
	public void persistExecutionSummary(ExecutionSummary executionSummary) {
		executionSummaries.add(executionSummary);
		System.out.println("PERSISTED " + executionSummary);
	}

	@Override
	public List<ExecutionSummary> getExecutionSummary() {
		return executionSummaries;
	}
}

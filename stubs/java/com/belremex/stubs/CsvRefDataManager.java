package com.belremex.stubs;

import com.belremex.common.business.RefDataField;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's reference data manager: the instruments of a small contracts CSV whose
 * header names the fields (NSE units: prices and strikes in paise, expiry in seconds since 1980-01-01).
 */
public class CsvRefDataManager implements IRefDataManager {

	private final List<Map<String, Object>> instruments = new ArrayList<Map<String, Object>>();
	private final Map<String, RefData> refData = new HashMap<String, RefData>();

	public CsvRefDataManager(Path contractsFile) throws IOException {
		List<String> lines = Files.readAllLines(contractsFile);
		String[] header = lines.get(0).split(",");
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split(",");
			Map<String, Object> instrument = new LinkedHashMap<String, Object>();
			for (int i = 0; i < header.length; i++) {
				instrument.put(header[i], values[i]);
			}
			instrument.put(RefDataField.EXPIRY.value(), Integer.valueOf((String) instrument.get(RefDataField.EXPIRY.value())));
			String symbol = (String) instrument.get(RefDataField.SYMBOL.value());
			RefData data = new RefData(symbol);
			for (Map.Entry<String, Object> field : instrument.entrySet()) {
				data.put(field.getKey(), field.getValue());
			}
			instruments.add(instrument);
			refData.put(symbol, data);
		}
	}

	@Override
	public RefData getRefData(String symbol) {
		return refData.get(symbol);
	}

	@Override
	public SearchInstrumentReplyEvent processSearchInstrumentRequestEvent(SearchInstrumentRequestEvent request) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> instrument : instruments) {
			boolean matches = true;
			for (Map.Entry<String, String> parameter : request.getSearchParameters().entrySet()) {
				matches &= parameter.getValue().equals(String.valueOf(instrument.get(parameter.getKey())));
			}
			if (matches) {
				found.add(instrument);
			}
		}
		return new SearchInstrumentReplyEvent(found);
	}
}

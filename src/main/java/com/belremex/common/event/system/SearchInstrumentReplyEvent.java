/*
 * Returns search results as a list of instruments, each a map from field name to value, held as
 * given.
 */
package com.belremex.common.event.system;

import java.util.List;
import java.util.Map;

public class SearchInstrumentReplyEvent {

	private final List<Map<String, Object>> instruments;

	public SearchInstrumentReplyEvent(List<Map<String, Object>> instruments) {
		this.instruments = instruments;
	}

	public List<Map<String, Object>> getInstruments() {
		return instruments;
	}
}

/*
 * Describes an instrument search as name-to-value criteria plus a uniqueness flag.
 */
package com.belremex.common.event.system;

import java.util.Map;

public class SearchInstrumentRequestEvent {

	private boolean unique;
	private Map<String, String> searchParameters;

	/**
	 * Stores neither argument; the criteria stay null until setSearchParameters is called.
	 */
	public SearchInstrumentRequestEvent(Object source, Object destination) {
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public Map<String, String> getSearchParameters() {
		return searchParameters;
	}

	public void setSearchParameters(Map<String, String> searchParameters) {
		this.searchParameters = searchParameters;
	}
}

/*
 * Indexes watchlist rows by symbol in a hash map; adding a row whose symbol is already present
 * replaces the earlier row.
 */
package com.belremex.common.watchlist;

import java.util.HashMap;
import java.util.Map;

public class WatchlistData {

	private final Map<String, WatchlistItem> watchlistItems = new HashMap<String, WatchlistItem>();

	public void addWatchlistItem(WatchlistItem watchlistItem) {
		watchlistItems.put(watchlistItem.getSymbol(), watchlistItem);
	}

	/**
	 * Returns null for a symbol that was never added.
	 */
	public WatchlistItem getWatchlistItem(String symbol) {
		return watchlistItems.get(symbol);
	}
}

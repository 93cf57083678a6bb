/*
 * Carries a new parent order's field map and transaction id; the constructor stores those two and
 * no other argument.
 */
package com.belremex.common.event.order;

import java.util.HashMap;

public class EnterParentOrderEvent {

	/**
	 * The caller's map object itself is held and returned, so later changes to it show through.
	 */
	private final HashMap<String, Object> fields;
	private final String txId;

	public EnterParentOrderEvent(Object source, Object destination, HashMap<String, Object> fields, String txId, boolean remote) {
		this.fields = fields;
		this.txId = txId;
	}

	public HashMap<String, Object> getFields() {
		return fields;
	}

	public String getTxId() {
		return txId;
	}
}

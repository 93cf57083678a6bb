/*
 * Requests cancelling a parent order by id; the constructor stores no other argument.
 */
package com.belremex.common.event.order;

public class CancelParentOrderEvent {

	private final String parentOrderId;

	public CancelParentOrderEvent(Object source, Object destination, String parentOrderId, Object reason) {
		this.parentOrderId = parentOrderId;
	}

	public String getParentOrderId() {
		return parentOrderId;
	}
}

package com.belremex.common.strategy;

import com.belremex.common.business.ChildOrder;

import java.util.Map;

/**
 * A change to an order already sent: the order and the fields that change, if any.
 */
public class ExecutionInstruction {

	private final ChildOrder order;
	private final Map<String, Object> changeFields;

	public ExecutionInstruction(ChildOrder order, Map<String, Object> changeFields) {
		this.order = order;
		this.changeFields = changeFields;
	}

	public ChildOrder getOrder() {
		return order;
	}

	public Map<String, Object> getChangeFields() {
		return changeFields;
	}
}

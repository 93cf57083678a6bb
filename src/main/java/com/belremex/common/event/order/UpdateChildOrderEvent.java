/*
 * Pairs a child order with an optional fill; the strategy applies the fill to the leg whose id
 * equals the order's parent id.
 */
package com.belremex.common.event.order;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;

public class UpdateChildOrderEvent {

	private final ChildOrder order;
	/**
	 * May be null, and the strategy then leaves positions and P&L alone.
	 */
	private final Execution execution;

	public UpdateChildOrderEvent(ChildOrder order, Execution execution) {
		this.order = order;
		this.execution = execution;
	}

	public ChildOrder getOrder() {
		return order;
	}

	public Execution getExecution() {
		return execution;
	}
}

package com.belremex.stubs;

import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.order.CancelParentOrderEvent;
import com.belremex.common.event.order.EnterParentOrderEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's order and event router: it keeps and prints every event sent.
 */
public class PrintingEventManager implements IRemoteEventManager {

	private final List<Object> events = new ArrayList<Object>();

	@Override
	public void sendLocalOrRemoteEvent(Object event) {
		events.add(event);
		if (event instanceof EnterParentOrderEvent) {
			EnterParentOrderEvent order = (EnterParentOrderEvent) event;
			System.out.println("ENTER ORDER " + order.getTxId() + " " + order.getFields());
		} else if (event instanceof CancelParentOrderEvent) {
			System.out.println("CANCEL ORDER " + ((CancelParentOrderEvent) event).getParentOrderId());
		}
	}

	public List<Object> getEvents() {
		return events;
	}
}

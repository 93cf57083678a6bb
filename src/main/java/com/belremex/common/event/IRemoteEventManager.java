/*
 * Declares one call that sends any event object, locally or remotely.
 */
package com.belremex.common.event;

public interface IRemoteEventManager {

	void sendLocalOrRemoteEvent(Object event) throws Exception;
}

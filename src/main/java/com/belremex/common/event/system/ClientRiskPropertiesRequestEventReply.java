/*
 * Answers a client risk properties request with a success flag, a message and a map from property
 * name to value.
 */
package com.belremex.common.event.system;

import java.util.Map;

public class ClientRiskPropertiesRequestEventReply {

	private String message;
	/**
	 * Held by reference; null until setClientRiskProperties is called.
	 */
	private Map<String, String> clientRiskProperties;
	private boolean clientRiskPropertiesRequestSuccessfull;

	/**
	 * Stores neither argument, so the message and map start null and the flag false until their
	 * setters run.
	 */
	public ClientRiskPropertiesRequestEventReply(Object source, Object destination) {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getClientRiskProperties() {
		return clientRiskProperties;
	}

	public void setClientRiskProperties(Map<String, String> clientRiskProperties) {
		this.clientRiskProperties = clientRiskProperties;
	}

	public boolean isClientRiskPropertiesRequestSuccessfull() {
		return clientRiskPropertiesRequestSuccessfull;
	}

	public void setClientRiskPropertiesRequestSuccessfull(boolean clientRiskPropertiesRequestSuccessfull) {
		this.clientRiskPropertiesRequestSuccessfull = clientRiskPropertiesRequestSuccessfull;
	}
}

/*
 * Empty request for client risk properties; the reply carries the answer.
 */
package com.belremex.common.event.system;

public class ClientRiskPropertiesRequestEvent {
}

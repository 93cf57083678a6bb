/*
 * Looks up one risk property's value by name, as text.
 */
package com.belremex.common.staticdata;

public interface IAlgoRiskManager {

	String getRiskPropertyValue(String name);
}

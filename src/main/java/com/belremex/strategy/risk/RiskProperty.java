/*
 * Immutable pair of name and value strings, fixed at construction and returned unchanged.
 */
package com.belremex.strategy.risk;

public class RiskProperty {

	private final String name;
	private final String value;

	public RiskProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

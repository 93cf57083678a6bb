/*
 * The two option type codes, CE and PE.
 */
package com.belremex.common.type;

public enum OptionType {
	CE, PE
}

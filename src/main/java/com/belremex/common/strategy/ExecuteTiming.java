/*
 * Names when a strategy should act; NOW is the only value.
 */
package com.belremex.common.strategy;

public enum ExecuteTiming {
	NOW
}

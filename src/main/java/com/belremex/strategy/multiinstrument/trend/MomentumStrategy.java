/*
 * Declares a class with no fields or methods.
 */
package com.belremex.strategy.multiinstrument.trend;

public class MomentumStrategy {

}

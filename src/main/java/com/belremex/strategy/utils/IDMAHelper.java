/*
 * Declares a single lookup that maps a symbol string to a double.
 */
package com.belremex.strategy.utils;

public interface IDMAHelper {
    
    public double getYesterdayClosing(String symbol);

}

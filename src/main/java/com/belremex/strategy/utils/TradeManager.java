/*
 * Holds one trading on/off state, which starts as Off and is reset to Off by init; isStopTrade
 * reports true while that state is Off.
 */
package com.belremex.strategy.utils;

import com.belremex.common.type.TradeState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeManager {
    private static final Logger log = LoggerFactory.getLogger(TradeManager.class);
    private TradeState systemTrade = TradeState.Off;

    public TradeState getSystemTrade() {
        return systemTrade;
    }

    public void setSystemTrade(TradeState systemTrade) {
        log.debug("systemTrade=" + systemTrade);
        this.systemTrade = systemTrade;
    }

    public void init() {
        systemTrade = TradeState.Off;
    }

    public void uninit() {

    }

    /**
     * Calls equals on the stored value, so a null passed to setSystemTrade makes this throw.
     */
    public boolean isStopTrade() {
        return getSystemTrade().equals(TradeState.Off);
    }
}

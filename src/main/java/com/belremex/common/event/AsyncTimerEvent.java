/*
 * Empty timer event, handed to the strategy's overridable timer hook.
 */
package com.belremex.common.event;

public class AsyncTimerEvent {
}

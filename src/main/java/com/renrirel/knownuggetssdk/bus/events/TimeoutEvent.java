package com.renrirel.knownuggetssdk.bus.events;

/**
 * This is the bus event for a timeout
 */
public class TimeoutEvent {
}

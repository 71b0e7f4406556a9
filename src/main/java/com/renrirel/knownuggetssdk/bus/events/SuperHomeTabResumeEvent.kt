package com.renrirel.knownuggetssdk.bus.events

/**
 * Marker event; it carries no data.
 */
class SuperHomeTabResumeEvent

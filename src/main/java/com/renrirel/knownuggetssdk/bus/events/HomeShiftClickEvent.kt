/*
 * Carries no data and is not a data class, so instances compare by identity only.
 */
package com.renrirel.knownuggetssdk.bus.events

class HomeShiftClickEvent

/*
 * Holds one mutable flag, false by default, with value-based equality and copy.
 */
package com.renrirel.knownuggetssdk.bus.events

data class AllShiftDetailEvent
    (var onDeletedOrEdited: Boolean = false)

/*
 * Holds a shift slot's name, start and end time strings, break length, notes, id and an optional
 * untyped map.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule

data class ShiftSlot(
    var name: String = "",
    var startTime: String = "",
    var endTime: String = "",
    var breakDuration: Long = 0,
    var notes: String = "",
    var slotId: String = "",
    var ShiftSlotMap: HashMap<String, Any>? = null
)

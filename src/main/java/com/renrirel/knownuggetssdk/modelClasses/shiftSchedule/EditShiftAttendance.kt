/*
 * Holds a count, a list of untyped key-value result maps and a success flag.
 */
package com.renrirel.knownuggetssdk.modelClasses.shiftSchedule

data class EditShiftAttendance(
    var count: Long = 0,
    var results: ArrayList<HashMap<String, Any>> = arrayListOf(),
    var success: Boolean = false

)

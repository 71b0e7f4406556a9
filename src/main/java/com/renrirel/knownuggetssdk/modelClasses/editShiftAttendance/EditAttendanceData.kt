/*
 * Holds a result count, an untyped result list and a success flag.
 */
package com.renrirel.knownuggetssdk.modelClasses.editShiftAttendance

import java.util.ArrayList

data class EditAttendanceData(
    var count: Long = 0,
    var results: ArrayList<*>? = null,
    var success: Boolean = false,
)

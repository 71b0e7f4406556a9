/*
 * Event carrying a user id and whether to reset user selection.
 */
package com.renrirel.knownuggetssdk.bus.events

data class ShiftKioskEvent(
    var userId: String = "",
    var resetUserSelection: Boolean = true
)

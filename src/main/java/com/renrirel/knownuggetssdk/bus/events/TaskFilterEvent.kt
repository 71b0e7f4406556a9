/*
 * Mutable task filter criteria; as a plain class, its equality is by identity.
 */
package com.renrirel.knownuggetssdk.bus.events

import calendar.CalendarSelection

class TaskFilterEvent {
    var calendarSelection: CalendarSelection? = null
    var location: String = ""
    var state: String = ""
    var source: String = ""
}

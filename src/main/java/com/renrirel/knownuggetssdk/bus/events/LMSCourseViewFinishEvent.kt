/*
 * Its single flag is a val, so it cannot change after construction, and it defaults to false.
 */
package com.renrirel.knownuggetssdk.bus.events

data class LMSCourseViewFinishEvent(val viewClosed: Boolean = false)

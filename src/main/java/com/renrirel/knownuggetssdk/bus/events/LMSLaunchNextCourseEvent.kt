/*
 * A plain class, not a data class, so it has no value equality, toString or copy; launched
 * defaults to false.
 */
package com.renrirel.knownuggetssdk.bus.events

class LMSLaunchNextCourseEvent( var launched:Boolean = false)

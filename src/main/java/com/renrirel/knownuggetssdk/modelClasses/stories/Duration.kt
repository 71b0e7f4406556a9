/*
 * Holds a start and an end value, both defaulting to zero.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class Duration(
    val start: Long = 0L,
    val end: Long = 0L
)

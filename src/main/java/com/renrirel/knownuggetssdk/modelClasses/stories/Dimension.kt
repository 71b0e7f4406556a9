/*
 * Holds an element's height, width, optional rotation and its x and y position.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class Dimension(
    val height: Double = 0.0,
    val width: Double = 0.0,
    val rotation: Double? = 0.0,
    val x: Double = 0.0,
    val y: Double = 0.0
)

package com.renrirel.knownuggetssdk.bus.events

/**
 * Both fields default to -1, meaning not set, which is distinct from index zero.
 */
data class ImageCarouselEvent(var position :Int = -1,var totalImageSize:Int = -1)

package com.renrirel.knownuggetssdk.bus.events

/**
 * Both fields default to -1, meaning not set, which is distinct from index zero. carousel is the
 * carousel that posted the event, or null when the poster does not name itself.
 */
data class ImageCarouselEvent @JvmOverloads constructor(var position :Int = -1,var totalImageSize:Int = -1, var carousel: Any? = null)

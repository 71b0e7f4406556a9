package com.renrirel.knownuggetssdk.lms.views.coursecards

/** Keys of a card's consumption map, one per kind of content that must be consumed. */
object ConsumptionKeys {

    /** The key of a video (file or YouTube) on a video card. */
    @JvmStatic
    fun videoConsumptionKey(): String = CourseCardBaseView.videoKey
}

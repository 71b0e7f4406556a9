/*
 * Upload progress update with failure, video and cancellation flags; the secondary constructors
 * cover progress-only and cancellation-only reports.
 */
package com.renrirel.knownuggetssdk.bus.events

class UploadProgressEvent(
    var progress: Long = 0,
    val isFailed: Boolean = false,
    var isVideo: Boolean = false,
    var isCancelled: Boolean = false
) {

    constructor(progress: Long, isFailed: Boolean, isVideo: Boolean) :
        this(progress, isFailed, isVideo, false)

    constructor(isVideo: Boolean, isCancelled: Boolean) :
        this(0L, false, isVideo, isCancelled)
}

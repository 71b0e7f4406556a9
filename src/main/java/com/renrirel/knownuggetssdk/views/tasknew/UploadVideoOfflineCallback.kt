/*
 * Handles the download URI of an uploaded MP4 without pushing an update entry itself. It passes
 * the media map to the helper's updateIssueMediaDetail and requests an "updated" notification.
 * Unless skipGamification is set, it then shows a gamification popup for the submission.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseOptions
import com.renrirel.knownuggetssdk.modelClasses.Nugget

internal class UploadVideoOfflineCallback(
    private val firebaseOptions: FirebaseOptions,
    private val bytes: ByteArray?,
    private val helper: TaskFBHelper,
    private val context: Context,
    private val submissionId: String?,
    private val skipGamification: Boolean,
) : Function1<Uri, Unit> {

    override fun invoke(uri: Uri) {
        val firebaseVideoUrl = uri.toString()
        val map = HashMap<String, Any?>()
        map["bucket"] = firebaseOptions.storageBucket
        map["contentType"] = "video/mp4"
        // bytes must be non-null by the time the upload finishes, or !! throws
        // NullPointerException.
        map["size"] = bytes!!.size
        map["url"] = firebaseVideoUrl
        map["type"] = "video"

        helper.updateIssueMediaDetail(context, submissionId, map, false)
        helper.raiseIssueNotificationRequest(context, submissionId, "updated")

        if (!skipGamification) {
            // The popup gets a minimal Nugget keyed by the submission id, with fixed
            // classification and type strings.
            val nugget = Nugget()
            nugget.key = submissionId
            nugget.classificationType = "tasklist"
            nugget.type = "incident-video-only"
            helper.showGamificationPopup(context, nugget)
        }
    }
}

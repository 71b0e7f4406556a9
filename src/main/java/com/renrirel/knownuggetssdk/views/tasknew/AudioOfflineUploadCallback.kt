/*
 * Receives the download Uri of an uploaded audio clip and builds a metadata map from it: bucket,
 * m4a content type, length, byte size and url. It hands the map to TaskFBHelper to attach to the
 * issue, then asks the helper for an "updated" notification. Unless silent is set, it then shows a
 * gamification popup for an audio-only incident nugget.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import com.google.firebase.FirebaseOptions
import com.renrirel.knownuggetssdk.modelClasses.Nugget

internal class AudioOfflineUploadCallback(private val reference: FirebaseOptions, private val length: Long, private val bytes: ByteArray?, private val helper: TaskFBHelper, private val context: Context, private val issueId: String, private val silent: Boolean) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        val uriString = uri.toString()
        var audioPayload: HashMap<String, Any> = HashMap<String, Any>()
        audioPayload.put("bucket", reference.h())
        audioPayload.put("contentType", "audio/x-m4a")
        audioPayload.put("length", length)
        // bytes must be non-null here; a null array throws NullPointerException before anything is
        // sent to the helper.
        audioPayload.put("size", bytes!!.size)
        audioPayload.put("url", uriString.toString())
        audioPayload.put("type", "audio")
        helper.updateIssueMediaDetail(context,issueId,audioPayload,false)
        helper.raiseIssueNotificationRequest(context,issueId,"updated")
        if (!silent){
            val nugget = Nugget()
            nugget.setKey(issueId)
            nugget.setClassificationType("tasklist")
            nugget.setType("incident-audio-only")
            helper.showGamificationPopup(context, nugget)
        }
    }

}

/*
 * Handles the download URI of an uploaded MP4 by building a media map with bucket, type, URL and
 * the byte array's length as size. The map is wrapped under key "0" as the payload of a
 * timestamped entry, and the entry is pushed under the submission's tasks/progress updates node.
 * When the database write callback fires, the media map goes to the helper's video listener.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User

internal class UploadVideoCallback(
    private val firebaseOptions: FirebaseOptions,
    private val bytes: ByteArray,
    private val context: Context,
    private val user: User,
    private val submissionId: String?,
    private val helper: TaskFBHelper,
) : Function1<Uri, Unit> {

    override fun invoke(uri: Uri) {
        val firebaseVideoUrl = uri.toString()
        val map = HashMap<String, Any?>()
        map["bucket"] = firebaseOptions.storageBucket
        map["contentType"] = "video/mp4"
        // Size is the in-memory byte count; for example, a 2,048,000-byte clip records 2048000.
        map["size"] = bytes.size
        map["url"] = firebaseVideoUrl
        map["type"] = "video"

        // submissionId must be non-null here, or !! throws NullPointerException.
        val taskNuggetRef = Helper.clientOrgRef(context).child(user.organization).child("tasks")
            .child("progress").child(submissionId!!).child("updates")

        val mediaNode = HashMap<String, Any?>()
        val payloadMap = HashMap<String, Any?>()
        payloadMap["0"] = map
        // The name key is added only when firstName is non-empty.
        if (!TextUtils.isEmpty(user.firstName)) {
            mediaNode["name"] = "${user.firstName} ${user.lastName}"
        }
        mediaNode["type"] = "video"
        mediaNode["payload"] = payloadMap
        mediaNode["timestamp"] = ServerValue.TIMESTAMP
        mediaNode["userID"] = user.key

        // push() creates a child with a generated key, so each upload adds a new entry instead of
        // replacing an earlier one.
        taskNuggetRef.push().setValue(mediaNode) { databaseError, databaseReference ->
            notifyVideoUploaded(helper, map, databaseError, databaseReference)
        }
    }

    private fun notifyVideoUploaded(
        helper: TaskFBHelper,
        videoPayload: HashMap<String, Any?>,
        databaseError: DatabaseError?,
        databaseReference: DatabaseReference,
    ) {
        // Without a registered video listener, the completed write notifies no one.
        if (helper.mVideoListener != null) {
            helper.mVideoListener?.onMediaUploaded(videoPayload)
        }
    }
}

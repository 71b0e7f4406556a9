/*
 * Handles the download URI of a finished PDF upload, unless its upload task was canceled. It
 * builds a media map, wraps it under key "0" as the payload of an update entry and pushes that
 * entry under the submission's tasks/progress updates node. It requests an "updated" notification
 * before the write, and once the write callback fires it hands the media map to the helper's PDF
 * listener.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.UploadTask
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User

internal class UploadPdfCallback(
    private val uploadTask: UploadTask,
    private val firebaseOptions: FirebaseOptions,
    private val size: Long,
    private val title: String,
    private val context: Context,
    private val user: User,
    private val submissionId: String?,
    private val helper: TaskFBHelper,
) : Function1<Uri, Unit> {

    override fun invoke(uri: Uri) {
        // Nothing is recorded for a canceled upload
        if (uploadTask.isCanceled) return
        val firebaseVideoUrl = uri.toString()
        // Media description built from the storage bucket, MIME type, caller-supplied size,
        // download URL, kind and title; this same map is later given to the listener.
        val map = HashMap<String, Any?>()
        map["bucket"] = firebaseOptions.storageBucket
        map["contentType"] = "application/pdf"
        map["size"] = size
        map["url"] = firebaseVideoUrl
        map["type"] = "pdf"
        map["pdfTitle"] = title

        // The path is organization/tasks/progress/<submissionId>/updates; submissionId must be
        // non-null here, or !! throws NullPointerException.
        val taskNuggetRef = Helper.clientOrgRef(context).child(user.organization).child("tasks")
            .child("progress").child(submissionId!!).child("updates")

        val mediaNode = HashMap<String, Any?>()
        val payloadMap = HashMap<String, Any?>()
        payloadMap["0"] = map

        // The name key is added only when firstName is non-empty, so entries from users without a
        // first name carry no name.
        if (!TextUtils.isEmpty(user.firstName)) {
            mediaNode["name"] = "${user.firstName} ${user.lastName}"
        }
        mediaNode["type"] = "pdf"
        mediaNode["payload"] = payloadMap
        // The database replaces this placeholder with its own server time when the write is
        // applied.
        mediaNode["timestamp"] = ServerValue.TIMESTAMP
        mediaNode["userID"] = user.key

        // Sent before the push, so the request does not wait for the write to finish.
        helper.raiseIssueNotificationRequest(context, submissionId, "updated")

        taskNuggetRef.push().setValue(mediaNode) { databaseError, databaseReference ->
            notifyPdfUploaded(helper, map, databaseError, databaseReference)
        }
    }

    private fun notifyPdfUploaded(
        helper: TaskFBHelper,
        pdfPayload: HashMap<String, Any?>,
        databaseError: DatabaseError?,
        databaseReference: DatabaseReference,
    ) {
        // With ?. nothing is notified when mPDFListener is null.
        helper.mPDFListener?.onMediaUploaded(pdfPayload)
    }
}

/*
 * Handles the Uri of an uploaded image. Unless uploadTask.J() returns true, it builds JPEG
 * metadata and writes it as an image update under the user's organization at
 * tasks/progress/<issueId>/updates. After the write completes, it passes the metadata to the
 * helper's image listener. The update wraps the metadata under key "0" of a payload map, together
 * with the type, optional author name, server timestamp and user key.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import com.google.firebase.database.DatabaseReference
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.UploadTask
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User

internal class ImageUploadCallback(private val uploadTask: UploadTask, private val reference: FirebaseOptions, private val bytes: ByteArray, private val context: Context, private val user: User, private val issueId: String?, private val helper: TaskFBHelper) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // When J() returns true the whole callback does nothing: no record is written and no
        // listener is told.
        if (!uploadTask.J()) {
            val uriString = uri.toString()
            var imagePayload: HashMap<String, Any> = HashMap<String, Any>()
            imagePayload.put("bucket", reference.h())
            imagePayload.put("contentType", "image/jpeg")
            imagePayload.put("size", bytes.size)
            imagePayload.put("url", uriString.toString())
            imagePayload.put("type", "image")
            val client = Helper.clientOrgRef(context)
            val progressRef = client.child(user.organization).child(

                    "tasks").child("progress")
            // A null issueId throws here, after the metadata is built but before any write.
            val issueReference = progressRef.child(issueId!!).child("updates")
            val updateMap: HashMap<String, Any> = HashMap()
            val payload: HashMap<String, Any?> = HashMap()
            payload.put("0", imagePayload)
            if (!user.firstName.isNullOrEmpty()) {
                updateMap.put("name", "${user.firstName} ${user.lastName}")
            }
            updateMap.put("type", "image")
            updateMap.put("payload", payload)
            updateMap.put("timestamp", ServerValue.TIMESTAMP)
            updateMap.put("userID", user.key)
            issueReference.L().R(updateMap, { error, databaseReference ->
                notifyImageUploaded(helper, imagePayload, error, databaseReference)
            })
        }

    }

    /**
     * The write's error and reference are ignored, so the listener is called whether or not the
     * write succeeded; it is skipped when no image listener is registered.
     */
    private fun notifyImageUploaded(helper: TaskFBHelper, imagePayload: HashMap<String, Any>, error: DatabaseError?, databaseReference: DatabaseReference) {
        if (helper.mImageListener != null) {
            helper.mImageListener!!.onMediaUploaded(imagePayload)
        }
    }


}

/*
 * Turns the Uri of an uploaded audio clip into an audio update record under the user's
 * organization at tasks/progress/<issueId>/updates. When the write completes, it passes the audio
 * metadata to the helper's audio listener. The metadata map sits under key "0" of a payload map,
 * beside the update type, optional author name, server timestamp and user key.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import com.google.firebase.database.DatabaseReference
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User

internal class AudioUploadCallback(private val reference: FirebaseOptions, private val length: Long, private val bytes: ByteArray, private val context: Context, private val user: User, private val issueId: String?, private val helper: TaskFBHelper) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        val uriString = uri.toString()
        var audioPayload: HashMap<String, Any> = HashMap<String, Any>()
        audioPayload.put("bucket", reference.h())
        audioPayload.put("contentType", "audio/x-m4a")
        audioPayload.put("length", length)
        audioPayload.put("size", bytes.size)
        audioPayload.put("url", uriString.toString())
        audioPayload.put("type", "audio")
        val client = Helper.clientOrgRef(context)
        val progressRef = client.child(user.organization).child(

                "tasks").child("progress")
        // issueId is nullable in the constructor but required here; a null value throws before any
        // write starts.
        val issueReference = progressRef.child(issueId!!).child("updates")
        val updateMap: HashMap<String, Any> = HashMap()
        val payload: HashMap<String, Any?> = HashMap()
        payload.put("0", audioPayload)
        // The name field is written only when firstName is non-empty; lastName is joined after a
        // space without its own check.
        if (!user.firstName.isNullOrEmpty()) {
            updateMap.put("name", "${user.firstName} ${user.lastName}")
        }
        updateMap.put("type", "audio")
        updateMap.put("payload", payload)
        // ServerValue.TIMESTAMP is filled in by the database with its own clock on write, so the
        // stored time does not depend on the device.
        updateMap.put("timestamp", ServerValue.TIMESTAMP)
        updateMap.put("userID", user.key)
        issueReference.L().R(updateMap, { error, databaseReference ->
            notifyAudioUploaded(helper, audioPayload, error, databaseReference)
        })
    }

    /**
     * Runs from the write's completion lambda; error and databaseReference are not read, so the
     * listener gets the metadata even after a failed write, and nothing happens when no audio
     * listener is set.
     */
    private fun notifyAudioUploaded(helper: TaskFBHelper, audioPayload: HashMap<String, Any>, error: DatabaseError?, databaseReference: DatabaseReference) {
        if (helper.mAudioListener != null) {
            helper.mAudioListener!!.onMediaUploaded(audioPayload)
        }
    }


}

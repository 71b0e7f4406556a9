/*
 * Takes image metadata already built for MediaUploader and records it as an image update under the
 * user's organization at tasks/progress/<issueId>/updates. When the write completes, it forwards
 * the same map to the helper's image listener. The payload nests the map under key "0" with type,
 * optional author name, server timestamp and user key. Null data is ignored, so nothing is written
 * and no listener is called.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.utils.MediaUploader
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue

class ImageUploadSuccessListener(private var context: Context,
                                 private var user: User, private var issueId: String?,
                                 private var helper: TaskFBHelper) : MediaUploader.OnDataSuccessListener {

    override fun onDataSuccess(data: HashMap<String, Any>?) {
        if(data!=null) {
            val client = Helper.clientOrgRef(context)
            val progressRef = client.child(user.organization).child(

                    "tasks").child("progress")
            // issueId must be non-null once data arrives; otherwise this throws before the write.
            val issueReference = progressRef.child(issueId!!).child("updates")
            val updateMap: HashMap<String, Any> = HashMap()
            val payload: HashMap<String, Any?> = HashMap()
            payload.put("0", data)
            if (!user.firstName.isNullOrEmpty()) {
                updateMap.put("name", "${user.firstName} ${user.lastName}")
            }
            updateMap.put("type", "image")
            updateMap.put("payload", payload)
            updateMap.put("timestamp", ServerValue.TIMESTAMP)
            updateMap.put("userID", user.key)
            issueReference.L().R(updateMap, { error, databaseReference ->
                notifyImageUploaded(helper, data, error, databaseReference)
            })
        }

    }

    /**
     * Runs even when the write reports an error, since error is never checked; skipped when no
     * image listener is registered.
     */
    private fun notifyImageUploaded(helper: TaskFBHelper, imagePayload: HashMap<String, Any>, error: DatabaseError?, databaseReference: DatabaseReference) {
        if (helper.mImageListener != null) {
            helper.mImageListener!!.onMediaUploaded(imagePayload)
        }
    }
}

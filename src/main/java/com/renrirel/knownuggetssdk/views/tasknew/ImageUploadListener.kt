/*
 * After a file upload succeeds, writes an "image" entry into the updates of the task progress node
 * named by progressKey. It then forwards the upload result to the helper's image listener once the
 * write's completion callback fires.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import android.content.Context
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.utils.FileUploader

class ImageUploadListener(
    private val context: Context,
    private val user: User,
    private val progressKey: String?,
    private val helper: TaskFBHelper
) : FileUploader.UploadSuccessListener {
    override fun onDataSuccess(result: HashMap<String, Any>?) {
        // A null result writes nothing and notifies no one.
        result?.let {
            val mRef = Helper.clientOrgRef(context).K(user.organization).K("tasks").K("progress")
            // A null progressKey throws here.
            val taskUpdate = mRef.K(progressKey!!).K("updates")
            val update = HashMap<String, Any?>()
            val payloads = HashMap<String, Any?>()
            // The uploaded file's data is nested under key "0" of the payload.
            payloads["0"] = result
            // The name is included only when firstName is non-empty.
            if(user.firstName != null && !user.firstName.isNullOrEmpty()) {
                update["name"] = user.firstName + " " + user.lastName
            }
            update["type"] = "image"
            update["payload"] = payloads
            update["timestamp"] = ServerValue.TIMESTAMP
            update["userID"] = user.key

            taskUpdate.N().T(update) { error, _ ->
                notifyImageUploaded(helper, result, error)
            }
        }
    }

    /**
     * The result is forwarded to mImageListener only if one is set on the helper.
     */
    private fun notifyImageUploaded(helper: TaskFBHelper, result: HashMap<String, Any>?, error: DatabaseError?) {
        helper.mImageListener?.onMediaUploaded(result)
    }
}

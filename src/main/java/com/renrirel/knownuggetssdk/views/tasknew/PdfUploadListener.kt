/*
 * After a PDF upload succeeds, tags the result with its title and writes a "pdf" entry into the
 * updates of the task progress node named by progressKey. It also raises an "updated" notification
 * request for that key. Once the write's completion callback fires, the tagged result goes to the
 * helper's PDF listener.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import android.content.Context
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.utils.FileUploader

class PdfUploadListener(
    private val pdfTitle: String?,
    private val context: Context,
    private val user: User,
    private val progressKey: String?,
    private val helper: TaskFBHelper
) : FileUploader.UploadSuccessListener {
    override fun onDataSuccess(result: HashMap<String, Any>?) {
        result?.let {
            // The title is put into the result map itself, so it is saved in the payload and seen
            // by the listener. A null pdfTitle throws.
            it["pdfTitle"] = pdfTitle!!
            val mRef = Helper.clientOrgRef(context).K(user.organization).K("tasks").K("progress")
            val taskUpdate = mRef.K(progressKey!!).K("updates")
            val update = HashMap<String, Any?>()
            val payloads = HashMap<String, Any?>()
            payloads["0"] = result
            if (user.firstName != null && !user.firstName.isNullOrEmpty()) {
                update["name"] = user.firstName + " " + user.lastName
            }
            update["type"] = "pdf"
            update["payload"] = payloads
            update["timestamp"] = ServerValue.TIMESTAMP
            update["userID"] = user.key

            // This request is made before the write is started and does not wait for its outcome.
            helper.raiseIssueNotificationRequest(context, progressKey, "updated")
            taskUpdate.N().T(update) { error, _ ->
                notifyPdfUploaded(helper, result, error)
            }
        }
    }

    /**
     * The result is forwarded to mPDFListener only if one is set on the helper.
     */
    private fun notifyPdfUploaded(helper: TaskFBHelper, result: HashMap<String, Any>?, error: DatabaseError?) {
        helper.mPDFListener?.onMediaUploaded(result)
    }
}

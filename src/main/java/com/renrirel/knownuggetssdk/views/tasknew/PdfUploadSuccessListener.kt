/*
 * Adds the PDF title to the uploaded file's metadata and asks the helper to raise an "updated"
 * notification for the issue. It then writes a pdf update under the organization's
 * tasks/progress/<issueId>/updates and passes the metadata to the helper's PDF listener once the
 * write completes. Null data skips all of this.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.utils.MediaUploader
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue

class PdfUploadSuccessListener(private val pdfTitle: String?, private var context: Context,
                               private var user: User, private var issueId: String?,
                               private var helper: TaskFBHelper) : MediaUploader.OnDataSuccessListener {
    override fun onDataSuccess(data: HashMap<String, Any>?) {
        if(data!=null) {
            // The title is put into the caller's map itself, so both the stored payload and the
            // listener see pdfTitle; a null title throws here before anything is sent.
            data!!.put("pdfTitle", pdfTitle!!)
            val client = Helper.clientOrgRef(context)
            val progressRef = client.child(user.organization).child(
                    "tasks").child("progress")
            val issueReference = progressRef.child(issueId!!).child("updates")
            val updateMap: HashMap<String, Any> = HashMap()
            val payload: HashMap<String, Any?> = HashMap()
            payload.put("0", data)
            if (!user.firstName.isNullOrEmpty()) {
                updateMap.put("name", "${user.firstName} ${user.lastName}")
            }
            updateMap.put("type", "pdf")
            updateMap.put("payload", payload)
            updateMap.put("timestamp", ServerValue.TIMESTAMP)
            updateMap.put("userID", user.key)
            // The notification is requested before the write starts, so it does not wait for the
            // write's result.
            helper.raiseIssueNotificationRequest(context,issueId!!, "updated")
            issueReference.L().R(updateMap, { error, databaseReference ->
                notifyPdfUploaded(helper, data, error, databaseReference)
            })
        }

    }

    private fun notifyPdfUploaded(helper: TaskFBHelper, pdf: HashMap<String, Any>, error: DatabaseError?, databaseReference: DatabaseReference) {
        if (helper.mPDFListener != null) {
            helper.mPDFListener!!.onMediaUploaded(pdf)
        }
    }
}

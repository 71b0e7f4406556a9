/*
 * Reads and writes a shared task's progress in Firebase Realtime Database and uploads its media to
 * Firebase Storage. Most task data lives under the task's id in the organization's tasks/progress
 * node: pushed update entries, one issue_status value, one issue_remark and per-user user_status
 * entries. Resolve and reopen details go to the task's nugget under nuggets/tasks instead. The
 * Storage uploads build a path from the organization, the user uid, the task id and the current
 * time, fetch the download URL, and then either push an update entry holding the media details or
 * hand those details back to the caller. Live listening needs a reference method such as
 * setNewIssueUpdateListener to run first, because it stores the query that the listener factory
 * attaches to.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.UserIssue
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.FileUploader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import config.UploadConfig

/**
 * Implements the IssueFbHelper operations for shared tasks. The unchecked-cast suppression covers
 * the many casts of snapshot values to HashMap, since DataSnapshot.value is returned untyped.
 */
@Suppress("UNCHECKED_CAST")
class TaskFBHelper: IssueFbHelper() {

    /**
     * Points newIssueUpdateQuery at the task's updates list and then attaches the child listener.
     * The query must be assigned first, because createIssueUpdatesChildListener does nothing while
     * it is null. A null issueId throws at the !! before anything is stored.
     */
    override fun setNewIssueUpdateListener(context: Context?, issueId: String?, key: String?) {
        val user = DataUtils.getUser(context)
        newIssueUpdateQuery = Helper.clientOrgRef(context)
            .child(user.organization).child("tasks").child("progress")
            .child(issueId!!).child("updates")
        // With a known last key, only later entries are delivered: with keys k1, k2, k3 and key
        // k2, orderByKey().startAfter yields k3 only. Push keys sort by creation time, so this
        // skips updates already shown. A null or empty key keeps the full list.
        if (key != null && key.isNotEmpty()) {
            newIssueUpdateQuery = newIssueUpdateQuery.orderByKey().startAfter(key)
        }
        // keepSynced keeps this location cached and refreshed locally even while no listener is
        // attached, so the updates stay readable offline.
        newIssueUpdateQuery.keepSynced(true)
        createIssueUpdatesChildListener()
    }

    /**
     * Builds one ChildEventListener that turns each update snapshot into a UserIssue and forwards
     * it to mIssueInterfaceListener. The three reporting callbacks parse the same way and differ
     * only in which interface method they call.
     */
    override fun createIssueUpdatesChildListener() {
        if (newIssueUpdateQuery != null) {
            newIssueUpdateChildListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChild: String?) {
                    // Snapshots with no value, or arriving while no interface listener is set, are
                    // ignored. The bean mapping fills the UserIssue, then the raw map's userId,
                    // when it is a String, is copied in through setuId. The snapshot key is stored
                    // so the receiver can tell entries apart. Any mapping or cast exception is
                    // printed and only that entry is dropped.
                    if (mIssueInterfaceListener != null && dataSnapshot.value != null) {
                        try {
                            val issue = dataSnapshot.getValue(UserIssue::class.java)
                            val hashMap = dataSnapshot.value as HashMap<String?, Any>
                            if (issue != null){
                                if (hashMap.containsKey("userId") && hashMap["userId"] is String){
                                    issue.setuId(hashMap["userId"] as String?)
                                }
                            }
                            if (issue != null) {
                                issue.key = dataSnapshot.key
                                mIssueInterfaceListener.onNewIssueUpdateAdded(issue)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Same parsing as onChildAdded; an edited entry is reported through
                // onIssueChanged.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChild: String?) {
                    if (mIssueInterfaceListener != null && dataSnapshot.value != null) {
                        try {
                            val issue = dataSnapshot.getValue(UserIssue::class.java)
                            val hashMap = dataSnapshot.value as HashMap<String?, Any>
                            if (issue != null){
                                if (hashMap.containsKey("userId") && hashMap["userId"] is String){
                                    issue.setuId(hashMap["userId"] as String?)
                                }
                            }
                            if (issue != null) {
                                issue.key = dataSnapshot.key
                                mIssueInterfaceListener.onIssueChanged(issue)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Same parsing again; the removed entry's last value is passed to onIssueRemoved.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    if (mIssueInterfaceListener != null && dataSnapshot.value != null) {
                        try {
                            val issue = dataSnapshot.getValue(UserIssue::class.java)
                            val hashMap = dataSnapshot.value as HashMap<String?, Any>
                            if (issue != null){
                                if (hashMap.containsKey("userId") && hashMap["userId"] is String){
                                    issue.setuId(hashMap["userId"] as String?)
                                }
                            }
                            if (issue != null) {
                                issue.key = dataSnapshot.key
                                mIssueInterfaceListener.onIssueRemoved(issue)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChild: String?) {

                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            // Once attached, onChildAdded first fires once for each existing matching entry and
            // then for each new one.
            newIssueUpdateQuery.addChildEventListener(newIssueUpdateChildListener)
        }
    }

    /**
     * Watches only the signed-in user's entry under user_status, keyed by user.key. It then hands
     * off to setUserStatusListener, which relies on mUserStatusQuery being set beforehand.
     */
    override fun setUserStatusReference(issueId: String?, context: Context?) {
        val user = DataUtils.getUser(context)

        mUserStatusQuery = Helper.clientOrgRef(context)
            .child(user.organization).child("tasks").child("progress")
            .child(issueId!!).child("user_status")
            .child(user.key)
        mUserStatusQuery.keepSynced(true)
        setUserStatusListener()
    }

    /**
     * Same pattern for the single issue_status value shared by the whole task: the reference is
     * stored before setIssueStatusListener runs.
     */
    override fun setIssueStatusReference(issueId: String?, context: Context?) {
        val user = DataUtils.getUser(context)
        mIssueStatusQuery =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
                .child(issueId!!).child("issue_status")

        mIssueStatusQuery.keepSynced(true)
        setIssueStatusListener()
    }

    /**
     * Pages backwards through updates older than lastKey and returns them through a bolts task,
     * newest first.
     */
    override fun getOldUpdates(context: Context?, count: Int, lastKey: String?, issueId: String?): bolts.Task<MutableList<HashMap<String, Any>>> {
        val user = DataUtils.getUser(context)
        // endBefore excludes lastKey, and limitToLast keeps the last count+1 keys before it.
        // Example: with keys a to e, lastKey e and count 2, the query returns b, c and d.
        val oldIssueUpdateQuery = Helper.clientOrgRef(context)
            .child(user.organization).child("tasks").child("progress")
            .child(issueId!!).child("updates").orderByKey()
            .endBefore(lastKey).limitToLast(count+1)
        oldIssueUpdateQuery.keepSynced(true)

        val s = bolts.TaskCompletionSource<MutableList<HashMap<String, Any>>>()

        // The list is filled inside the callback, so the returned task stays pending until the
        // read finishes or is cancelled.
        val data: MutableList<HashMap<String, Any>> = ArrayList()
        val oldUpdateListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each entry's map gets its own key added under "key", and any entry equal to
                // lastKey is skipped. add(0, …) reverses key order, so the b, c, d example yields
                // [d, c, b]. An empty result completes with an empty list.
                for (snapshot in dataSnapshot.children) {
                    val hashMap = snapshot.value as HashMap<String, Any>
                    hashMap["key"] = snapshot.key.toString()
                    if (lastKey != snapshot.key.toString()) {
                        data.add(0, hashMap)
                    }
                }
                s.setResult(data)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // trySetError leaves the task unchanged if it has already completed.
                s.trySetError(Exception(databaseError.message))
            }
        }
        // A single-value listener reads once and then detaches, so onDataChange completes the task
        // at most once.
        oldIssueUpdateQuery.addListenerForSingleValueEvent(oldUpdateListener)
        return s.task
    }

    /**
     * Reads the newest count updates once and returns them newest first. With keys a to e and
     * count 2, the query gives d and e, and the list is [e, d].
     */
    override fun getLatestUpdates(context: Context?, count: Int, issueId: String?): bolts.Task<MutableList<HashMap<String, Any>>> {
        val user = DataUtils.getUser(context)
        val latestUpdateQuery = Helper.clientOrgRef(context)
            .child(user.organization).child("tasks").child("progress")
            .child(issueId!!).child("updates").orderByKey()
            .limitToLast(count)
        latestUpdateQuery.keepSynced(true)
        val s = bolts.TaskCompletionSource<MutableList<HashMap<String, Any>>>()
        val data: MutableList<HashMap<String, Any>> = ArrayList()
        val latestUpdateListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (snapshot in dataSnapshot.children) {
                    val hashMap = snapshot.value as HashMap<String, Any>
                    hashMap["key"] = snapshot.key.toString()
                    data.add(0, hashMap)
                }
                s.setResult(data)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                s.trySetError(Exception(databaseError.message))
            }
        }
        latestUpdateQuery.addListenerForSingleValueEvent(latestUpdateListener)
        return s.task
    }

    /**
     * Pushes a remark update whose payload holds one text message under key "0". A null remark
     * throws at the !! before anything is written.
     */
    override fun addRemark(context: Context?, issueId: String?, remark: String?) {
        val user = DataUtils.getUser(context)
        val progressRef = Helper.clientOrgRef(context)
            .child(user.organization).child("tasks").child("progress")
        val updatesRef = progressRef.child(issueId!!).child("updates")

        val data = HashMap<String, Any>()
        // The name field is written only for a non-empty first name; lastName is appended as it
        // is.
        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
            data["name"] = user.firstName + " " + user.lastName
        }
        data["type"] = "remark"
        // The payload is a map keyed "0" rather than a list. Firebase stores a list as children
        // keyed by index, so both forms end up with the same child layout.
        val payload: MutableMap<String, MutableMap<String, String>> = HashMap()
        val message: MutableMap<String, String> = HashMap()
        message["type"] = "text"
        message["value"] = remark!!
        payload["0"] = message
        data["payload"] = payload
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time in
        // milliseconds on write, so stored times do not depend on the device clock.
        data["timestamp"] = ServerValue.TIMESTAMP
        data["userID"] = user.key
        // push() creates a new child with a time-ordered key, so remarks append rather than
        // overwrite.
        updatesRef.push().setValue(data)
    }

    /**
     * Queues a notification request by pushing a record to the top-level statusChangeRequests node
     * of the SDK app's database, outside the organization tree. The record carries the task id,
     * the new status, the acting user and the organization. Completion is only logged, and a null
     * status or issueId throws before the write.
     */
    override fun raiseIssueNotificationRequest(
        context: Context?,
        issueId: String?,
        status: String?
    ) {
        val user = DataUtils.getUser(context)
        val organization = DataUtils.getOrganization(context)
        val databaseReference =
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
        val statusChangeRequestRef: DatabaseReference =
            databaseReference.child("statusChangeRequests")
        val data = HashMap<String, Any?>()
        data["type"] = "shared_task"
        data["status"] = status!!
        data["userId"] = user.key
        data["nuggetId"] = issueId!!
        // Names come from getFirstName(false) and getLastName(false), not from the firstName and
        // lastName properties used elsewhere in this class.
        data["userName"] = user.getFirstName(false) + " " + user.getLastName(false)
        data["organization"] = organization
        statusChangeRequestRef.push().setValue(data).addOnCompleteListener { task1: Task<*>? ->
            Log.d(
                "Notification request",
                "raised request"
            )
        }
    }

    /**
     * Merges reopen details into the task nugget with updateChildren, so fields not listed here,
     * such as earlier resolve data, are kept.
     */
    override fun recordReopened(context: Context?, nugget: Nugget, comment: String) {
        val user = DataUtils.getUser(context)
        val nuggetRef: DatabaseReference =
            Helper.clientOrgRef(context).child(user.organization).child("nuggets").child("tasks")
                .child(nugget.key)
        val data = HashMap<String, Any?>()
        data["reopenedBy"] = user.key
        data["reopenedAt"] = ServerValue.TIMESTAMP
        data["reopenedByUserName"] = user.firstName + " " + user.lastName
        // Department and designation are skipped only when equal to the empty string. A null
        // passes this check, and updateChildren treats a null value as deleting that child.
        if (user.department != "") {
            data["reopenedByUserDepartment"] = user.department
        }
        if (user.designation != "") {
            data["reopenedByUserDesignation"] = user.designation
        }
        data["reopenedComment"] = comment
        nuggetRef.updateChildren(data)
    }

    /**
     * Like recordReopened, but for resolution: it also sets progress to "completed" and adds the
     * comment only when it is non-null. A null nugget throws at the !! before any write.
     */
    override fun recordResolved(context: Context?, nugget: Nugget?, comment: String?) {
        val user = DataUtils.getUser(context)
        val nuggetRef: DatabaseReference =
            Helper.clientOrgRef(context).child(user.organization).child("nuggets").child("tasks")
                .child(nugget!!.key)
        val data = HashMap<String, Any?>()
        data["resolvedBy"] = user.key
        data["resolvedAt"] = ServerValue.TIMESTAMP
        data["resolvedByUserName"] = user.firstName + " " + user.lastName
        if (user.department != "") {
            data["resolvedByUserDepartment"] = user.department
        }
        if (user.designation != "") {
            data["resolvedByUserDesignation"] = user.designation
        }
        if (comment != null) {
            data["comment"] = comment
        }
        data["progress"] = "completed"
        nuggetRef.updateChildren(data)
    }

    /**
     * Sets the image list of the task nugget's reopenedPayload.
     */
    override fun updateReopenedPayloadInIssueNugget(
        context: Context?,
        issueId: String?,
        list: ArrayList<HashMap<String, Any>>?
    ) {
        val organization = DataUtils.getOrganization(context)
        val myLogsRef: DatabaseReference =
            Helper.clientOrgRef(context).child(organization).child("nuggets").child("tasks").child(
                issueId!!
            )
        // The slash in the key makes updateChildren write only the nested images child, leaving
        // any other reopenedPayload fields in place. The list is stored with its indices as child
        // keys.
        val issueUpdateReopenedData: MutableMap<String, Any> = java.util.HashMap()

        //Add image data list to reopenedPayload in the current issue nugget.
        issueUpdateReopenedData["reopenedPayload/images"] = list!!
        myLogsRef.updateChildren(issueUpdateReopenedData)
    }

    /**
     * Counterpart of the reopened variant; it writes resolvedPayload/images on the same nugget
     * path.
     */
    override fun updateResolvedPayloadInIssueNugget(
        context: Context?,
        issueId: String?,
        list: ArrayList<HashMap<String, Any>>?
    ) {
        val organization = DataUtils.getOrganization(context)
        val myLogsRef: DatabaseReference =
            Helper.clientOrgRef(context).child(organization).child("nuggets").child("tasks").child(
                issueId!!
            )
        val issueUpdateResolvedData: MutableMap<String, Any> = java.util.HashMap()

        //Add image data list to resolvedPayload in the current issue nugget.
        issueUpdateResolvedData["resolvedPayload/images"] = list!!
        myLogsRef.updateChildren(issueUpdateResolvedData)
    }

    /**
     * Writes the raw status to issue_status, then logs the change both as an update entry and as
     * the user's own status. Example: status "NotStarted" is stored as given in issue_status,
     * while updateStatus and updateUserStatus both receive "reopened". Any other status passes
     * through unchanged.
     */
    override fun updateIssueStatus(
        context: Context?,
        issueId: String?,
        status: String?,
        remark: String?
    ) {
        // newStatus starts as the caller's status and is only rewritten after the issue_status
        // write, so that write always gets the original value.
        var newStatus = status
        val user = DataUtils.getUser(context)
        val progressRef =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
        val issueStatusRef = progressRef.child(issueId!!).child("issue_status")

        // Update the Issue Status
        issueStatusRef.setValue(newStatus)
        // A task moved back to "notstarted" is recorded as reopened in the updates
        if (newStatus.equals("notstarted", ignoreCase = true)) {
            newStatus = "reopened"
        }
        // Both callees keep the remark only for "completed" and "reopened", so the mapping above
        // decides whether a remark given with "notstarted" is stored.
        updateStatus(context, issueId, newStatus, remark)
        updateUserStatus(context, issueId, newStatus, remark)
    }

    /**
     * Overwrites the task's single issue_remark value. Writing null with setValue removes the
     * child in Firebase.
     */
    override fun updateIssueRemark(context: Context?, issueId: String?, remark: String?) {
        val user = DataUtils.getUser(context)
        val progressRef =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
        val issueRemarkRef = progressRef.child(issueId!!).child("issue_remark")

        // Update the Issue Remark
        issueRemarkRef.setValue(remark)
    }

    /**
     * Pushes one image update that holds every image's details as a list payload, then copies the
     * same list into the nugget's resolved or reopened payload.
     */
    override fun updateIssueImageDetail(
        context: Context?,
        issueId: String?,
        imageDataList: ArrayList<HashMap<String, Any>>?,
        isIssueClose: Boolean,
        isIssueReopened: Boolean
    ) {
        val user = DataUtils.getUser(context)
        val data = HashMap<String, Any?>()
        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
            data["name"] = user.firstName + " " + user.lastName
        }
        data["timestamp"] = ServerValue.TIMESTAMP
        data["type"] = "image"
        data["userID"] = user.key
        // The copy keeps the caller's order: index i of imageDataList becomes child i of the
        // stored payload.
        val payloadData: ArrayList<HashMap<String, Any>> = java.util.ArrayList()

        //Add HashMap items to List.
        for (i in imageDataList!!.indices) {
            payloadData.add(i, imageDataList[i])
        }
        data["payload"] = payloadData
        val progressRef =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
        val updatesRef = progressRef.child(issueId!!).child("updates")
        updatesRef.push().setValue(data)
        // isIssueClose wins when both flags are set; with neither flag set, only the update entry
        // is written.
        if (isIssueClose) {
            updateResolvedPayloadInIssueNugget(context, issueId, payloadData)
        } else if (isIssueReopened) {
            updateReopenedPayloadInIssueNugget(context, issueId, payloadData)
        }
    }

    /**
     * Records a single media item of any type as an update entry. The entry's type is taken from
     * media["type"], and the item becomes the only element of the payload list.
     */
    override fun updateIssueMediaDetail(
        context: Context?,
        issueId: String?,
        media: HashMap<String, Any>?,
        isIssueClose: Boolean,
        isIssueReopened: Boolean
    ) {
        // With no user, nothing is written; the other methods here use the user without this
        // check.
        val user = DataUtils.getUser(context) ?: return
        val data = HashMap<String, Any?>()
        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
            data["name"] = user.firstName + " " + user.lastName
        }
        data["timestamp"] = ServerValue.TIMESTAMP
        // media!! throws on null before anything is written. The entry's type mirrors the item's
        // own type, for example "audio" for the details built in uploadAudioOffline.
        data["type"] = media!!["type"]
        data["userID"] = user.key
        val payloadData: ArrayList<HashMap<String, Any>> = java.util.ArrayList()

        //Add HashMap item to List.
        payloadData.add(0, media)
        data["payload"] = payloadData
        val progressRef =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
        val updatesRef = progressRef.child(issueId!!).child("updates")
        updatesRef.push().setValue(data)
        // Only image items are mirrored into the nugget payloads: with type "Image" and
        // isIssueClose true, resolvedPayload/images becomes a one-element list. Audio or video
        // items stop after the update entry.
        if (media["type"] != null && media["type"] is String && (media["type"] as String).isNotEmpty() && (media["type"] as String).equals("image", ignoreCase = true)) {
            if (isIssueClose) {
                updateResolvedPayloadInIssueNugget(context, issueId, payloadData)
            } else if (isIssueReopened) {
                updateReopenedPayloadInIssueNugget(context, issueId, payloadData)
            }
        }
    }

    /**
     * Replaces the user's whole user_status entry with name, status, optional remark and server
     * time. setValue drops any fields left from the previous entry.
     */
    override fun updateUserStatus(
        context: Context?,
        issueId: String?,
        status: String?,
        remark: String?
    ) {
        val user = DataUtils.getUser(context)
        val progressRef =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
        val myLogsRef =
            progressRef.child(issueId!!).child("user_status").child(user.key)
        val data = HashMap<String, Any?>()
        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
            data["name"] = user.firstName + " " + user.lastName
        }
        // Example: status "completed" with remark "done" stores remark "done", while any other
        // status with the same remark stores none.
        if (remark != null && (status == "completed" || status == "reopened")) data["remark"] =
            remark
        data["status"] = status!!
        data["timestamp"] = ServerValue.TIMESTAMP
        myLogsRef.setValue(data)
    }

    /**
     * Pushes a status update whose payload is a map holding one text message under key "0", the
     * same shape that addRemark writes.
     */
    override fun updateStatus(
        context: Context?,
        issueId: String?,
        status: String?,
        remark: String?
    ) {
        val user = DataUtils.getUser(context)
        val myLogsRef: DatabaseReference =
            Helper.clientOrgRef(context).child(user.organization).child("tasks").child("progress")
                .child(issueId!!).child("updates")
        val data = HashMap<String, Any?>()
        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
            data["name"] = user.firstName + " " + user.lastName
        }
        data["type"] = "status"
        val payload: MutableMap<String, Any> = HashMap()
        val message: MutableMap<String, Any?> = HashMap()
        message["type"] = "text"
        // A null status throws here, after the name has been prepared but before any write.
        message["value"] = status!!
        if (remark != null && (status == "completed" || status == "reopened")) {
            message["remark"] = remark
        }
        payload["0"] = message
        data["payload"] = payload
        data["timestamp"] = ServerValue.TIMESTAMP
        data["userID"] = user.key
        myLogsRef.push().setValue(data)
    }

    /**
     * Uploads raw video bytes to Storage, reports progress to mVideoListener and, on success,
     * pushes a video update. The returned UploadTask lets the caller pause or cancel the upload.
     */
    override fun uploadVideo(
        context: Context?,
        issueId: String?,
        videoFile: ByteArray?
    ): UploadTask {

        // The same SDK app instance supplies both the options, whose storageBucket names the
        // bucket, and the Storage client.
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)

        // The object path is bucket/organization/user uid/<issueId>_video_<millis>.mp4. The
        // millisecond stamp keeps repeated uploads for one task at separate paths.
        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
            Helper.getUserUid(context)
        )
            .child(issueId + "_video_" + Date().time + ".mp4")

        val metadata = StorageMetadata.Builder()
        metadata.setContentType("video/mp4")

        // putBytes sends the whole array from memory. The content type is set so the stored object
        // carries video/mp4.
        val uploadTask = storage.putBytes(videoFile!!, metadata.build())

        // Progress is a percentage: 512 of 2048 bytes gives 100.0 * 512 / 2048 = 25.0, and
        // starting with 100.0 makes the division floating point. A pause is reported through
        // onMediaUploadCancelled.
        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            mVideoListener?.onMediaUploadProgress(
                100.0 * taskSnapshot
                    .bytesTransferred / taskSnapshot
                    .totalByteCount
            )
        }
            .addOnPausedListener { mVideoListener?.onMediaUploadCancelled() }
            .addOnFailureListener { mVideoListener?.onMediaUploadError() }
            .addOnCanceledListener { mVideoListener?.onMediaUploadCancelled() }
            .onSuccessTask { storage.downloadUrl }
            .addOnFailureListener { mVideoListener?.onMediaUploadError() }
            .addOnSuccessListener {
                // Runs after the download URL fetch succeeds. onSuccessTask starts that fetch only
                // after the upload succeeds, so "it" here is the download Uri, not the upload
                // snapshot.
                val publicUrl = it.toString()
                val videoDetail = HashMap<String, Any?>()
                videoDetail["bucket"] = options.storageBucket
                videoDetail["contentType"] = "video/mp4"
                // size is the byte array length, which matches what was uploaded.
                videoDetail["size"] = videoFile.size
                videoDetail["url"] = publicUrl
                videoDetail["type"] = "video"
                val progressRef = Helper.clientOrgRef(context)
                    .child(user.organization).child("tasks").child("progress")
                val updatesRef = progressRef
                    .child(issueId!!)
                    .child("updates")
                val data = HashMap<String, Any?>()
                val payload: MutableMap<String, MutableMap<String, Any?>> = HashMap()
                payload["0"] = videoDetail
                if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                    data["name"] = user.firstName + " " + user.lastName
                }
                data["type"] = "video"
                data["payload"] = payload
                data["timestamp"] = ServerValue.TIMESTAMP
                data["userID"] = user.key
                // The listener gets the details built above from the completion callback of the
                // database write.
                updatesRef.push().setValue(data) { databaseError, databaseReference ->
                    mVideoListener?.onMediaUploaded(videoDetail)
                }
            }
        return uploadTask
    }

    /**
     * Uploads a PDF either through FileUploader or directly to Storage, as chosen by
     * UploadConfig.useFileUploader(). Both routes raise an "updated" notification and push a pdf
     * update that carries fileName as pdfTitle.
     */
    override fun uploadPDF(
        context: Context?,
        issueId: String?,
        pdfUri: Uri?,
        fileName: String?,
        size: Long
    ) {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)
        // pdfUri!! throws on a null uri before either route starts. f only supplies the size
        // written into the Storage custom metadata; the update entry records the size argument
        // instead.
        val f = File(pdfUri!!.path)

        // The route is chosen once per call, and the FileUploader branch returns before any
        // Storage reference is created.
        if(UploadConfig.useFileUploader()){
            var pdfByteArray = ByteArray(0)
            try {
                 val inputStream = context!!.contentResolver.openInputStream(pdfUri)
                 // The stream is read until it ends; if opening fails the array stays empty and
                 // the empty data is still passed on.
                 pdfByteArray = inputStream!!.readBytes()
            }catch (ex: FileNotFoundException){
                ex.printStackTrace()
            }catch (ex: IOException){
                ex.printStackTrace()
            }
            // FileUploader does the storage work and calls back with a detail map. Here pos is 0,
            // and the trailing strings ".pdf", "pdf" and "application/pdf" describe the file. No
            // task is returned on this route.
            FileUploader.startUpload(context,0,pdfByteArray,options.storageBucket.toString(),object: FileUploader.UploadSuccessListener{
                override fun onDataSuccess(data: HashMap<*, *>) { val element = data as HashMap<String, Any>?
                    if (element != null) {
                        // The returned map is copied so that pdfTitle can be added without
                        // changing FileUploader's map.
                        val pdfDetail = HashMap<String, Any?>(element)
                        pdfDetail["pdfTitle"] = fileName
                        val progressRef = Helper.clientOrgRef(context)
                            .child(user.organization).child("tasks").child("progress")
                        val updatesRef = progressRef
                            .child(issueId!!)
                            .child("updates")
                        val data = HashMap<String, Any?>()
                        val payload: MutableMap<String, MutableMap<String, Any?>> = HashMap()
                        payload["0"] = pdfDetail
                        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                            data["name"] = user.firstName + " " + user.lastName
                        }
                        data["type"] = "pdf"
                        data["payload"] = payload
                        data["timestamp"] = ServerValue.TIMESTAMP
                        data["userID"] = user.key
                        // The notification request is sent before the update write starts, so it
                        // does not wait for that write.
                        raiseIssueNotificationRequest(context, issueId, "updated")
                        updatesRef.push().setValue(data) { databaseError, databaseReference ->
                            mPDFListener?.onMediaUploaded(pdfDetail)
                        }
                    }
                }
            },".pdf","pdf","application/pdf")
            return
        }
        // Create file metadata including the content type
        val metadata = StorageMetadata.Builder()
            .setCustomMetadata("bucket", options.storageBucket)
            .setCustomMetadata("contentType", "application/pdf")
            .setCustomMetadata("size", f.length().toString())
            .build()
        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
            Helper.getUserUid(context)
        )
            .child(issueId + "_pdf_" + Date().time + ".pdf")
        // putFile reads from the uri instead of a byte array. The custom metadata stores the
        // bucket, the content type and the file length as strings.
        val uploadTask = storage.putFile(pdfUri, metadata)

        // Same percentage formula as in uploadVideo, reported to mPDFListener.
        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            mPDFListener?.onMediaUploadProgress(
                100.0 * taskSnapshot
                    .bytesTransferred / taskSnapshot
                    .totalByteCount
            )
        }
            .addOnPausedListener { mPDFListener?.onMediaUploadCancelled() }
            .addOnFailureListener { mPDFListener?.onMediaUploadError() }
            .addOnCanceledListener { mPDFListener?.onMediaUploadCancelled() }
            .onSuccessTask { storage.downloadUrl }
            .addOnFailureListener { mPDFListener?.onMediaUploadError() }
            .addOnSuccessListener {
                // The entry is written only when the upload task is not in the cancelled state.
                // Apart from size, which comes from the argument, it matches the FileUploader
                // route.
                if (!uploadTask.isCanceled) {
                    val publicUrl = it.toString()
                    val pdfDetail = HashMap<String, Any?>()
                    pdfDetail["bucket"] = options.storageBucket
                    pdfDetail["contentType"] = "application/pdf"
                    pdfDetail["size"] = size
                    pdfDetail["url"] = publicUrl
                    pdfDetail["type"] = "pdf"
                    pdfDetail["pdfTitle"] = fileName
                    val progressRef = Helper.clientOrgRef(context)
                        .child(user.organization).child("tasks").child("progress")
                    val updatesRef = progressRef
                        .child(issueId!!)
                        .child("updates")
                    val data = HashMap<String, Any?>()
                    val payload: MutableMap<String, MutableMap<String, Any?>> = HashMap()
                    payload["0"] = pdfDetail
                    if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                        data["name"] = user.firstName + " " + user.lastName
                    }
                    data["type"] = "pdf"
                    data["payload"] = payload
                    data["timestamp"] = ServerValue.TIMESTAMP
                    data["userID"] = user.key
                    raiseIssueNotificationRequest(context, issueId, "updated")
                    updatesRef.push().setValue(data) { databaseError, databaseReference ->
                        mPDFListener?.onMediaUploaded(pdfDetail)
                    }
                }
            }
    }

    /**
     * Uploads one image of a batch and hands its details to mImageListener without writing any
     * update entry. pos goes into the object name, so images from one batch get distinct paths.
     */
    override fun uploadMultipleImage(
        context: Context?,
        issueId: String?,
        imageFile: ByteArray?,
        pos: Int
    ): UploadTask {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)
        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
            Helper.getUserUid(context)
        ).child(issueId + "_image_" + pos + "_" +  Date().time + ".jpg")
        val uploadTask = storage.putBytes(imageFile!!)

        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            mImageListener?.onMediaUploadProgress(
                100.0 * taskSnapshot
                    .bytesTransferred / taskSnapshot
                    .totalByteCount
            )
        }
            .addOnPausedListener { mImageListener?.onMediaUploadCancelled() }
            .addOnFailureListener { mImageListener?.onMediaUploadError() }
            .addOnCanceledListener { mImageListener?.onMediaUploadCancelled() }
            .onSuccessTask { storage.downloadUrl }
            .addOnFailureListener { mImageListener?.onMediaUploadError() }
            .addOnSuccessListener {
                // The details are built only when a listener exists to receive them, since nothing
                // else keeps them.
                if (!uploadTask.isCanceled && mImageListener != null) {
                    val publicUrl = it.toString()
                    val imageDetail = HashMap<String, Any?>()
                    imageDetail["bucket"] = options.storageBucket
                    imageDetail["contentType"] = "image/jpeg"
                    imageDetail["size"] = imageFile.size
                    imageDetail["url"] = publicUrl
                    imageDetail["type"] = "image"
                    mImageListener.onMediaUploaded(imageDetail)
                }
            }
        return uploadTask
    }

    /**
     * Uploads one image and records it as its own update entry. On the FileUploader route it
     * returns null, because no UploadTask exists, and a null imageFile does nothing there. On the
     * Storage route a null imageFile throws at putBytes.
     */
    override fun uploadImage(
        context: Context?,
        issueId: String?,
        imageFile: ByteArray?,
        pos: Int
    ): UploadTask? {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)

        if (UploadConfig.useFileUploader()) {
            if (imageFile != null) {
                FileUploader.startUpload(context, pos, imageFile, options.storageBucket.toString(), object: FileUploader.UploadSuccessListener {
                    override fun onDataSuccess(data: HashMap<*, *>) { val element = data as HashMap<String, Any>?
                        if (element != null) {
                            val progressRef = Helper.clientOrgRef(context)
                                .child(user.organization).child("tasks").child("progress")
                            val updatesRef = progressRef
                                .child(issueId!!)
                                .child("updates")
                            val data = HashMap<String, Any?>()
                            val payload: MutableMap<String, MutableMap<String, Any>> = HashMap()
                            // The FileUploader map is stored unchanged as the payload and is also
                            // passed to the listener.
                            payload["0"] = element
                            if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                                data["name"] = user.firstName + " " + user.lastName
                            }
                            data["type"] = "image"
                            data["payload"] = payload
                            data["timestamp"] = ServerValue.TIMESTAMP
                            data["userID"] = user.key
                            updatesRef.push().setValue(data) { databaseError, databaseReference ->
                                mImageListener?.onMediaUploaded(element)
                            }
                        }
                    }
                }, ".jpg", "image", "image/jpeg")
            }
            return null
        }

        // Unlike uploadMultipleImage, this name has no position part, so two uploads for one task
        // differ only by their millisecond stamp.
        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
            Helper.getUserUid(context)
        ).child(issueId + "_image_" +  Date().time + ".jpg")
        val uploadTask = storage.putBytes(imageFile!!)
        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            mImageListener?.onMediaUploadProgress(
                100.0 * taskSnapshot
                    .bytesTransferred / taskSnapshot
                    .totalByteCount
            )
        }
            .addOnPausedListener { mImageListener?.onMediaUploadCancelled() }
            .addOnFailureListener { mImageListener?.onMediaUploadError() }
            .addOnCanceledListener { mImageListener?.onMediaUploadCancelled() }
            .onSuccessTask { storage.downloadUrl }
            .addOnFailureListener { mImageListener?.onMediaUploadError() }
            .addOnSuccessListener(object: OnSuccessListener<Any> {
                // o is the download Uri from the chained task; toString gives the URL stored in
                // the details.
                override fun onSuccess(o: Any?) {
                    if (!uploadTask.isCanceled) {
                        val publicUrl = o.toString()
                        val imageDetail = HashMap<String, Any?>()
                        imageDetail["bucket"] = options.storageBucket
                        imageDetail["contentType"] = "image/jpeg"
                        imageDetail["size"] = imageFile.size
                        imageDetail["url"] = publicUrl
                        imageDetail["type"] = "image"
                        val progressRef = Helper.clientOrgRef(context)
                            .child(user.organization).child("tasks").child("progress")
                        val updatesRef = progressRef
                            .child(issueId!!)
                            .child("updates")
                        val data = HashMap<String, Any?>()
                        val payload: MutableMap<String, MutableMap<String, Any?>> = HashMap()
                        payload["0"] = imageDetail
                        if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                            data["name"] = user.firstName + " " + user.lastName
                        }
                        data["type"] = "image"
                        data["payload"] = payload
                        data["timestamp"] = ServerValue.TIMESTAMP
                        data["userID"] = user.key
                        updatesRef.push().setValue(data) { databaseError, databaseReference ->
                            mImageListener?.onMediaUploaded(imageDetail)
                        }
                    }
                }
            })
        return uploadTask
    }

    /**
     * Uploads each image through uploadImageOffline and writes the results once. A single image is
     * recorded through updateIssueMediaDetail, several through updateIssueImageDetail. Both paths
     * then raise an "updated" notification and, unless the task is being closed, show the
     * gamification popup.
     */
    override fun uploadImage(
        context: Context?,
        issueId: String?,
        imageFiles: ArrayList<ByteArray>?,
        isIssueClose: Boolean,
        isIssueReopen: Boolean
    ) {
        // imageFiles!! throws on null. An empty list skips both branches, so nothing is written.
        if (imageFiles!!.size == 1) {
            uploadImageOffline(context, issueId, imageFiles[0], 0).continueWith<Any?> { task ->
                if (task.result != null) {
                    updateIssueMediaDetail(context, issueId, task.result, isIssueClose, isIssueReopen)
                    raiseIssueNotificationRequest(context, issueId, "updated")
                    if (!isIssueClose) {
                        showGamificationPopupForImageUpdate(context, issueId)
                    }
                }
                null
            }
            return
        }
        val imageDataList = ArrayList<HashMap<String, Any>>()
        for (i in 0 until imageFiles.size) {
            // Results arrive in completion order, so three images finishing as 2, 0, 1 are listed
            // in that order. A failed upload gives a null result and is not added, so the count
            // never reaches imageFiles.size and no combined update is written.
            uploadImageOffline(context, issueId, imageFiles[i], i).continueWith<Any?> { task ->
                if (task.result != null) {
                    imageDataList.add(task.result)
                    // Write a single update once every image has been uploaded
                    if (imageDataList.size == imageFiles.size) {
                        updateIssueImageDetail(context, issueId, imageDataList, isIssueClose, isIssueReopen)
                        raiseIssueNotificationRequest(context, issueId, "updated")
                        if (!isIssueClose) {
                            showGamificationPopupForImageUpdate(context, issueId)
                        }
                    }
                }
                null
            }
        }
    }

    /**
     * Uploads one image and returns a bolts task that completes with its details map instead of
     * writing anything, leaving callers such as the batch uploadImage to decide what to record.
     * Neither route reports progress.
     */
    override fun uploadImageOffline(
        context: Context?,
        issueId: String?,
        imageFile: ByteArray?,
        pos: Int
    ): bolts.Task<HashMap<String, Any>> {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)
        val taskCompletionSource = bolts.TaskCompletionSource<HashMap<String, Any>>()

        if (UploadConfig.useFileUploader()) {
            if (imageFile != null) {
                FileUploader.startUpload(context, pos, imageFile, options.storageBucket.toString(), object: FileUploader.UploadSuccessListener {
                    override fun onDataSuccess(data: HashMap<*, *>) { val element = data as HashMap<String, Any>?
                        // The returned task completes only from these callbacks; with a null
                        // imageFile nothing is uploaded and the task stays pending.
                        taskCompletionSource.setResult(element)
                    }

                    override fun onDataFailed() {
                        taskCompletionSource.setError(Exception("Image upload failed"))
                    }
                }, ".jpg", "image", "image/jpeg")
            }
        } else {
            // Same path pattern as uploadMultipleImage, with pos keeping images from one batch
            // apart.
            val storage = FirebaseStorage.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(context)
            ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
                Helper.getUserUid(context)
            ).child(issueId + "_image_" + pos + "_" + Date().time + ".jpg")
            // The chained task fails if either the upload or the URL fetch fails, so the single
            // failure listener below covers both.
            val uploadTask = storage.putBytes(imageFile!!).onSuccessTask { storage.downloadUrl }
            uploadTask.addOnSuccessListener {
                val publicUrl = it.toString()
                val imageDetail = HashMap<String, Any>()
                // The cast turns the nullable bucket into a non-null value for this
                // HashMap<String, Any>; a null bucket throws here.
                imageDetail["bucket"] = options.storageBucket as String
                imageDetail["contentType"] = "image/jpeg"
                imageDetail["size"] = imageFile.size
                imageDetail["url"] = publicUrl
                imageDetail["type"] = "image"
                // Success completes the task with the image details; a failure sets its error.
                taskCompletionSource.setResult(imageDetail)
            }
            uploadTask.addOnFailureListener { taskCompletionSource.trySetError(it) }
        }
        return taskCompletionSource.task
    }

    /**
     * Uploads audio without progress reporting and records it through updateIssueMediaDetail. It
     * then raises an "updated" notification and, unless the task is assigned to the user
     * themselves, shows the gamification popup for a stub Nugget typed incident-audio-only.
     */
    override fun uploadAudioOffline(context: Context?, issueId: String?, audioFile: ByteArray?, length: Long, assignedToSelf: Boolean) {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)

        if(UploadConfig.useFileUploader()){
            if(audioFile!=null){
                FileUploader.startUpload(context,0,audioFile,options.storageBucket.toString(),object: FileUploader.UploadSuccessListener{
                    override fun onDataSuccess(data: HashMap<*, *>) { val element = data as HashMap<String, Any>?
                        if(element!=null){
                            updateIssueMediaDetail(context, issueId, element, false)

                            raiseIssueNotificationRequest(context, issueId, "updated")

                            if (!assignedToSelf){
                                // Only the key, the classification type and the nugget type are
                                // filled in before showGamificationPopup.
                                val nugget = Nugget()
                                nugget.key = issueId
                                nugget.classificationType = "tasklist"
                                nugget.type = "incident-audio-only"
                                showGamificationPopup(context, nugget)
                            }
                        }
                    }
                },".m4a","audio","audio/x-m4a")
            }
            return
        }

        // The path follows uploadAudio's pattern, with no position part.
        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization)
            .child(Helper.getUserUid(context)).child(issueId + "_audio_" + Date().time + ".m4a")
        // On this route a null audioFile throws at putBytes. Only success is handled, so a failed
        // upload or URL fetch leads to no write.
        val uploadTask = storage.putBytes(audioFile!!).onSuccessTask { storage.downloadUrl }
        uploadTask.addOnSuccessListener(object: OnSuccessListener<Any> {

            override fun onSuccess(o: Any?) {

                val publicUrl = o.toString()
                val audioDetail = HashMap<String, Any?>()
                audioDetail["bucket"] = options.storageBucket
                audioDetail["contentType"] = "audio/x-m4a"
                // size is the byte count, while length is the value passed in by the caller.
                audioDetail["length"] = length
                audioDetail["size"] = audioFile.size
                audioDetail["url"] = publicUrl
                audioDetail["type"] = "audio"

                // updateIssueMediaDetail pushes an update of type "audio". Since that type is not
                // "image", no nugget payload is touched.
                updateIssueMediaDetail(context, issueId, audioDetail, false)

                raiseIssueNotificationRequest(context, issueId, "updated")
                if (!assignedToSelf){
                    val nugget = Nugget()
                    nugget.key = issueId
                    nugget.classificationType = "tasklist"
                    nugget.type = "incident-audio-only"
                    showGamificationPopup(context, nugget)
                }

            }
        })
    }

    /**
     * Online counterpart of uploadAudioOffline. It reports progress and the result to
     * mAudioListener, writes the audio update itself instead of going through
     * updateIssueMediaDetail, and sends no notification.
     */
    override fun uploadAudio(
        context: Context?,
        issueId: String?,
        audioFile: ByteArray?,
        length: Long
    ): UploadTask {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)

        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization).child(
            Helper.getUserUid(context)
        ).child(issueId + "_audio_" + Date().time + ".m4a")

        val uploadTask = storage.putBytes(audioFile!!)

        // Same percentage formula as in uploadVideo, reported to mAudioListener.
        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            mAudioListener?.onMediaUploadProgress(
                100.0 * taskSnapshot
                    .bytesTransferred / taskSnapshot
                    .totalByteCount
            )
        }
            .addOnPausedListener { mAudioListener?.onMediaUploadCancelled() }
            .addOnFailureListener { mAudioListener?.onMediaUploadError() }
            .addOnCanceledListener { mAudioListener?.onMediaUploadCancelled() }
            .onSuccessTask { storage.downloadUrl }
            .addOnFailureListener { mAudioListener?.onMediaUploadError() }
            .addOnSuccessListener(object: OnSuccessListener<Any> {
                override fun onSuccess(o: Any?) {
                    val publicUrl = o.toString()
                    val audioDetail = HashMap<String, Any?>()
                    audioDetail["bucket"] = options.storageBucket
                    audioDetail["contentType"] = "audio/x-m4a"
                    audioDetail["length"] = length
                    audioDetail["size"] = audioFile.size
                    audioDetail["url"] = publicUrl
                    audioDetail["type"] = "audio"
                    val progressRef = Helper.clientOrgRef(context)
                        .child(user.organization).child("tasks").child("progress")
                    val updatesRef = progressRef
                        .child(issueId!!)
                        .child("updates")
                    val data = HashMap<String, Any?>()
                    val payload: MutableMap<String, MutableMap<String, Any?>> = HashMap()
                    payload["0"] = audioDetail
                    if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                        data["name"] = user.firstName + " " + user.lastName
                    }
                    data["type"] = "audio"
                    data["payload"] = payload
                    data["timestamp"] = ServerValue.TIMESTAMP
                    data["userID"] = user.key
                    updatesRef.push().setValue(data) { databaseError, databaseReference ->
                        mAudioListener?.onMediaUploaded(audioDetail)
                    }
                }
            })

        return uploadTask
    }

    /**
     * Same flow as uploadAudioOffline, but for video: a FileUploader or Storage upload, then
     * updateIssueMediaDetail, an "updated" notification and, for tasks not assigned to self, the
     * popup for an incident-video-only stub Nugget.
     */
    override fun uploadVideoOffline(context: Context?, issueId: String?, videoFile: ByteArray?, assignedToSelf: Boolean) {
        val options = KnowNuggetsSDK.getInstance().getAppInstance(context).options
        val user = DataUtils.getUser(context)

        if(UploadConfig.useFileUploader()){
            if(videoFile!=null){
                FileUploader.startUpload(context,0,videoFile,options.storageBucket.toString(),object: FileUploader.UploadSuccessListener{
                    override fun onDataSuccess(data: HashMap<*, *>) { val element = data as HashMap<String, Any>?
                        if(element!=null){
                            updateIssueMediaDetail(context, issueId, element, false)

                            raiseIssueNotificationRequest(context, issueId, "updated")

                            if (!assignedToSelf){
                                val nugget = Nugget()
                                nugget.key = issueId
                                nugget.classificationType = "tasklist"
                                nugget.type = "incident-video-only"
                                showGamificationPopup(context, nugget)
                            }
                        }
                    }
                },".mp4","video","video/mp4")
            }
            return
        }

        val storage = FirebaseStorage.getInstance(
            KnowNuggetsSDK.getInstance().getAppInstance(context)
        ).getReferenceFromUrl("gs://" + options.storageBucket).child(user.organization)
            .child(Helper.getUserUid(context)).child(issueId + "_video_" + Date().time + ".mp4")
        val metadata = StorageMetadata.Builder()
        metadata.setContentType("video/mp4")
        // The content type is set as in uploadVideo, and the chained task yields the download URL.
        val uploadTask = storage.putBytes(videoFile!!, metadata.build()).onSuccessTask { storage.downloadUrl }
        uploadTask.addOnSuccessListener(object: OnSuccessListener<Any> {

            override fun onSuccess(o: Any?) {

                val publicUrl = o.toString()
                val videoDetail = HashMap<String, Any?>()
                videoDetail["bucket"] = options.storageBucket
                videoDetail["contentType"] = "video/mp4"
                videoDetail["size"] = videoFile.size
                videoDetail["url"] = publicUrl
                videoDetail["type"] = "video"

                updateIssueMediaDetail(context, issueId, videoDetail, false)

                raiseIssueNotificationRequest(context, issueId, "updated")
                if (!assignedToSelf){
                    val nugget = Nugget()
                    nugget.key = issueId
                    nugget.classificationType = "tasklist"
                    nugget.type = "incident-video-only"
                    showGamificationPopup(context, nugget)
                }

            }
        })
    }

    /**
     * Static helpers that read share logs and write form updates. All except updateEditedFormInfo
     * take the organization from DataUtils.getOrganization rather than from the user.
     */
    companion object {

        /**
         * Collects the toID of every share log entry of the task and completes a Play services
         * Task with the list. The listener removes itself after its first call, so it acts as a
         * one-time read; with no logs the list is empty. An entry without toID throws at the !!.
         */
        fun getTaskMembers(context: Context?, issueId: String?): Task<List<String>> {
            val taskCompletionSource = TaskCompletionSource<List<String>>()
            val data: MutableList<String> = ArrayList()
            val organization = DataUtils.getOrganization(context)
            val myLogsRef: DatabaseReference =
                Helper.clientOrgRef(context).child(organization).child("tasks")
                    .child("shareLogs").child(issueId!!)
            myLogsRef.keepSynced(true)
            myLogsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for (snapshot in dataSnapshot.children) {
                            val hashMap = snapshot.value as HashMap<String?, Any>?
                            val uid = hashMap!!["toID"] as String?
                            data.add(uid!!)
                        }
                    }
                    taskCompletionSource.setResult(data)
                    myLogsRef.removeEventListener(this)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
            return taskCompletionSource.task
        }

        /**
         * Writes a form response as an update entry whose payload is a one-element list. A
         * non-empty responseKey overwrites that existing entry in place, keeping its position in
         * key order; otherwise push appends a new entry.
         */
        fun setClosureFormUpdate(context: Context?, issueId: String?, payload: HashMap<String, Any?>, responseKey: String?, type: String) {
            val organization = DataUtils.getOrganization(context)

            val user = DataUtils.getUser(context)

            // The payload list holds exactly one element, the given map, which is stored as child
            // "0".
            val payloadData: MutableList<Any> = java.util.ArrayList()
            payloadData.add(0, payload)
            val data = HashMap<String, Any>()
            data["payload"] = payloadData
            if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                data["name"] = user.firstName + " " + user.lastName
            }
            data["timestamp"] = ServerValue.TIMESTAMP
            data["type"] = type
            data["userID"] = user.key

            val progressRef = Helper.clientOrgRef(context)
                .child(organization).child("tasks").child("progress")
            val updatesRef = progressRef.child(issueId!!).child("updates")

            // Example: a null or empty responseKey pushes a new child, while responseKey "r1"
            // writes to updates/r1 and replaces whatever was there.
            if (responseKey == null || responseKey.isEmpty()){
                updatesRef.push().setValue(data)
            }else {
                updatesRef.child(responseKey).setValue(data)
            }
        }

        /**
         * Same write as setClosureFormUpdate, but payload and type are nullable and checked with
         * !!, so a null in either throws before anything is written.
         */
        fun setFormUpdate(context: Context?, issueId: String?, payload: HashMap<String, Any>?, responseKey: String?, type: String?) {
            val organization = DataUtils.getOrganization(context)

            val user = DataUtils.getUser(context)

            val payloadData: MutableList<Any> = java.util.ArrayList()
            payloadData.add(0, payload!!)
            val data = HashMap<String, Any>()
            data["payload"] = payloadData
            if (user.firstName != null && user.firstName!!.isNotEmpty()) {
                data["name"] = user.firstName + " " + user.lastName
            }
            data["timestamp"] = ServerValue.TIMESTAMP
            data["type"] = type!!
            data["userID"] = user.key

            val progressRef = Helper.clientOrgRef(context)
                .child(organization).child("tasks").child("progress")
            val updatesRef = progressRef.child(issueId!!).child("updates")

            if (responseKey == null || responseKey.isEmpty()){
                updatesRef.push().setValue(data)
            }else {
                updatesRef.child(responseKey).setValue(data)
            }
        }

        /**
         * Deletes one update entry of the task by its key; a null issueId or updateId throws
         * first.
         */
        fun removeFormUpdate(context: Context?, issueId: String?, updateId: String?) {
            val organization = DataUtils.getOrganization(context)
            DataUtils.getUser(context)

            val progressRef = Helper.clientOrgRef(context)
                .child(organization).child("tasks").child("progress")
            val updatesRef = progressRef.child(issueId!!).child("updates")

            updatesRef.child(updateId!!).removeValue()
        }

        /**
         * Records which form response was edited, by whom and for which form, under a child of the
         * task nugget named by formUpdateType. setValue replaces anything stored there before. The
         * initiator comes from Helper.getUserUid, not from user.key as in the update entries.
         */
        fun updateEditedFormInfo(context: Context?, issueId: String?, formKey: String, editedFormResponseId: String, formUpdateType: String?) {
            val user = DataUtils.getUser(context)

            val progressRef = Helper.clientOrgRef(context).child(user.organization)
                .child("nuggets").child("tasks")
            // A null formUpdateType throws at the !! before the write.
            val payloadRef = progressRef.child(issueId!!).child(formUpdateType!!)

            val data: MutableMap<String, Any> = java.util.HashMap()
            data["initiatorId"] = Helper.getUserUid(context)
            data["responseId"] = editedFormResponseId
            data["formId"] = formKey
            payloadRef.setValue(data)
        }
    }
}

/*
 * Keeps a per-response edit lock in Firebase Realtime Database so that only one signed-in user at
 * a time works on a shared form response. handleLockProperties runs a transaction on the
 * response's lockProperties node. The transaction claims, refreshes or refuses the lock based on
 * the stored user id and a 15-minute window around the server time passed in. A 5-second
 * main-thread watchdog checks connectivity in case the transaction stalls. removeLockPropertiesSt,
 * which removeST calls with isExited true and no listener, clears only the timestamp and reports
 * the result through LockFormSubmissionListener.
 */
package com.renrirel.knownuggetssdk.views.forms

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.utils.DataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.abs

object FormLocationRolesSharingHelper {

    // Lock data stored under a form response's lockProperties node
    data class LockProperties(
        var userId: String = "",
        var userName: String = "",
        var st: Long? = 0L // server timestamp
    )

    // Listener for callbacks of handleLockProperties
    interface LockPropertiesListener {
        /**
         * exitScreen tells the caller whether to leave the form screen after the dialog, rather
         * than keep editing.
         */
        fun showErrorDialog(message: String, exitScreen: Boolean)
        /**
         * st is the timestamp read from the committed snapshot, which is the server time this call
         * wrote.
         */
        fun onLockPropertiesTransactionCompleted(st: Long?)
    }

    // Listener for removeLockPropertiesSt
    interface LockFormSubmissionListener {
        fun onFormSubmissionSuccess()
        fun onFormExitSuccess()
        fun showErrorDialog(message: String, exitScreen: Boolean)
    }

    // Server time used as the timestamp of the lock
    var localTimestampFromServer = 0L


    /**
     * Runs a transaction on the response's lockProperties so that only one user works on the form at a time.
     * Aborts the transaction if another user locked the form within the last 15 minutes.
     **/
    fun handleLockProperties(
        context: Context, serverTimeInMs: Long, userId: String,
        formId: String, responseKey: String, isTimerInterval: Boolean, lockPropertiesListener: LockPropertiesListener?
    ) {
        /** If the transaction hasn't finished after 5 seconds, verify the internet connection again.
         * When isTimerInterval is false the transaction was called after the user tried to submit the form,
         * so the error dialog exits the screen
         * */
        var timedOut = false
        // The same main-looper handler schedules the watchdog and posts every listener call, so
        // callbacks always run on the main thread even though the transaction callbacks may arrive
        // elsewhere.
        val handler = Handler(Looper.getMainLooper())
        // The watchdog only acts when the connectivity check reports no internet. If the internet
        // is available it does nothing, and the transaction result is delivered whenever it
        // arrives.
        val runnable = Runnable {
            handler.post {
                GlobalScope.launch(Dispatchers.Main) {
                    if (!Debouncer.InternetChecker.isInternetAvailable(context)) {
                        // Setting timedOut makes onComplete drop the late result, so the listener
                        // does not get a second dialog or a success after this one.
                        timedOut = true
                        if (lockPropertiesListener != null) {
                            lockPropertiesListener.showErrorDialog(
                                "Internet is unavailable, please check your connection",
                                !isTimerInterval
                            )
                        }
                    }
                }
            }
        }
        val stuckTimeoutMs = 5000L
        // The watchdog is scheduled before validation and is cancelled in onComplete once the
        // transaction reports back.
        handler.postDelayed(runnable, stuckTimeoutMs)

        // doTransaction reads this shared field rather than the parameter, so a rerun of the
        // transaction uses whatever value the latest call stored.
        localTimestampFromServer = serverTimeInMs
        val organization = DataUtils.getOrganization(context)
        var currentUserId = ""
        // currentUserId is the signed-in user who takes the lock. It stays empty when there is no
        // user or uid, which makes the validation below fail.
        if (Helper.getUser(context) != null && !Helper.getUserUid(context).isNullOrEmpty()) {
            currentUserId = Helper.getUserUid(context)
        }
        var userName = ""
        DataUtils.getUser(context)?.let {

            val name = it.firstName + " " + it.lastName

            name?.apply {
                userName = this
            }
        }

        // userId here is the owner of the response path, which can differ from currentUserId. Any
        // empty key stops the call before a transaction runs and posts an error that exits the
        // screen.
        if (organization.isNullOrEmpty() || currentUserId.isNullOrEmpty() || formId.isEmpty() || responseKey.isEmpty() || userId.isEmpty()) {
            handler.post {
                lockPropertiesListener?.showErrorDialog(
                    "Some error occurred, please try again. Code: hLP",
                    true
                )
            }
            return
        }

        Helper.clientOrgRef(context).child(organization).child("forms")
            .child("UserResponses").child(userId).child(formId).child(responseKey)
            .child("lockProperties").runTransaction(object : Transaction.Handler {

                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    // The transaction handler may run doTransaction more than once with fresh
                    // data. The when branches are checked in order, so the same-user test wins
                    // even when that user's own lock is recent.
                    var lockProperties = currentData.getValue(LockProperties::class.java) ?: LockProperties("", "", 0L)
                    when {
                        // No node exists yet, so the current user claims the lock.
                        currentData.value == null -> {
                            lockProperties = LockProperties(currentUserId, userName, localTimestampFromServer)
                            Log.d("LocationRoleSharing", "lockproperty null Adding lockProperties with UserID $userId AND ServerTimestamp $localTimestampFromServer")
                        }
                        // The lock is the current user's own, so only the timestamp and display
                        // name are refreshed and the lock stays with this user.
                        lockProperties.userId == currentUserId -> {
                            lockProperties.st = localTimestampFromServer
                            lockProperties.userName = userName
                            Log.d("LocationRoleSharing", "Same user Adding lockProperties with ServerTimestamp $localTimestampFromServer")
                        }
                        (lockProperties.st ?: 0L) != 0L && isWithin15Minutes(lockProperties.st ?: 0L, localTimestampFromServer) -> {
                            // Another user's nonzero timestamp is within 15 minutes, so the write
                            // is aborted. For example, st=1,000,000 and server time 1,600,000
                            // differ by 600,000 ms (10 minutes), which is at most 900,000 ms.
                            val userName = "${context.getString(ResourceIds3.lockedByUserMessage, lockProperties.userName)} ${context.getString(ResourceIds3.lockedByUserSuffix)}"
                            handler.post {
                                lockPropertiesListener?.showErrorDialog(userName, true)
                            }
                            return Transaction.abort()
                        }
                        (lockProperties.st ?: 0L) != 0L -> {
                            // The other user's timestamp is older than 15 minutes, so the stale
                            // lock is taken over by the current user.
                            lockProperties = LockProperties(currentUserId, userName, localTimestampFromServer)
                            Log.d("LocationRoleSharing", "stale state Adding lockProperties with UserID $userId AND ServerTimestamp $localTimestampFromServer")
                        }
                        else -> lockProperties = LockProperties(currentUserId, userName, localTimestampFromServer)
                    }
                    // The whole object replaces the node, so the userId, userName and st values
                    // are written together.
                    currentData.value = lockProperties
                    return Transaction.success(currentData)
                }

                override fun onComplete(
                    error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                ) {
                    // The watchdog is cancelled whatever the outcome, including an abort.
                    handler.removeCallbacks(runnable)
                    // After an abort the snapshot holds the other user's lock, and its userName
                    // and st feed the messages below.
                    var properties = currentData?.getValue(LockProperties::class.java) ?: LockProperties("", "", 0L)

                    // Once the 5-second watchdog has shown the connectivity dialog, a late result
                    // is dropped so the listener is not called twice; when the watchdog found the
                    // internet available, the late result is still delivered.
                    if (timedOut) return

                    // An abort without an error matches neither branch, because its dialog was
                    // already posted from doTransaction.
                    handler.post {
                        when {
                            error != null -> {

                                // Request failed at the server level
                                if (isTimerInterval) {
                                    // It was called after the form was created, no need to inform the user about error on the server
                                    if (!isWithin15Minutes(
                                            properties.st
                                                ?: 0L, localTimestampFromServer
                                        )
                                    ) {
                                        // The elvis return only ends the posted block when the
                                        // listener is null.
                                        return@post lockPropertiesListener?.showErrorDialog(
                                            "Internet is unavailable, you risk losing filled data",
                                            false
                                        ) ?: return@post
                                    }
                                    return@post lockPropertiesListener?.showErrorDialog(
                                        "Internet is unavailable, please check your connection",
                                        false
                                    ) ?: return@post
                                } else {
                                    // Triggered when we attempt to submit ( !isTimerInterval )
                                    val userName = "${
                                        context.getString(
                                            ResourceIds3.lockedByUserMessage,
                                            properties.userName
                                        )
                                    } ${context.getString(ResourceIds3.lockedByUserSuffix)}"
                                    return@post lockPropertiesListener?.showErrorDialog(
                                        userName,
                                        true
                                    ) ?: return@post
                                }
                            }
                            // Only a committed transaction reports success, passing along the
                            // stored timestamp.
                            committed -> {
                                lockPropertiesListener?.onLockPropertiesTransactionCompleted(
                                    properties.st
                                ) ?: return@post
                            }
                        }
                    }
                }
            })
    }

/******** Auxiliary functions **************************************************************************/

    fun isWithin15Minutes(timestamp1: Long, timestamp2: Long): Boolean {
        // Using abs makes the argument order irrelevant. The boundary is inclusive, so a
        // difference of exactly 900,000 ms still counts as within 15 minutes.
        val differenceInMilliseconds = abs(timestamp1 - timestamp2)
        // Despite its name, this value is 900,000 milliseconds.
        val differenceInMinutes = 15 * 60 * 1000
        return (differenceInMilliseconds <= differenceInMinutes)
    }

    /******** Remove the property functions ********************************************************************/
    fun removeST(context: Context, userId: String, formKey: String, responseKey: String) {
        // Passing isExited true with no listener means errors and success are both silent.
        removeLockPropertiesSt(context, userId, formKey, responseKey, true, null)
    }
    /**
     * Clears the lock timestamp once the form was submitted or exited
     * */
    fun removeLockPropertiesSt(
        context: Context, userId: String,
        formId: String, responseKey: String, isExited: Boolean,
        lockFormSubmissionListener: LockFormSubmissionListener?
    ) {
        // Uses the same identity and key checks as handleLockProperties. On failure it returns
        // without a transaction and tells the listener, if one is given, to exit the screen.
        val organization = DataUtils.getOrganization(context)
        var currentUserId = ""
        if (Helper.getUser(context) != null && !Helper.getUserUid(context).isNullOrEmpty()) {
            currentUserId = Helper.getUserUid(context)
        }


        if (organization.isNullOrEmpty() || currentUserId.isNullOrEmpty() || formId.isEmpty() ||
            responseKey.isEmpty() || userId.isEmpty()
        ) {
            return lockFormSubmissionListener?.showErrorDialog("Some error occurred, please try again", true) ?: return
        }


        Helper.clientOrgRef(context).child(organization).child("forms")
            .child("UserResponses").child(userId).child(formId).child(responseKey)
            .child("lockProperties").runTransaction(object : Transaction.Handler {

                override fun doTransaction(currentData: MutableData): Transaction.Result {

                    // Only st is cleared, so userId and userName stay. handleLockProperties then
                    // sends a null st to its final branch, which lets any user claim the lock.
                    var properties = currentData.getValue(LockProperties::class.java)

                    if (properties == null) {
                        // An absent node is written back as an object with empty strings instead
                        // of being left missing.
                        properties = LockProperties("", "", 0L)
                    }
                    properties.st = null
                    currentData.value = properties
                    return Transaction.success(currentData)
                }

                override fun onComplete(
                    error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?
                ) {
                    when {
                        // A failure while exiting is ignored. Only a submission attempt shows a
                        // dialog, and it keeps the user on the screen.
                        error != null ->
                            // Failed at the server level
                            if (!isExited) {
                                lockFormSubmissionListener?.showErrorDialog("Please check your internet connection to submit the form", false) ?: return
                            }

                        // isExited chooses which success callback runs, so exits and submissions
                        // can be handled differently by the caller.
                        committed -> {
                            // Lock timestamp cleared
                            if (isExited)
                                lockFormSubmissionListener?.onFormExitSuccess()
                            else
                                lockFormSubmissionListener?.onFormSubmissionSuccess()
                        }
                    }
                }
            })
    }
}

package com.renrirel.knownuggetssdk.views.tasknew

import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DataSnapshot
import com.renrirel.knownuggetssdk.modelClasses.UserIssue

/**
 * Works like the latest-updates reader but leaves out the child whose key equals excludeKey. Each
 * kept UserIssue gets its key and string userId, and the caller's updates list is then passed to
 * completion.d. Conversion failures are dropped without logging. A cancelled read passes the
 * error's h() to completion.c.
 */
class OldUpdatesListener(
    private val excludeKey: String,
    private val updates: ArrayList<UserIssue>,
    private val completion: TaskCompletionSource) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        completion.c(databaseError.h())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if(dataSnapshot.h() != null) {
            // A child that fails to convert or cast is skipped, so the rest of the read still
            // completes.
            for (childSnapshot in dataSnapshot.d()) {
                try {
                    val userIssue = childSnapshot.i(UserIssue::class.java)
                    val snapshot = childSnapshot.h() as HashMap<String, Any>?
                    userIssue?.apply {
                        // A missing or non-string userId leaves uId as set during conversion.
                        if (snapshot!!.containsKey("userId") && snapshot["userId"] is String) {
                            uId = snapshot["userId"] as String?
                        }
                        key = childSnapshot.f()
                        excludeKey.let {
                            // For example, with excludeKey "a1", a child keyed "a1" is dropped and
                            // one keyed "b2" is kept. A null key never equals excludeKey, so such
                            // a child is kept.
                            if(!it.equals(key)) {
                                updates.add(this)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        // Called even if every child was skipped, so the caller always gets a list.
        completion.d(updates)
    }
}

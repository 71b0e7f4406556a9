/*
 * Turns each child of a snapshot into a UserIssue with its key and string userId, appending it to
 * the caller's issues list. The list is then passed to completion.d; a cancelled read instead
 * passes the error's h() to completion.c.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DataSnapshot
import com.renrirel.knownuggetssdk.modelClasses.UserIssue

class LatestUpdatesListener(
    private val issues: ArrayList<UserIssue>,
    private val completion: TaskCompletionSource
) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        completion.c(databaseError.h())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if(dataSnapshot.h() != null) {
            for (childSnapshot in dataSnapshot.d()) {
                // A failure while converting one child is printed and that child is skipped, so
                // the rest still load.
                try {
                    val userIssue = childSnapshot.i(UserIssue::class.java)
                    val snapshot = childSnapshot.h() as HashMap<String, Any>?
                    userIssue?.apply {
                        // userId is copied only when it is a String; otherwise uId keeps the value
                        // set during conversion.
                        if (snapshot!!.containsKey("userId") && snapshot["userId"] is String) {
                            uId = snapshot["userId"] as String?
                        }
                        key = childSnapshot.f()
                        issues.add(this)
                    }
                } catch(e : Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Reached even when dataSnapshot.h() is null, in which case the list is passed on
        // unchanged.
        completion.d(issues)
    }
}

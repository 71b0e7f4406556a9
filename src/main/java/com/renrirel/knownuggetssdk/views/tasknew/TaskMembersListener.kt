/*
 * Builds User objects from a snapshot map, one per entry, and adds each new one to the caller's
 * users list. That list is passed to completion.d, guarded by completion.a().v(). After each data
 * callback, this listener passes itself to reference.w; onCancelled instead passes the error's h()
 * to completion.c.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.modelClasses.User

class TaskMembersListener (
    private val users: ArrayList<User>,
    private val completion: TaskCompletionSource,
    private val reference: DatabaseReference
) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        completion.c(databaseError.h())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if(dataSnapshot.h() != null) {
            // A value that is not a HashMap throws here, and nothing in this method catches it.
            val map = dataSnapshot.h() as HashMap<String, Any>
            for (key in map.keys) {
                var newUser : User
                // The outer map keys are not used; the user's key comes from the inner "userId"
                // field.
                val userInfo = map[key] as HashMap<String, Any>?
                userInfo?.let {
                    newUser = User()
                    // Each missing or non-string field becomes "", so {"firstName":"X"} yields
                    // firstName "X" and empty lastName, avatar and key.
                    newUser.firstName = (if (userInfo["firstName"] != null && userInfo["firstName"] is String) userInfo["firstName"] else "") as String?
                    newUser.lastName = (if (userInfo["lastName"] != null && userInfo["lastName"] is String) userInfo["lastName"] else "") as String?
                    newUser.avatar = (if (userInfo["avatar"] != null && userInfo["avatar"] is String) userInfo["avatar"] else "") as String?
                    newUser.key = (if (userInfo["userId"] != null && userInfo["userId"] is String) userInfo["userId"] else "") as String?
                    newUser.designation = " "
                    // Entries equal to a User already in the list are not added again.
                    if (!users.contains(newUser)) {
                        users.add(newUser)
                    }
                }
            }
        }
        // completion.d is called only when completion.a().v() is false.
        if (!completion.a().v()) completion.d(users)
        reference.w(this)
    }
}

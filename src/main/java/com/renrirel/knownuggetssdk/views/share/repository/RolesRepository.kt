/*
 * Reads the active roles of the current organisation once from the Firebase Realtime Database and
 * hands them back through callbacks. The query orders the organisation's roles node by isActive
 * and keeps only entries equal to true. Each child is mapped to Roles, then the list goes to
 * onSuccess and the raw keyed map goes to onSuccessMap.
 */
package com.renrirel.knownuggetssdk.views.share.repository

import android.content.Context

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.views.share.model.Roles

class RolesRepository {

    /**
     * The roles are read once, so no listener stays registered; onSuccessMap defaults to doing
     * nothing.
     */
    fun fetchRoles(context: Context,
                         onSuccess: (List<Roles>) -> Unit,
                         onFailure: (Exception) -> Unit,
                         onSuccessMap: (HashMap<String, Any>) -> Unit = { }){
        val organisation = DataUtils.getOrganization(context)
        val rolesResult = Helper.clientOrgRef(context).child(organisation).child("roles")
        val query = rolesResult.orderByChild("isActive").equalTo(true)
        // Keeps this query's data cached and synced on the device, so a later read can be served
        // from the local copy.
        query.keepSynced(true)
        query.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(error: DatabaseError) {
                onFailure(Exception(error.message))
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // When no active role exists the value is null and neither success callback runs.
                if (snapshot.value != null) {
                    val result: ArrayList<Roles> = ArrayList()
                    for (issue in snapshot.children) {
                        val roles = issue.getValue(Roles::class.java)
                        if (roles != null) {
                            result.add(roles)
                        }
                    }
                    // onSuccess runs before onSuccessMap, which gets the same data keyed by each
                    // role's database key.
                    onSuccess(result)

                    if (snapshot.value is java.util.HashMap<*, *>) {
                        val hm: java.util.HashMap<String, Any> =
                            snapshot.value as java.util.HashMap<String, Any>
                        onSuccessMap(hm)
                    }
                }
            }
        })

    }

}

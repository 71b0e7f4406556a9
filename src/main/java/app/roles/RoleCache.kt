/*
 * Loads the current user's role map from the realtime database and keeps it in shared companion
 * state, then flattens it into lists of role keys. fetchRoles either completes at once from the
 * cached map or attaches a one-shot listener that stores the snapshot and completes a
 * TaskCompletionSource. Both list loaders chain on that task.
 */
package app.roles

import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.utils.DataUtils

/**
 * Class for caching roles
 */
abstract class RoleCache {
    companion object RoleCacheAccess {
        var isRolesLoaded = false
        /**
         * Maps a category key to its entries; each successful data change replaces the whole map
         * rather than editing it.
         */
        var roles = HashMap<String, HashMap<String, Any>>()
        private var roleKeys = ArrayList<String>()

        private class RoleDataListener(private val ref: DatabaseReference, private val source: TaskCompletionSource<Any>) :
            ValueEventListener {
            // A cancelled read completes the source with null; trySetResult does not throw if the
            // source is already done.
            override fun onCancelled(error: DatabaseError) {
                source.trySetResult(null)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Removing the listener first makes it fire once, since a second change would call
                // setResult on a completed source, which throws.
                ref.removeEventListener(this)
                // The flag is set even when the value is missing, so an empty node still counts as
                // loaded.
                isRolesLoaded = true
                if (snapshot.getValue() != null && snapshot.getValue() is HashMap<*, *>) {
                    roles = snapshot.getValue() as HashMap<String, HashMap<String, Any>>
                    source.setResult(roles)
                } else {
                    source.setResult(null)
                }
            }
        }

        fun fetchRoles(context: Context): Task<Any> {
            val org = DataUtils.getOrganization(context)
            val source = TaskCompletionSource<Any>()
            // The cache is used only when it is loaded and holds more than 100 categories; with 3
            // categories a new listener is attached and the node is read again.
            if (isRolesLoaded && roles.size > 100) {
                source.setResult(roles)
            } else {
                val ref = Helper.clientOrgRef(context).child(org).child("userRoles").child(Helper.getUserUid(context))
                // keepSynced keeps this node mirrored in the local cache, so later reads can be
                // served from it.
                ref.keepSynced(true)
                ref.addValueEventListener(RoleDataListener(ref, source))
            }
            return source.getTask()
        }


        /**
         * A map such as {admin: {read, write}} becomes admin-read, admin-write, admin-all, with
         * each category's -all key added after its entries and category order following HashMap
         * iteration. A null fetch result completes the source with null.
         */
        private fun buildRoleList(source: TaskCompletionSource<ArrayList<String>>, task: Task<Any>) {
            if (task.getResult() != null) {
                task.getResult()?.let {
                    val roles = it as HashMap<String, HashMap<String, Any>>
                    val roleKeys = ArrayList<String>()
                    for (catKey in roles.entries) {
                        for (key in catKey.value.keys) {
                            roleKeys.add("${catKey.key}-$key")
                        }
                        roleKeys.add("${catKey.key}-all")
                    }
                    source.setResult(roleKeys)
                }
            } else {
                source.setResult(null)
            }
        }

        /**
         * The flattening is the same as buildRoleList but joined with -~-, so admin gives
         * admin-~-read and admin-~-all.
         */
        private fun buildSeparatedRoleList(source: TaskCompletionSource<ArrayList<String>>, task: Task<Any>) {
            if (task.getResult() != null) {
                task.getResult()?.let {
                    val roles = it as HashMap<String, HashMap<String, Any>>
                    val roleKeys = ArrayList<String>()
                    for (catKey in roles.entries) {
                        for (key in catKey.value.keys) {
                            roleKeys.add("${catKey.key}-~-$key")
                        }
                        roleKeys.add("${catKey.key}-~-all")
                    }
                    source.setResult(roleKeys)
                }
            } else {
                source.setResult(null)
            }
        }

        fun loadRoleList(context: Context): Task<ArrayList<String>> {
            val source = TaskCompletionSource<ArrayList<String>>()
            // The continuation only fills source, so callers see the outcome through the returned
            // source task alone.
            fetchRoles(context).continueWith { t -> this.buildRoleList(source, t) }
            return source.getTask()
        }

        fun loadSeparatedRoleList(context: Context): Task<ArrayList<String>> {
            val source = TaskCompletionSource<ArrayList<String>>()
            fetchRoles(context).continueWith { t -> this.buildSeparatedRoleList(source, t) }
            return source.getTask()
        }

    }
}

/*
 * Reads the cached location config in one continuation of the fetch task, so callers chain on the
 * returned Task; a result that is not a HashMap gives the empty list.
 */
package roles

import android.content.Context
import app.config.OrgConfigCache
import bolts.Task

/**
 * The location-role ids the form lists listen to under forms/locationForms/user_forms: one
 * "<locationKey>-<roleKey>" id for each role node (a map-valued child) of each location in the
 * organisation's config/locations, the pairs SuperHomeHeaderView counts forms for. The caller adds
 * the user's "<locationKey>-all" id itself. Completes with an empty list when there is no config.
 */
class LocationRolesRepository {
    companion object {
        fun getLocationRoleIds(context: Context): Task<ArrayList<String>> =
            OrgConfigCache.fetchConfigLocations(context).continueWith { task ->
                val ids = ArrayList<String>()
                val locations = task.result as? HashMap<*, *>
                locations?.forEach { (locationKey, location) ->
                    (location as? HashMap<*, *>)?.forEach { (roleKey, role) ->
                        if (role is HashMap<*, *> && !ids.contains("$locationKey-$roleKey")) {
                            ids.add("$locationKey-$roleKey")
                        }
                    }
                }
                ids
            }
    }
}

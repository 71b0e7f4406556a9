/*
 * Reads loosely typed shift data held in maps. Two overloads return the first role's name, taking
 * either a whole shift map or its role list. isValidOpenShift checks a user map against the
 * shift's forUsers map. All are stateless companion functions, so call order does not matter.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail

import java.util.ArrayList
import java.util.HashMap

class ShiftDetailHelper {

    companion object {
        /**
         * Only the first role counts; a null map, a missing or non-list "roles", an empty list or
         * a non-String name gives "".
         */
        fun getShiftRoleName(shiftMap: HashMap<String, Any>?): String {
            if (shiftMap != null && shiftMap.containsKey("roles") && shiftMap["roles"] is ArrayList<*>){
                val rolesMaps: ArrayList<HashMap<String, Any>> = shiftMap["roles"] as ArrayList<HashMap<String, Any>>
                if (rolesMaps.isNotEmpty()) {
                    val rolesInfo: HashMap<String, Any> = rolesMaps[0]
                    if (rolesInfo.containsKey("name") && rolesInfo.get("name") is String) {
                        return rolesInfo.get("name") as String
                    }
                }
            }
            return ""
        }

        /**
         * Same lookup as the map overload, for callers already holding the roles list.
         */
        fun getShiftRoleName(rolesList: ArrayList<HashMap<String, Any>>?): String {
            if (rolesList!=null) {
                val rolesMaps: ArrayList<HashMap<String, Any>> = rolesList
                if (rolesMaps.isNotEmpty()) {
                    val rolesInfo: HashMap<String, Any> = rolesMaps[0]
                    if (rolesInfo.containsKey("name") && rolesInfo.get("name") is String) {
                        return rolesInfo.get("name") as String
                    }
                }
            }
            return ""
        }

        /**
         * Every forUsers key must map to a list holding the user's value under that key; e.g.
         * {"team": ["a","b"]} passes for team "b" but fails for "c".
         */
        fun isValidOpenShift(shiftMap: HashMap<String, Any>, userMap: HashMap<String, Any>): Boolean {
            val forUsers = shiftMap.get("forUsers") as? HashMap<String, Any>
            if (forUsers != null) {
                // Compare ids
                val psoitions = ArrayList(forUsers.keys)
                val validPositions = ArrayList<String>()
                for (position in psoitions) {
                    // A missing or non-list entry becomes an empty list, which fails that key.
                    val idList: ArrayList<String?> = forUsers.get(position) as? ArrayList<String?> ?: ArrayList<String?>()
                    val userObjectId = userMap[position] as? String
                    if (idList.contains(userObjectId)) {
                        validPositions.add(position)
                    }
                }
                // Check for shift count matching
                return psoitions.size==validPositions.size
            }
            // A shift without a forUsers map is open to any user.
            return true
        }
    }
}

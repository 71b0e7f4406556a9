/*
 * Records one shift attendance edit with its original and edited data and can turn itself into a
 * key-value map.
 */
package com.renrirel.knownuggetssdk.modelClasses.editShiftAttendance

import com.google.firebase.database.Exclude
import java.io.Serializable
import java.util.ArrayList

data class EditShiftWriteData(
    val createdAt: Map<String, String>,
    val userId: String,
    val organization: String,
    val isMobile: Boolean = true,
    val originalData: ArrayList<*>,
    val editedData: ArrayList<*>,
    val shiftUserId: String,
    val shiftDay: String,
    val shiftId: String,
) : Serializable {
    /**
     * Firebase's Exclude annotation keeps this method out of the object's serialized fields.
     */
    @Exclude
    fun toMap(): Map<String, Any> {
        // userId and isMobile are not copied, so the map holds only these seven keys.
        return mapOf(
            "createdAt" to createdAt,
            "organization" to organization,
            "originalData" to originalData,
            "editedData" to editedData,
            "shiftUserId" to shiftUserId,
            "shiftDay" to shiftDay,
            "shiftId" to shiftId,
        )
    }

}

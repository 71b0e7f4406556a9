/*
 * Reads and changes attendance records in Firebase Realtime Database for editing a shift's
 * attendance. An attendance map holds a "ci" sub-map and an optional "co" sub-map, each with
 * eventId, userId and createdAt fields. Small getters pull these out and fall back to "" or -1
 * when a field is missing. Deletion stamps each sub-map with who deleted it and when, copies it
 * under deletedAttendanceEvents, and then removes it from attendanceEvents. The two request
 * methods push a request under RPC/<name>/request, then listen on RPC/<name>/response under the
 * same push key until the server writes a map there.
 */
package com.renrirel.knownuggetssdk.views.editShiftAttendance

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.editShiftAttendance.EditAttendanceData
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView.EditShiftAttendanceDataListener
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView.EditShiftCreateResponseListener
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Holds no state; every function lives in the companion object, so callers use them without an
 * instance.
 */
class EditAttendanceHelper {
    companion object {

        /**
         * The "ci" entry is deleted here, and a "co" entry in the same map is deleted as well.
         */
        fun deleteAttendanceEvents(context: Context?, ciCoMap: HashMap<*, *>) {
            // Both start empty, so a missing or non-String eventId or userId on ci skips the ci
            // delete.
            var ciEventId = ""
            var userId = ""
            if (ciCoMap.containsKey("ci") && ciCoMap["ci"] is HashMap<*, *>) {
                val ciMap = ciCoMap["ci"] as HashMap<String, Any?>
                if (ciMap.containsKey("eventId") && ciMap["eventId"] is String) {
                    ciEventId = ciMap["eventId"] as String
                }
                if (ciMap.containsKey("userId") && ciMap["userId"] is String) {
                    userId = ciMap["userId"] as String
                }

                if (ciEventId != "" && userId != "") {
                    doAttendanceDelete(context,
                        ciMap,
                        ciEventId,
                        userId)
                }
            }
            // Checked separately from ci, so a map with only a co entry can still have it deleted,
            // provided co carries its own userId.
            if (ciCoMap["co"] is HashMap<*, *>) {
                val coMap = ciCoMap["co"] as HashMap<String, Any?>
                // Falls back to the ci userId when co has none. For example, ci {userId:"u1"} with
                // a co lacking userId deletes co under u1. If neither has one, the co delete is
                // skipped.
                val coUserId = coMap["userId"] as? String ?: userId
                // With isCi=false this reads co's eventId, not ci's, despite the function name.
                val coEventId = getCiEventId(ciCoMap, false)
                if (coEventId != "" && coUserId != "") {
                    doAttendanceDelete(context, coMap, coEventId, coUserId)
                }
            }
        }

        /**
         * The map must be mutable because it is stamped in place, and that same stamped map is
         * what gets archived.
         */
        fun doAttendanceDelete(
            context: Context?,
            map: HashMap<String, Any?>,
            eventId: String,
            userId: String,
        ) {
            val currentUser = DataUtils.getUser(context)
            val orgId = DataUtils.getOrganization(context)
            // These fields are written into the caller's own ci or co map, so the caller sees the
            // deletion markers afterwards.
            map["isDeleted"] = true
            map["deletedByUserId"] = Helper.getUserUid(context)
            map["deletedUserName"] =
                currentUser.firstName + " " + currentUser.lastName
            map["deletedReason"] = "Attendance edit"
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with its server
            // time on write, so deletedAt does not depend on the device clock.
            map["deletedAt"] = ServerValue.TIMESTAMP
            // Keep a copy of the deleted event before removing the original
            val dbChild2: DatabaseReference =
                Helper.clientOrgRef(context).child(orgId).child("deletedAttendanceEvents")
                    .child(userId).child(eventId)
            // The archive path uses the same userId/eventId keys as attendanceEvents, so the copy
            // sits at the mirror of the original's location.
            dbChild2.setValue(map)
            val dbChild: DatabaseReference =
                Helper.clientOrgRef(context).child(orgId).child("attendanceEvents").child(userId)
                    .child(eventId)
            // Both writes are issued one after the other with no completion listener, so this
            // method returns before either finishes.
            dbChild.removeValue()
        }

        /**
         * @param ciCoMap - pass the attendance event map
         * @param isCi - true : returns CI in milliseconds, false: returns CO in milliseconds
         */
        fun getCiCo(ciCoMap: HashMap<*, *>?, isCi: Boolean): Long {
            // -1 means the sub-map is missing, or its createdAt is absent or not a Long. For
            // example, {ci:{createdAt:5000L}} gives 5000 for isCi=true and -1 for isCi=false.
            var res: Long = -1

            val key = if (isCi) "ci" else "co"

            if (ciCoMap != null && ciCoMap.containsKey(key) && ciCoMap[key] is HashMap<*, *>) {
                val item = ciCoMap[key] as HashMap<*, *>
                if (item.containsKey("createdAt") && item["createdAt"] is Long) {
                    res = (item["createdAt"]) as Long
                }
            }

            return res
        }

        /**
         * @param ciCoMap - pass the attendance event map
         * @param isCi - true : returns CI EventID
         * false: returns CO EventID
         */
        fun getCiEventId(ciCoMap: HashMap<*, *>?, isCi: Boolean = true): String {
            // "" is the not-found result, and deleteAttendanceEvents relies on it to skip a
            // delete.
            var res = ""

            val key = if (isCi) "ci" else "co"

            if (ciCoMap != null && ciCoMap.containsKey(key) && ciCoMap[key] is HashMap<*, *>) {
                val item = ciCoMap[key] as HashMap<*, *>
                if (item.containsKey("eventId") && item["eventId"] is String) {
                    res = (item["eventId"]) as String
                }
            }

            return res
        }


        /**
         * Reads the top-level overLap field, not one inside ci or co. Returns "" when it is absent
         * or not a String.
         */
        fun getOverLap(ciCoMap: HashMap<*, *>?): String {
            var res = ""

            if (ciCoMap != null && ciCoMap.containsKey("overLap") && ciCoMap["overLap"] is String) {
                res = (ciCoMap["overLap"]) as String
            }

            return res
        }

        fun requestEditAttendanceAddEdit(
            context: Context?,
            shiftUserId: String,
            shiftDay: String,
            shiftId: String,
            originalData: ArrayList<*>,
            editedData: ArrayList<*>,
            editShiftCreateResponseListener: EditShiftCreateResponseListener?
        ) {
            // Uses the SDK's getFirebaseApp instance, not the default Firebase app.
            val firebaseDatabase = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getFirebaseApp(context)).reference.child("RPC")
                .child("editAttendance")
            val editShiftAttendanceRequestRef =
                firebaseDatabase.child("request").push()
            // push() makes a unique key on the client. Reusing that key for the response path is
            // how the server's answer is paired with this request.
            val editShiftAttendanceResponseId = editShiftAttendanceRequestRef.key as String
            val editShiftAttendanceResponseRef =
                firebaseDatabase.child("response").child(editShiftAttendanceResponseId)

            // originalData and editedData are sent exactly as the caller passed them, alongside
            // the shift's user, day and id.
            val value = mapOf(
                "createdAt" to ServerValue.TIMESTAMP,
                "userId" to Helper.getUserUid(context),
                "organization" to DataUtils.getOrganization(context),
                "isMobile" to true,
                "originalData" to originalData,
                "editedData" to editedData,
                "shiftUserId" to shiftUserId,
                "shiftDay" to shiftDay,
                "shiftId" to shiftId
            )
            editShiftAttendanceRequestRef.setValue(value)
            LogInstrumentation.d("editShiftValue", "" + value)


            // The response node stays empty until the server answers the request
            editShiftAttendanceResponseRef
                .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    LogInstrumentation.d("editShiftRes", "" + snapshot.value)
                    // A null or non-map value leaves the listener attached, so it keeps waiting
                    // for a later change.
                    if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                        val editShiftAttendanceData: HashMap<String, Any> =
                            snapshot.value as HashMap<String, Any>

                        // A response without a Boolean success field is not passed to the caller,
                        // but the listener is still removed below.
                        if (editShiftAttendanceData.containsKey("success") && editShiftAttendanceData.get(
                                "success") is Boolean) {
                            val success = editShiftAttendanceData.get("success") as Boolean
                            if (editShiftCreateResponseListener != null) {
                                editShiftCreateResponseListener.onRPCresponse(editShiftAttendanceData,
                                    success)
                            }
                        }
                        // Detaching after the first map response makes this a one-shot wait.
                        editShiftAttendanceResponseRef.removeEventListener(this)
                    }
                }
            })
        }

        fun requestTimeEvents(
            context: Context?,
            shiftId: String,
            listener: EditShiftAttendanceDataListener,
        ) {
            // Uses getAppInstance here, whereas the edit request uses getFirebaseApp.
            val firebaseDatabase = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(context)).reference.child("RPC")
                .child("timeEvents")
            val timeEventsRef = firebaseDatabase.child("request").push()
            val timeEventsResponseId = timeEventsRef.key as String

            // The request carries a list of shift ids; this method always sends a list holding
            // one.
            val value = mapOf(
                "isMobile" to true,
                "createdAt" to ServerValue.TIMESTAMP,
                "userId" to Helper.getUserUid(context),
                "organization" to DataUtils.getOrganization(context),
                "shiftIds" to arrayListOf(shiftId)
            )
            // Paired with the request by the same push key, as in the edit request.
            val timeEventsResponseRef = firebaseDatabase.child("response").child(timeEventsResponseId)

            timeEventsRef.setValue(value)

            timeEventsResponseRef
                .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                // This listener is never removed, so each later change to the response node calls
                // onEditShiftAttendance again.
                override fun onDataChange(snapshot: DataSnapshot) {
                    LogInstrumentation.d("timeEvents", "" + snapshot.value)
                    if (snapshot.value != null && snapshot.value is HashMap<*, *>) {
                        val timeEventAttendanceData: HashMap<String, Any?> =
                            snapshot.value as HashMap<String, Any?>

                        // A field that is missing or of another type keeps EditAttendanceData's
                        // default, so the caller gets an object whenever a map arrives.
                        val objResult = EditAttendanceData()
                        if (timeEventAttendanceData.containsKey("count") && timeEventAttendanceData.get("count") is Long) {
                            objResult.count = timeEventAttendanceData.get("count") as Long
                        }

                        if (timeEventAttendanceData.containsKey("results") && timeEventAttendanceData.get("results") is ArrayList<*>) {
                            // results is passed on as the untyped list the database returned; its
                            // elements are not converted here.
                            objResult.results = timeEventAttendanceData.get("results") as ArrayList<*>
                        }

                        if (timeEventAttendanceData.containsKey("success") && timeEventAttendanceData.get("success") is Boolean) {
                            objResult.success = timeEventAttendanceData.get("success") as Boolean
                        }

                        if (listener != null) {
                            listener.onEditShiftAttendance(objResult)
                        }
                    }
                }
            })
        }
    }
}

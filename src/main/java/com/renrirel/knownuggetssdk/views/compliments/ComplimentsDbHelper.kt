/*
 * Streams a user's sent or received compliments from the Firebase Realtime Database and hands each
 * one, as a map, to a ComplimentDataListener. setListenerForCompliments builds the query and
 * stores it, together with its ChildEventListener, in companion fields shared by all callers.
 * removeListenerForCompliments detaches using those same fields, so it affects only the most
 * recent setup. Only additions are reported; changes, removals and moves are ignored, and a
 * cancelled query becomes onComplimentsDataError.
 */
package com.renrirel.knownuggetssdk.views.compliments

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ComplimentsDbHelper {

    /**
     * Called once per compliment added to the query, and on cancellation.
     */
    interface ComplimentDataListener {
        fun onComplimentsDataChange(complimentsMap: HashMap<String, Any?>?)
        fun onComplimentsDataError()
    }

    companion object{

        /**
         * Each setup overwrites these fields without detaching, so removal must come first to drop
         * an earlier listener.
         */
        var complimentRef: Query? = null
        var complimentListener: ChildEventListener? = null

        fun removeListenerForCompliments(){
            // Does nothing if no listener was ever set.
            if (complimentRef== null || complimentListener== null) return
            complimentRef?.removeEventListener(complimentListener!!)
        }

        fun setListenerForCompliments(
            context: Context,
            isReceivedCompliment: Boolean,
            paginationCount: Int,
            complimentDataListener: ComplimentDataListener?
        ) {

            // With no organization, or an empty one, the method returns silently and leaves the
            // fields unchanged.
            var org = DataUtils.getOrganization(context)?:return
            if (org.isEmpty()) return

            // The query orders by sentAt and starts at 1E9, which excludes entries without sentAt
            // or below that value; limitToLast keeps the paginationCount highest, e.g. 20 gives
            // the latest 20.
            complimentRef = if (isReceivedCompliment) {
                Helper.clientOrgRef(context).child(org)
                    .child("compliments").child(Helper.getUserUid(context))
                    .child("received").orderByChild("sentAt")
                    .startAt(1E9).limitToLast(paginationCount)
            } else {

                Helper.clientOrgRef(context).child(org)
                    .child("compliments").child(Helper.getUserUid(context))
                    .child("sent").orderByChild("sentAt")
                    .startAt(1E9).limitToLast(paginationCount)

            }
            // Keeps the local cache of this query updated even while no listener is attached.
            complimentRef?.keepSynced(true)

            complimentListener = object : ChildEventListener {
                // Firebase fires this once for each existing matching child when the listener
                // attaches, in query order, and again for later additions.
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    // Children whose value is not a map are skipped.
                    if (snapshot.value is HashMap<*, *>) {
                        val complimentMap = snapshot.value as HashMap<String, Any?>
                        // The snapshot key is stored under "key", replacing any field of that
                        // name.
                        complimentMap.put("key", snapshot.key as String)
                        if (complimentDataListener != null) {
                            complimentDataListener.onComplimentsDataChange(complimentMap)
                        }
                        LogInstrumentation.d("complimentData", isReceivedCompliment.toString() + ": "+ complimentMap)
                    }
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onChildRemoved(snapshot: DataSnapshot) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

                override fun onCancelled(error: DatabaseError) {
                    if (complimentDataListener != null) {
                        complimentDataListener.onComplimentsDataError()
                    }
                }
            }

            complimentRef?.addChildEventListener(complimentListener!!)
        }
    }
}

/*
 * Runs a user search as a request/response exchange over Firebase Realtime Database. startSearch
 * pushes a request under RPC/search/request and listens on RPC/search/response at the same push
 * key. Only one response listener is kept: each new search detaches the previous one first.
 * SearchResultListener hands results, or an empty list, to the caller's UserSearchDbListener.
 * addRecentContact separately stamps a chosen contact with the server time.
 */
package app.usersearch

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.usersearch.model.UserSearchResponse
import usersearch.UserSearchDbListener

class UserSearchManager {
    /**
     * Both are set together in startSearch; the isInitialized checks cover the first call.
     */
    lateinit var mUserSearchListener: ValueEventListener
    lateinit var mUserSearchResponseRef: DatabaseReference

    fun startSearch(context: Context, isSupervisor: Boolean, isKiosk: Boolean, searchQuery: String, searchView: String, userSearchDbListener: UserSearchDbListener) {

        //get logged in user
        val user: User = DataUtils.getUser(context)

        //get instance of firebase for the app
        val searchDB =
            FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))

        //get ref to search request
        val searchRequestRef = searchDB.reference.child("RPC")
            .child("search")
            .child("request")
            .push()

        //search Id
        val searchId = searchRequestRef.key as String

        // A false flag becomes null, and a null value is omitted on write, so the request carries
        // these flags only when they are true.
        val isKioskSearch = if (isKiosk) true else null
        val isSupervisorSearch = if (isSupervisor) true else null

        LogInstrumentation.d("searchId", "" + searchId)

        val include = mutableListOf(
            "avatar",
            "hasPhone",
            "location"
        )

        // Only the new_shift view adds jobType to the three default fields.
        if (searchView == "new_shift") {
            include.add("jobType")
        }

        //create search request
        val searchRequest = mapOf(
            "query" to searchQuery,
            "organization" to user.organization,
            "type" to "users",
            "authUUID" to user.key,
            "createdAt" to ServerValue.TIMESTAMP,
            "isMobile" to true,
            "isKiosk" to isKioskSearch,
            "isSupervisor" to isSupervisorSearch,
            "view" to searchView,
            "include" to include
        )

        //set search request
        searchRequestRef.setValue(searchRequest)

        //Listen for contacts response
        if (::mUserSearchListener.isInitialized && ::mUserSearchResponseRef.isInitialized)
            // Detaching the earlier listener stops responses to an older query from reaching the
            // new caller.
            mUserSearchResponseRef.removeEventListener(mUserSearchListener)

        // The push key doubles as the response node id, so this listener only sees this search's
        // answer.
        mUserSearchResponseRef = searchDB.reference.child("RPC")
            .child("search")
            .child("response")
            .child(searchId)

        mUserSearchListener = SearchResultListener(userSearchDbListener, this)

        // addValueEventListener stays attached and fires on every change, so the caller can get
        // onUsersLoaded more than once per search, including an empty list before the response
        // exists.
        mUserSearchResponseRef.addValueEventListener(mUserSearchListener)

    }

    class SearchResultListener(private val userSearchDbListener: UserSearchDbListener, private val manager: UserSearchManager) :
        ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            //Removes the listener/
            manager.mUserSearchResponseRef.removeEventListener(this)
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            //handle db response
            LogInstrumentation.d("userSearchValue", "" + dataSnapshot.value)
            // A missing node, a null mapping and success false all give an empty list, so the
            // caller never gets null.
            if (dataSnapshot.value != null) {
                val value = dataSnapshot.getValue(UserSearchResponse::class.java)
                userSearchDbListener.onUsersLoaded(if (value != null && value.success) value.results else ArrayList())
            } else {
                userSearchDbListener.onUsersLoaded(ArrayList())
            }
        }
    }

    companion object {



        /**
         * This adds the contact to the list of recent contacts
         * @param selectedUserID This is the contact to be added
         */
        fun addRecentContact(selectedUserID: String, context: Context) {
            val userOrg = DataUtils.getOrganization(context)

            //get reference of the user's recent contacts
            val db = Helper.clientOrgRef(context).child(userOrg)
                .child("recentShareContacts")
                .child(Helper.getUserUid(context))

            // ServerValue.TIMESTAMP lets the server write its own time. updateChildren merges, so
            // other recent contacts stay untouched and an existing entry only gets its time
            // refreshed.
            val recentContactsMap = mapOf(
                selectedUserID to ServerValue.TIMESTAMP
            )

            //update user's recent contacts
            db.updateChildren(recentContactsMap)
        }

    }
}

/*
 * Sends a chat search request through the Firebase Realtime Database and listens for its answer.
 * raiseSearchRPC pushes a request map under RPC/search/request, takes the generated push key as
 * the search id, then attaches a value listener at RPC/search/response/<id> that passes each
 * response map, or nothing, to the ChatSearchRPCCallback. The response reference and listener live
 * in companion state shared by every caller, so each new search first detaches the listener of the
 * previous one and only the latest search is heard.
 */
package com.renrirel.knownuggetssdk.views.chat

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.HashMap

open class BaseChatFbHelper {
    companion object {

        /**
         * Response location of the latest search; kept with mUserSearchListener so the next call
         * can detach the old listener before replacing both.
         */
        lateinit var mUserSearchResponseRef: DatabaseReference
        lateinit var mUserSearchListener: ValueEventListener


        fun raiseSearchRPC(
            context: Context,
            query: String,
            chatId: String,
            chatSearchRPCCallback: ChatSearchRPCCallback
        ) {
            val user = DataUtils.getUser(context)
            val searchRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                .getAppInstance(context)).reference.child("RPC")
                .child("search").child("request").push()

            // push() makes a child with a unique generated key, and the same key names the
            // response node listened to below.
            val searchId = searchRef.key as String
            LogInstrumentation.d("searchId", "$searchId")
            val req: MutableMap<String, Any?> = mutableMapOf()
            req["query"] = query
            req["organization"] = user.organization
            req["type"] = "chat"
            req["authUUID"] = user.key
            // The database replaces this placeholder with its own server time when the value is
            // written.
            req["createdAt"] = ServerValue.TIMESTAMP
            req["chatId"] = chatId
            req["isMobile"] = true

            searchRef.setValue(req)

            // Stop listening for the response of the previous search
            if (::mUserSearchResponseRef.isInitialized && ::mUserSearchListener.isInitialized) {
                mUserSearchResponseRef.removeEventListener(mUserSearchListener)
            }

            mUserSearchResponseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                .getAppInstance(context)).reference.child("RPC")
                .child("search")
                .child("response")
                .child(searchId)

            // A value listener fires once with the current value as soon as it is attached,
            // usually null before any response is written, and again on each change until the next
            // search removes it.
            mUserSearchListener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    chatSearchRPCCallback.onChatResponse()
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    LogInstrumentation.d("userSearchValue", "${dataSnapshot.value}")
                    // A null or non-map value reports the callback with no map, so the caller also
                    // hears about an empty or cancelled search.
                    if (dataSnapshot.value != null && dataSnapshot.value is HashMap<*, *>) {
                        chatSearchRPCCallback.onChatResponse(dataSnapshot.value as? HashMap<*, *>)
                    } else {
                        chatSearchRPCCallback.onChatResponse()
                    }

                }

            }

            mUserSearchResponseRef.addValueEventListener(mUserSearchListener)
        }


    }
}

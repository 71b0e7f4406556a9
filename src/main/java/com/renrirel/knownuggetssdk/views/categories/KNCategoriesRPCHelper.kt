/*
 * Sends a category filter request through Firebase Realtime Database and turns the answer into
 * feed items. feedFilterRPC pushes a request map under RPC/filterCategories/request, then uses the
 * generated push key to watch the matching node under RPC/filterCategories/response. When a
 * map-valued response arrives, each entry of its results list goes through mapToFeedItemModel to
 * the listener; other settled outcomes report cancellation.
 */
package com.renrirel.knownuggetssdk.views.categories

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import android.content.Context
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.feed.FeedItemModel
import com.renrirel.knownuggetssdk.utils.DataUtils
import java.util.TimeZone

class KNCategoriesRPCHelper {
    interface FilterDataListener {
        fun onFilterDataReceived(feedItemModel: FeedItemModel)
        fun onFilteredDataCancelled()
    }

    fun feedFilterRPC(
        context: Context,
        classificationType: String,
        currentOffset: Int,
        isPinned: Boolean,
        categoryId: String,
        filterDataListener: FilterDataListener
    ) {
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Helper.getUserUid(context)
        map["organization"] = DataUtils.getOrganization(context)
        map["classificationType"] = classificationType
        map["limit"] = 21
        map["offset"] = currentOffset
        map["isPinned"] = isPinned
        map["catId"] = categoryId
        // st is a placeholder the database server replaces with its own write time, while dt
        // records the device clock, so both clocks travel with the request.
        map["st"] = ServerValue.TIMESTAMP
        map["dt"] = System.currentTimeMillis()
        // getOffset returns milliseconds, including daylight saving at this instant, and dividing
        // gives seconds, e.g. UTC+05:30 yields 19800000 / 1000 = 19800.
        map["tzOffset"] = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
        map["tz"] = TimeZone.getDefault().id

        val reqResRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
            .reference
            .child("RPC")
            .child("filterCategories")
            .child("request")
            .push()

        // The push key is generated on the client before the write, so it is already known here
        // and is reused to address the response node.
        val pushNugget = reqResRef.key as String
        reqResRef.setValue(map)

        val reqResulRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
            .reference
            .child("RPC")
            .child("filterCategories")
            .child("response")
            .child(pushNugget)

        // The listener stays attached until a map-valued response arrives; a null snapshot
        // (response not written yet) is ignored while listening continues.
        reqResulRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("filterResult", "" + dataSnapshot.value)

                // Only a map response ends the exchange; a non-null value of another type reports
                // cancellation below but leaves the listener attached.
                if (dataSnapshot.value != null && dataSnapshot.value is HashMap<*, *>) {
                    val map = dataSnapshot.value as HashMap<*, *>
                    if (map["success"] is Boolean) {
                        // A missing results key counts as failure, and an empty results list
                        // produces no callback at all.
                        if (map["success"] as Boolean && map.containsKey("results")) {

                            val responseMap = map["results"] as ArrayList<HashMap<String, Any>>
                            for (item in responseMap) {
                                filterDataListener.onFilterDataReceived(mapToFeedItemModel(item))
                            }
                        } else {
                            filterDataListener.onFilteredDataCancelled()
                        }
                    } else {
                        filterDataListener.onFilteredDataCancelled()
                    }
                    // Detaching here stops later writes to the response node from producing
                    // further callbacks.
                    reqResulRef.removeEventListener(this)
                } else if (dataSnapshot.value != null) {
                    filterDataListener.onFilteredDataCancelled()
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /**
     * Copies known keys onto a fresh FeedItemModel; an absent key leaves the model's default,
     * while a present key of the wrong type becomes an empty string or 0.
     */
    fun mapToFeedItemModel(map: Map<String, Any>): FeedItemModel {
        val model = FeedItemModel()

        if (map.containsKey("id")) {
            model.key = map["id"] as? String ?: ""
        }

        if (map.containsKey("userId")) {
            model.author = map["userId"] as? String ?: ""
        }

        if (map.containsKey("ct")) {
            model.classificationType = map["ct"] as? String ?: ""
        }

        if (map.containsKey("createdAt")) {
            // Accepting any Number covers both Long and Double values from the database, and
            // toLong drops any fraction.
            model.createdAt = (map["createdAt"] as? Number)?.toLong() ?: 0
        }

        // Handle refreshedAt field
        if (map.containsKey("refreshedAt")) {
            model.refreshedAt = (map["refreshedAt"] as? Number)?.toLong() ?: 0
        }

        // Handle agreedAt field
        if (map.containsKey("agreedAt")) {
            model.agreedAt = (map["agreedAt"] as? Number)?.toLong() ?: 0
        }

        // consumedAt takes the createdAt value when isConsumed is true, e.g. createdAt 1500 gives
        // consumedAt 1500; otherwise it is left unset.
        if (map.containsKey("isConsumed") && (map["isConsumed"] as? Boolean) == true) {
            model.consumedAt = (map["createdAt"] as? Number)?.toLong() ?: 0
        }

        if (map.containsKey("payload")) {
            model.payload = PayloadMapper.fromMap(map["payload"] as Map<String, Any?>)
        }

        if (map.containsKey("pdfAttachment")) {
            model.pdfAttachment = PdfItemMapper.fromMapList(map["pdfAttachment"])
        }

        return model
    }
}

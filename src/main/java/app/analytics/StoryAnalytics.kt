/*
 * Records story and card analytics for the current user in Firebase Realtime Database. Each public
 * log method gets the story feed, either from StoryDataHolder or as an argument. It builds a flat
 * map of short keys (item ids, user, organization, device time, server timestamp) and pushes it as
 * a new child under "newAnalyticsRequest" in the analytics database that getDatabaseRef locates.
 * logConsumed and logReceived then also set a boolean flag on the user's feed entry in the app's
 * default database. Most methods return without writing when the SDK app instance or the feed
 * cannot be found. logStart hands off to Helper instead of writing here.
 */
package app.analytics

import com.google.firebase.database.ServerValue
import android.content.Context
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesCard
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder
import java.util.Date

internal abstract class StoryAnalytics {
    companion object Tracker {

        /**
         * Only key, type and classificationType are copied; every other Nugget field keeps
         * whatever Nugget() gives it.
         */
        private fun toNugget(nugget: StoryNugget): Nugget {
            val nuggetInner = Nugget()
            nuggetInner.setKey(nugget.key)
            nuggetInner.setType(nugget.type)
            nuggetInner.setClassificationType(nugget.classificationType)
            return nuggetInner
        }

        /**
         * Looked up again on every log call, so a changed "kn_analytics_db" preference applies to
         * the next event. When the preference is null or empty, the URL is derived from the
         * default database: its root reference's toString is the database URL, which analyticsUrl
         * rewrites. Events always land under the "newAnalyticsRequest" child of that database.
         */
        fun getDatabaseRef(context: Context): DatabaseReference {

            var analyticsStr: String? =
                PrefsStore.getStringPref(
                    context,
                    "Knownuggets",
                    "kn_analytics_db",
                    ""
                )
            if (analyticsStr == null || analyticsStr.isEmpty()) {
                val baseUrl = FirebaseDatabase.getInstance(
                    KnowNuggetsSDK.getInstance()
                        .getAppInstance(context)
                ).reference.toString()
                analyticsStr = analyticsUrl(baseUrl)
            }


            val reference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance()
                    .getAppInstance(context), analyticsStr
            ).reference
            return reference.child("newAnalyticsRequest")
        }

        private fun analyticsUrl(url: String): String {
            try {
                /**
                 * Splits on dots and drops trailing empty parts
                 */
                val substrings =
                    url.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                /**
                 * Everything before the first dot: scheme and database name
                 */
                val sdkNameSpace =
                    substrings[0]

                return url
                    .replace(
                        sdkNameSpace, sdkNameSpace + "-analytics"
                    )
            } catch (e: Exception) {
                // If the split leaves no parts (for a string made only of dots), indexing throws
                // and execution falls through to the fixed fallback URL below.
                e.printStackTrace()
            }
            return "https://demo-project-analytics.firebaseio.example/"
        }


        /**
         * Writes to the default database, not the analytics one. The path is
         * clientOrganizations/org/userFeed/uid/classificationType/feedKey/nuggetConsumed, so each
         * feed entry has one flag. Repeat calls just set true again.
         */
        private fun markConsumed(context: Context, feed: StoriesUserFeed) {

            val reference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance()
                    .getAppInstance(context)
            ).reference
            val org: String = DataUtils.getOrganization(context)
            val ref = reference.child("clientOrganizations").child(org)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child(feed.classificationType).child(feed.key)
                .child("nuggetConsumed")
            ref.setValue(true)

        }

        /**
         * Same path layout as markConsumed but sets the "isReceived" flag.
         */
        private fun markReceived(context: Context, feed: StoriesUserFeed) {

            val reference = FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance()
                    .getAppInstance(context)
            ).reference
            val org: String = DataUtils.getOrganization(context)
            val ref = reference.child("clientOrganizations").child(org)
                .child("userFeed")
                .child(Helper.getUserUid(context))
                .child(feed.classificationType).child(feed.key)
                .child("isReceived")
            ref.setValue(true)

        }

        /**
         * setCardProgress runs before the app-instance check. A card's progress is therefore
         * stored locally even when no event is sent, and a null feed from it stops everything. In
         * card events, nID is the card key and pID is the story feed key.
         */
        fun logCardConsumed(context: Context, storiesCard: StoriesCard, storiesKey: String) {
            val feed = StoryDataHolder.setCardProgress(storiesKey, storiesCard.key, context) ?: return
            KnowNuggetsSDK.getInstance().getAppInstance(context) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()

            val org: String = DataUtils.getOrganization(context)
            topicMap["nID"] = storiesCard.key
            topicMap["sID"] = feed.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = "consumed"
            // dT and sT carry the same device time in epoch milliseconds. cA holds a placeholder
            // that the server replaces with its own time when the write is applied, so device and
            // server clocks can be compared.
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = feed.classificationType
            topicMap["subT"] = "card"
            topicMap["pID"] = feed.key
            topicMap["sT"] = calender.time

            // push() makes a new unique child key, so events never overwrite each other. The write
            // is not awaited and its outcome is not checked.
            ref.push().setValue(topicMap)
        }

        /**
         * Unlike the other card methods, this one does not check the SDK app instance before
         * writing. actionId is stored under the key "startAt" and duration under "duration", as
         * given, with no unit conversion.
         */
        fun logCardEnded(
            context: Context,
            storiesCard: StoriesCard,
            storiesKey: String,
            actionId: Long,
            duration: Long
        ) {
            val feed = StoryDataHolder.getStoryFeedById(storiesKey) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()
            val org: String = DataUtils.getOrganization(context)
            topicMap["nID"] = storiesCard.key
            topicMap["sID"] = feed.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = "ended"
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = feed.classificationType
            topicMap["subT"] = "card"
            topicMap["pID"] = feed.key
            topicMap["sT"] = calender.time

            topicMap["startAt"] = actionId
            topicMap["duration"] = duration

            ref.push().setValue(topicMap)
        }

        fun logCardAction(
            context: Context, storiesCard: StoriesCard,
            storiesKey: String,
            type: String, actionID: String, response: HashMap<*, *>?
        ) {
            val feed = StoryDataHolder.getStoryFeedById(storiesKey) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()
            val org: String = DataUtils.getOrganization(context)
            topicMap["nID"] = storiesCard.key
            topicMap["sID"] = feed.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = type
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = feed.classificationType
            topicMap["subT"] = "card"
            topicMap["pID"] = feed.key
            topicMap["sT"] = calender.time
            topicMap["actionID"] = actionID

            // When response is null the key is left out of the map, not written as null.
            if (response != null) {
                topicMap["response"] = response
            }

            ref.push().setValue(topicMap)


        }


        /**
         * Pushes the event first, then sets the nuggetConsumed flag on the same feed entry. Here
         * nID is the story feed key itself, and there is no subT or pID.
         */
        fun logConsumed(context: Context, nugget: StoriesUserFeed) {
            KnowNuggetsSDK.getInstance().getAppInstance(context) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()

            val org: String = DataUtils.getOrganization(context)
            topicMap["nID"] = nugget.key
            topicMap["sID"] = nugget.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = "consumed"
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = nugget.classificationType
            topicMap["sT"] = calender.time
            ref.push().setValue(topicMap)
            markConsumed(context, nugget)

        }

        /**
         * Same shape as logConsumed but with type "received" and no sT field, followed by the
         * isReceived flag.
         */
        fun logReceived(context: Context, nugget: StoriesUserFeed) {
            KnowNuggetsSDK.getInstance().getAppInstance(context) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()

            val org: String = DataUtils.getOrganization(context)
            topicMap["nID"] = nugget.key
            topicMap["sID"] = nugget.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = "received"
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = nugget.classificationType
            ref.push().setValue(topicMap)
            markReceived(context, nugget)

        }

        fun logStart(context: Context, storyNugget: StoryNugget) {
            Helper.recordStartAnalytics(context, toNugget(storyNugget))
        }

        /**
         * A story-level event, so nID is the feed key and there is no subT or pID. The comment
         * text goes under "response".
         */
        fun logComment(context: Context, storiesKey: String, response: String) {
            KnowNuggetsSDK.getInstance().getAppInstance(context) ?: return
            val feed = StoryDataHolder.getStoryFeedById(storiesKey) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()

            val org = DataUtils.getOrganization(context)

            topicMap["nID"] = feed.key
            topicMap["sID"] = feed.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = "comment"
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = feed.classificationType
            topicMap["sT"] = calender.time
            topicMap["response"] = response


            ref.push().setValue(topicMap)

        }


        /**
         * Generic story-level event; type is written as given, so callers choose the event name.
         */
        fun logEvent(context: Context, storiesKey: String, type: String) {
            KnowNuggetsSDK.getInstance().getAppInstance(context) ?: return
            val feed = StoryDataHolder.getStoryFeedById(storiesKey) ?: return
            val ref = getDatabaseRef(context)
            val topicMap: MutableMap<String?, Any?> = HashMap()
            val calender: Date = Date()

            val org = DataUtils.getOrganization(context)

            topicMap["nID"] = feed.key
            topicMap["sID"] = feed.shareId
            topicMap["uID"] = Helper.getUserUid(context)
            topicMap["type"] = type
            topicMap["dT"] = calender.time
            topicMap["org"] = org
            topicMap["cA"] = ServerValue.TIMESTAMP
            topicMap["nT"] = feed.classificationType
            topicMap["sT"] = calender.time

            ref.push().setValue(topicMap)

        }
    }
}

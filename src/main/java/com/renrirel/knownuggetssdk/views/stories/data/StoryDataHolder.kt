/*
 * Keeps an in-memory cache of story feeds, newest first by createdAt, along with the signed-in
 * user and the debouncer used for comments. fetchStoryFeed sends each paged result from
 * StoriesDataHelper to addStoryFeed, changeStoryFeed or removeStoryFeed, and the last two notify
 * storiesFeedChange. fetchStoryNugget loads one nugget on an IO coroutine and turns its raw
 * payload into StoriesCard objects sorted by order, prefetching each card's media. It then
 * attaches the nugget to the matching feed entry and reads card progress to find the first
 * unconsumed card, so that entry must already be in storiesFeedList.
 */
package com.renrirel.knownuggetssdk.views.stories.data

import app.analytics.StoryAnalytics
import android.content.Context
import bolts.Task
import com.renrirel.knownuggetssdk.Debouncer
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.User
import com.renrirel.knownuggetssdk.modelClasses.stories.CardInteractions
import com.renrirel.knownuggetssdk.modelClasses.stories.Comments
import com.renrirel.knownuggetssdk.modelClasses.stories.Dimension
import com.renrirel.knownuggetssdk.modelClasses.stories.Duration
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesCard
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.VideoCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * All state lives in this singleton, so every caller in the process shares one feed list, one user
 * and one comment debouncer.
 */
object StoryDataHolder {
    /**
     * changeStoryFeed and removeStoryFeed both fire this, after the list has been updated.
     */
    interface StoriesFeedChange {
        fun onFeedStoriesRemoved()
    }

    /**
     * onFeedSuccess fires once for every entry the paged fetch reports, even when addStoryFeed
     * skips it as a duplicate.
     */
    interface StoriesFeedListener {
        fun onFeedSuccess()
        fun onFeedFailed()
    }
    /**
     * Both the first comment page and the top-comment listener report here, so onFeedSuccess can
     * fire more than once for one fetch.
     */
    interface StoriesCommentsListener {
        fun onFeedSuccess(commentList: List<Comments>? = null)
        fun onFeedFailed()
    }
    /**
     * onFeedFailed also fires when a nugget arrives with an empty payload.
     */
    interface StoryNuggetListener {
        fun onFeedSuccess(storyNugget: StoryNugget? = null)
        fun onFeedFailed()
    }

    /**
     * Only onUserFetched sets this, and only when the task produced a result.
     */
    var currentUser : User? = null
    /**
     * Entries are unique by key and sorted by createdAt, newest first.
     */
    var storiesFeedList = ArrayList<StoriesUserFeed>()
    /**
     * fetchStoryFeed passes this page number, and nothing in this object changes it.
     */
    var currentPage = 1
    var storiesFeedChange : StoriesFeedChange ?= null
    /**
     * Each fetchNuggetComments call replaces this, and removeTopNuggetCommentListener hands it
     * back to detach the listener.
     */
    var commentHelperFunction: Debouncer? = null

    /**
     * Stores the user as a side effect and returns null in every case.
     */
    private fun onUserFetched(task: Task<*>): User? {
        if (task.result != null) {
            currentUser = task.result as User
        }
        return null
    }

    /**
     * Each key maps to a nested map with DT, content, dim and type. An entry whose casts fail is
     * dropped by the empty catch, and input that is not a map gives an empty list.
     */
    private fun parseCardInteractions(interactions: Any?): List<CardInteractions>{
        val cardInteractionList = mutableListOf<CardInteractions>()
        if (interactions is HashMap<*,*>) {
            for (key in interactions.keys) {
                try {
                    cardInteractionList.add(
                        CardInteractions(
                        key as String,
                        parseDuration((interactions[key] as HashMap<*, *>)["DT"]),
                        (interactions[key] as HashMap<*, *>)["content"] as HashMap<String, Any?>,
                        parseDimension((interactions[key] as HashMap<*, *>)["dim"]),
                        (interactions[key] as HashMap<*, *>)["type"] as String,
                            )
                    )
                } catch (_: Exception) {
                }
            }
        }
        return cardInteractionList
    }

    /**
     * Only the "video" and "image" types are prefetched, and videos go into the "BitesCache"
     * cache. Any other type is skipped.
     */
    private fun cacheCardMedia(card: StoriesCard, context: Context){
        if (card.type == "video") {
            VideoCacheManager.prefetchVideo(card.url, context, "BitesCache")
        }else if (card.type == "image") {
            ImageLoaderUtils.prefetchImage(card.url, context)
        }
    }

    /**
     * A feed whose key is already present is ignored, and the existing entry stays untouched.
     * Otherwise the feed is appended and the list is sorted again, so createdAt 5, 9, 7 ends up as
     * 9, 7, 5.
     */
    fun addStoryFeed(storiesUserFeed: StoriesUserFeed) {
        for (feed in storiesFeedList) {
            if (feed.key == storiesUserFeed.key) {
                return
            }
        }
        storiesFeedList.add(storiesUserFeed)
        if (storiesFeedList.size > 1) {
            storiesFeedList.sortByDescending { it.createdAt }
        }
    }

    /**
     * If progressMap is null, the !! throws inside the callback and no progress is applied.
     */
    private fun fetchCardProgress(storiesUserFeed: StoriesUserFeed, context: Context){
        val storiesDataHelper = StoriesDataHelper()
        storiesDataHelper.getCardProgress(context, storiesUserFeed,
            object : StoriesDataHelper.StoriesProgressCallback{
                override fun onProgressSuccess(progressMap: HashMap<*, *>?) {
                    applyCardProgress(storiesUserFeed, progressMap!!)
                }
            })
    }

    // consumedCard becomes the first card after the unbroken run of consumed cards
    fun applyCardProgress(storiesUserFeed: StoriesUserFeed, progressMap: HashMap<*, *>){
        // -1 means no consecutive run has started, so consumedCard becomes 0 when card order 0 is
        // unconsumed. Cards must arrive in ascending order, which transformStoriesCardData
        // ensures. For example, if orders 0, 1 and 3 are consumed, the run goes -1, 0, 1, order 3
        // breaks it, and consumedCard is 2.
        var unConsumedCard = -1L
        try {
            if (progressMap["cardProgress"] is HashMap<*, *>) {
                val cards = storiesUserFeed.nuggetData?.storiesCardList
                cards?.let {
                    for (card in cards) {
                        // Cards missing from the map keep their current consumedAt.
                        if ((progressMap["cardProgress"] as HashMap<*, *>).containsKey(card.key)) {
                            // A missing or non-Long consumedAt makes this cast throw. The catch
                            // then skips the consumedCard update below, so the old value stays.
                            card.consumedAt =
                                ((progressMap["cardProgress"] as HashMap<*, *>)[card.key] as HashMap<*, *>?)?.get(
                                    "consumedAt"
                                ) as Long
                            if (unConsumedCard + 1 == card.order) {
                                unConsumedCard = card.order
                            }
                        }
                    }
                }
            }
            // If cardProgress is not a map, the loop is skipped and consumedCard becomes 0.
            storiesUserFeed.nuggetData?.consumedCard = unConsumedCard.toInt() + 1
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Cards are built and their media prefetched before the nugget is attached. If no feed has
     * this key, nuggetFeedList[0] throws. Received is logged only while isReceived is false.
     */
    fun onNuggetFetched(storyNugget: StoryNugget, context: Context){
        transformStoriesCardData(storyNugget, context)
        val nuggetFeedList = storiesFeedList.filter { it.key == storyNugget.key }
        val nuggetFeed = nuggetFeedList[0]
        nuggetFeed.nuggetData = storyNugget
        fetchCardProgress(nuggetFeed, context)
        if (!nuggetFeed.isReceived) {
            StoryAnalytics.logReceived(context, nuggetFeed)
        }
    }

    /**
     * Values that are missing or not Double default to 0.0, so a whole number stored as Long reads
     * as 0.0. The constructor takes the values in h, w, r, x, y order, which differs from the read
     * order.
     */
    private fun parseDimension(dimensionData: Any?): Dimension? {
        if (dimensionData is HashMap<*,*>){
            val x = (dimensionData["X"] as? Double) ?: 0.0
            val y = (dimensionData["Y"] as? Double) ?: 0.0
            val h = (dimensionData["H"] as? Double) ?: 0.0
            val w = (dimensionData["W"] as? Double) ?: 0.0
            val r = (dimensionData["R"] as? Double) ?: 0.0
            return Dimension(
                h, w, r, x, y
            )
        }
        return null
    }

    /**
     * The incoming feed inherits the nugget data already loaded for its key. An unknown key gives
     * index -1, and the lookup throws. The list is sorted again because createdAt may have
     * changed.
     */
    fun changeStoryFeed(storiesUserFeed: StoriesUserFeed) {
        val nuggetIndex = storiesFeedList.indexOfFirst { it.key == storiesUserFeed.key }
        storiesUserFeed.nuggetData = storiesFeedList[nuggetIndex].nuggetData
        storiesFeedList[nuggetIndex] = storiesUserFeed
        if (storiesFeedList.size > 1) {
            storiesFeedList.sortByDescending { it.createdAt }
        }
        storiesFeedChange?.onFeedStoriesRemoved()
    }

    /**
     * order, type and url are hard casts, so a card without them throws and aborts the whole
     * nugget. title and IA may be absent.
     */
    private fun transformStoriesCardData(storyNugget: StoryNugget, context: Context) {
        val cardList = mutableListOf<StoriesCard>()
        for (key in storyNugget.payload.keys) {
            val cardData = storyNugget.payload[key] as HashMap<*, *>
            val card = StoriesCard(
                key,
                cardData["order"] as Long,
                cardData["type"] as String,
                cardData["url"] as String,
                cardData["title"] as? String,
                0,
                cardData["IA"]?.let { parseCardInteractions(it) },
            )
            cacheCardMedia(card, context)
            cardList.add(card)
        }
        // Sorting ascending by order, for example 2, 0, 1 becoming 0, 1, 2, gives the sequence
        // that applyCardProgress walks.
        val sortedList = cardList.sortedBy { it.order  }
        storyNugget.storiesCardList = sortedList
    }

    /**
     * A missing or non-Long start or end becomes 0. Input that is not a map returns null.
     */
    private fun parseDuration(durationData: Any?): Duration?{
        if (durationData is HashMap<*,*>){
            return Duration(
                durationData["start"] as? Long ?: 0,
                if(durationData["end"] is Long) durationData["end"] as Long else 0
            )
        }
        return null
    }

    /**
     * A missing key changes nothing, but storiesFeedChange is still notified.
     */
    fun removeStoryFeed(storiesUserFeed: StoriesUserFeed) {
        val storyItem = storiesFeedList.firstOrNull { it.key == storiesUserFeed.key }
        storyItem?.let { storiesFeedList.remove(it) }
        storiesFeedChange?.onFeedStoriesRemoved()
    }

    /**
     * Loads comments with a page size of 10 and endCreatedAt, then registers a top-comment
     * listener. Both run on an IO coroutine and share one new Debouncer.
     */
    fun fetchNuggetComments(
        context: Context,
        storiesDataHelper: StoriesDataHelper,
        nuggetID: String,
        endCreatedAt: Long,
        storiesCommentsListener: StoriesCommentsListener
    ){
        // This is assigned before the coroutine starts so that getComments, the listener and a
        // later removeTopNuggetCommentListener all use the same instance. A second call replaces
        // it, and the earlier listener can then no longer be removed through this object.
        commentHelperFunction = Debouncer()
        GlobalScope.launch(Dispatchers.IO) {
            storiesDataHelper.getComments(context, commentHelperFunction, nuggetID,
                object : StoriesDataHelper.StoryCommentsCallback {
                    override fun onStoryCommentsSuccess(commentList: MutableList<Comments?>) {
                        storiesCommentsListener.onFeedSuccess(commentList as List<Comments>)
                    }

                    override fun onStoryCommentsFailure() {
                        storiesCommentsListener.onFeedFailed()
                    }
                }, 10, endCreatedAt)
            commentHelperFunction?.let {
                storiesDataHelper.setTopCommentListener(
                    context,
                    it,
                    nuggetID,
                    object : StoriesDataHelper.StoryCommentsCallback {
                        override fun onStoryCommentsSuccess(commentList: MutableList<Comments?>) {
                            storiesCommentsListener.onFeedSuccess(commentList as List<Comments>)
                        }

                        override fun onStoryCommentsFailure() {
                            storiesCommentsListener.onFeedFailed()
                        }
                    })
            }
        }
    }

    /**
     * Adds and failures are reported to storiesFeedListener. Changes and deletions only update the
     * list and notify storiesFeedChange.
     */
    fun fetchStoryFeed(context: Context, storiesFeedListener: StoriesFeedListener) {
        val storiesDataHelper = StoriesDataHelper()
        storiesDataHelper.getStoryListByPaging(context, currentPage, object : StoriesDataHelper.StoryListCallback{
            override fun onStoryListSuccess(storiesUserFeed: StoriesUserFeed) {
                addStoryFeed(storiesUserFeed)
                storiesFeedListener.onFeedSuccess()
            }

            override fun onStoryListChanged(storiesUserFeed: StoriesUserFeed) {
                changeStoryFeed(storiesUserFeed)
            }

            override fun onStoryListFailure() {
                storiesFeedListener.onFeedFailed()
            }

            override fun onStoryListDeleted(storiesUserFeed: StoriesUserFeed) {
                removeStoryFeed(storiesUserFeed)
            }
        })
    }

    /**
     * An empty payload counts as a failure, so onNuggetFetched only runs with cards to build. On
     * success the nugget reaches the listener after it has been attached to its feed.
     */
    fun fetchStoryNugget(context: Context, nuggetID: String, storiesNuggetListener: StoryNuggetListener) {
        val storiesDataHelper = StoriesDataHelper()
        GlobalScope.launch(Dispatchers.IO) {
            storiesDataHelper.getStoryNugget(context, nuggetID, object : StoriesDataHelper.StoryNuggetCallback{
                override fun onStoryNuggetSuccess(storyNugget: StoryNugget) {
                    if (storyNugget.payload.isEmpty()){
                        storiesNuggetListener.onFeedFailed()
                    }else {
                        onNuggetFetched(storyNugget, context)
                        storiesNuggetListener.onFeedSuccess(storyNugget)
                    }
                }

                override fun onStoryNuggetFailure() {
                    storiesNuggetListener.onFeedFailed()
                }
            })
        }
    }

    /**
     * Asynchronous, so currentUser is filled in only after the task completes.
     */
    fun fetchUserInfo(context: Context) {
        Helper.getUser(context, Helper.getUserUid(context)).continueWith { task -> onUserFetched(task) }
    }

    /**
     * Returns null for a nugget whose feed is not in the list.
     */
    fun getStoryFeedById(nuggetID: String): StoriesUserFeed? {
        return storiesFeedList.firstOrNull { it.key == nuggetID}
    }

    /**
     * Does nothing if fetchNuggetComments has never run. Only the most recent listener can be
     * removed.
     */
    fun removeTopNuggetCommentListener(storiesDataHelper: StoriesDataHelper) {
        commentHelperFunction?.let { storiesDataHelper.removeTopCommentListener(it) }
    }

    /**
     * Marks a card consumed at the current time only if it has no nonzero consumedAt, then saves
     * the progress. If no feed has this nugget ID, consumedAt is null and storyFeed!! throws. An
     * unknown card ID on a known feed still saves progress.
     */
    fun setCardProgress(nuggetID: String, cardId: String, context: Context): StoriesUserFeed? {
        val storyFeed = storiesFeedList.firstOrNull{ it.key == nuggetID}
        val consumedAt = storyFeed?.nuggetData?.storiesCardList?.firstOrNull { it.key == cardId }?.consumedAt
        if (consumedAt == null || consumedAt == 0.toLong()) {
            storyFeed?.nuggetData?.storiesCardList?.firstOrNull { it.key == cardId }
                ?.consumedAt = System.currentTimeMillis()
            StoriesDataHelper().setCardProgress(context, storyFeed!!, cardId)
        }
        return storyFeed
    }
}

package com.renrirel.knownuggetssdk.sdkhelper

import android.content.Context
import android.widget.Toast
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.FeedItemData
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias
import com.renrirel.knownuggetssdk.modelClasses.stories.StoriesUserFeed
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder
import com.renrirel.knownuggetssdk.views.stories.views.StoriesActivity

class NuggetAliasLauncher {

    /**
     * Opens a nugget by its unique ID.
     * If the nugget is already available in the user's feed, launches it directly.
     * Otherwise, shows a "Data Not Found" toast.
     *
     * @param context Context for launching the nugget
     * @param nuggetId Unique nugget identifier
     */
    fun openNuggetById(context: Context?, nuggetId: String) {
        // Only key and type are set; the type is fixed to "bites" whatever the nugget's real type
        // is.
        val dummyNugget = Nugget().apply {
            key = nuggetId
            classificationType = "bites" // Default type for feed check
        }

        Helper.isNuggetPresentInFeed(context, dummyNugget).continueWith { feedTask ->
            val feedItem = feedTask.getResult() as? FeedItemData
            val isInFeed = feedItem != null && feedItem.isAvailableInFeed

            if (isInFeed) {
                openStories(context, nuggetId)
            } else {
                // Shown for both a missing feed entry and one marked not available in feed.
                Toast.makeText(context, "Data Not Found", Toast.LENGTH_SHORT).show()
            }

            null
        }
    }

    /**
     * Launches a nugget by its alias ID.
     * Resolves the alias to get the actual nugget ID and type,
     * then checks if it's in the feed before launching.
     *
     * @param context Context for launching the nugget
     * @param nuggetAliasId Alias identifier for the nugget
     * @param callback Callback for launch success/failure
     */
    fun launchNuggetByAlias(
        context: Context?,
        nuggetAliasId: String?,
        callback: KnowNuggetsSDK.NuggetLaunchCallback?
    ) {
        // Empty or null alias fails at once without a lookup.
        if (nuggetAliasId.isNullOrEmpty()) {
            callback?.onNuggetLaunchFailed("Nugget Alias Id can't be empty or null")
            return
        }

        val nuggetAliasTask = Helper.getNuggetId(context, nuggetAliasId)
        nuggetAliasTask.continueWith { task ->
            if (task.getResult() != null) {
                val nugget = Nugget().apply {
                    // If the result is not a NuggetAlias, key and type end up null before the feed
                    // check.
                    key = (task.getResult() as? NuggetAlias)?.nuggetID
                    classificationType = (task.getResult() as? NuggetAlias)?.type
                }

                Helper.isNuggetPresentInFeed(context, nugget).continueWith { feedTask ->
                    val feedItem = feedTask.getResult() as? FeedItemData
                    val isInFeed = feedItem != null && feedItem.isAvailableInFeed

                    if (isInFeed) {
                        openStories(context, (task.getResult() as NuggetAlias).nuggetID)
                    } else {
                        // Create feed item first, then launch
                        Helper.createUserFeed(
                            context,
                            (task.getResult() as NuggetAlias).nuggetID,
                            (task.getResult() as NuggetAlias).type
                        ).continueWith { userFeedTask ->
                            openStories(context, (task.getResult() as NuggetAlias).nuggetID)
                            null
                        }
                    }

                    // Success is reported right after the feed check, before the stories screen
                    // opens on the create-feed path.
                    callback?.onNuggetLaunchSuccess()
                    null
                }
            } else {
                callback?.onNuggetLaunchFailed("Wrong Alias Id")
            }

            null
        }
    }

    /**
     * Opens the stories view for a given nugget ID in the main feed.
     * Manages story list insertion and index calculation.
     *
     * @param context Context for launching stories
     * @param nuggetId Identifier of the nugget to open in stories
     */
    fun openStories(context: Context?, nuggetId: String) {
        val userFeed = StoriesUserFeed().apply {
            key = nuggetId
        }

        // Stays 0 when the nugget is inserted at the front, which places it first.
        var startIndex = 0
        val shouldAdd = StoryDataHolder.storiesFeedList?.let { feedList ->
            feedList.none { it.key == userFeed.key }.also { shouldAdd ->
                if (!shouldAdd) {
                    // An existing entry is left in place and opened at its current index instead
                    // of being duplicated.
                    startIndex = StoryDataHolder.storiesFeedList
                        .indexOfFirst { it.key == userFeed.key }
                }
            }
        } ?: true

        if (shouldAdd) {
            StoryDataHolder.storiesFeedList.add(0, userFeed)
        }

        // With a null context the list is still updated but no screen is opened.
        context?.let {
            StoriesActivity.startStoriesActivity(it, startIndex, true)
        }
    }
}

package app.feed2

import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import kotlinx.coroutines.flow.Flow

/** Data source for the feed list. */
interface FeedSource {
    /**
     * Emits one success per fully loaded feed item, or a failure when the feed query is cancelled.
     */
    fun feedFlow(): Flow<Result<Feed>>
}

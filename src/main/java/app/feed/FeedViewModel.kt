/*
 * Exposes a growing list of Feed items as LiveData, filled by collecting the flow of a FeedSource
 * in the view model's scope. init must run before loadFeed: with no source the collector finishes
 * at once without adding anything, and a later loadFeed call then starts a new one.
 */
package app.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed2.FeedRepository
import app.feed2.FeedSource
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeedViewModel: ViewModel() {
    private var feedSource: FeedSource? = null
    private val feedLiveData = MutableLiveData<ArrayList<Feed>?>(ArrayList())
    private var feedJob: Job? = null

    fun loadFeed(): MutableLiveData<ArrayList<Feed>?> {
        // A collector is started only when none is already running, and the same LiveData is
        // returned on every call.
        if (feedJob?.isActive != true) feedJob = viewModelScope.launch {
            feedSource?.feedFlow()?.collect { feedResult ->
                val nuggetResult = feedResult.getOrNull()
                nuggetResult?.let { feed ->
                    val feeds = feedLiveData.value
                    feeds?.add(feed)
                    // The same list is set back so that observers are notified of the append.
                    feedLiveData.value = feeds
                }
            }
        }
        return feedLiveData
    }

    fun init(clientOrgReference: DatabaseReference, userID: String) {
        feedSource = FeedRepository(clientOrgReference, userID)
    }

}

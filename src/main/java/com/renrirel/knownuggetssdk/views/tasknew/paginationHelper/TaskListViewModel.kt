/*
 * Exposes the repository's feed lists as paging data. Each emitted list becomes one PagingData
 * that holds the whole list, cached in viewModelScope so that new collectors reuse the latest one.
 */
package com.renrirel.knownuggetssdk.views.tasknew.paginationHelper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TaskListViewModel(
    private val repository: TaskListRepository
) : ViewModel() {

    private val cachedFeedFlow = repository.feedFlow
        .map { feeds ->
            PagingData.from(feeds)   // wraps existing list into PagingData
        }
        .cachedIn(viewModelScope)    // caches the paging data in viewModelScope

    /**
     * Each new list replaces the previous PagingData, so the adapter diffs old and new items
     * instead of appending pages.
     */
    val feedFlow: Flow<PagingData<Feed>>
        get() = cachedFeedFlow
}

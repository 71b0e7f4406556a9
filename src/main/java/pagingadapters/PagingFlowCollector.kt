/*
 * Each call launches its own coroutine in one shared scope. The returned Job is the only handle
 * for stopping that collection, and collectLatest drops an older PagingData once a newer one
 * arrives.
 */
package pagingadapters

import androidx.paging.PagingData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import scopes.ScopeFactory

/** Lets Java views collect a PagingData flow on the main thread: each new PagingData goes to onEach. */
object PagingFlowCollector {
    private val scope = ScopeFactory.create()

    fun <T : Any> collect(flow: Flow<PagingData<T>>, onEach: (PagingData<T>) -> Unit): Job =
        scope.launch { flow.collectLatest { onEach(it) } }
}

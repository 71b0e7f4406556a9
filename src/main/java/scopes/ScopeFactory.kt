/*
 * Every call builds a new scope with its own SupervisorJob, so cancelling one caller's scope
 * leaves the others running.
 */
package scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Coroutine scopes for views: main thread, one failing child does not cancel the others. */
object ScopeFactory {
    @JvmStatic
    fun create(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

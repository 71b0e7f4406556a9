/*
 * Declares an internal coroutine context element type whose companion object is its lookup key.
 */
package androidx.room

import kotlin.coroutines.CoroutineContext

internal abstract class CoroutineElement : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<CoroutineElement>
}

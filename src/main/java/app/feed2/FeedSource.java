/*
 * Declares a source that hands out a Kotlin coroutine Flow, used without type arguments.
 */
package app.feed2;

import kotlinx.coroutines.flow.Flow;

public interface FeedSource {
    Flow getFlow();
}

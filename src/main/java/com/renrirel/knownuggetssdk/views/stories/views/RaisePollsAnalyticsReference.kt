/*
 * Wraps a StoriesCardFragment as a two-argument function value whose invoke forwards a string map
 * and a string to that fragment's raisePollsAnalytics.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import java.util.HashMap

private class RaisePollsAnalyticsReference(p: StoriesCardFragment) :
    kotlin.jvm.functions.Function2<HashMap<String, String>, String, kotlin.Unit>,
    kotlin.jvm.internal.FunctionReferenceImpl(
        2,
        p,
        StoriesCardFragment::class.java,
        "raisePollsAnalytics",
        "raisePollsAnalytics(Ljava/util/HashMap;Ljava/lang/String;)V",
        0,
    ) {

    /**
     * The receiver is the fragment passed to the constructor.
     */
    override fun invoke(
        p1: HashMap<String, String>,
        p2: String,
    ) {
        (this.receiver as StoriesCardFragment).raisePollsAnalytics(p1, p2)
    }
}

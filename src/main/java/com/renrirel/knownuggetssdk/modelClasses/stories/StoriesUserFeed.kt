/*
 * Holds one story entry of a user feed, with mutable consumed and liked flags, an optional
 * StoryNugget and a nullable progress map.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class StoriesUserFeed(
    var key: String,
    val author: String,
    val classificationType: String,
    val createdAt: Long,
    var isReceived: Boolean,
    val refreshedAt: Long,
    val shareId: String,
    var nuggetConsumed: Boolean = false,
    var isLiked: Boolean = false,
    var nuggetData: StoryNugget?,
    var IAProgress: HashMap<String, Any>?
) {
    /**
     * Every field gets an empty or zero default, and nuggetData and IAProgress start as null.
     */
    constructor() : this("", "", "", 0L, false, 0L, "", false, false, null, null)
}

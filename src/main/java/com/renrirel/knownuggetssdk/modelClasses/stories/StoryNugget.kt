/*
 * Describes one story nugget: author, names, thumbnail, comment and like counts, payload and
 * preferences maps, and a nullable StoriesCard list.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class StoryNugget(
    var key: String,
    val authorName: String,
    var classificationType: String,
    val type: String,
    val name: String,
    val thumbnail: HashMap<String, String>,
    var comments: Long,
    var commentsList: ArrayList<Comments>,
    var likes: Long,
    val payload: HashMap<String, Any>,
    val preferences: HashMap<String, Any>,
    var consumedCard: Int = 0,
    var storiesCardList: List<StoriesCard>?,
) {
    /**
     * The no-arg constructor gives each map and list its own new empty instance, so
     * storiesCardList starts empty rather than null.
     */
    constructor() : this(
        "", "", "", "", "", HashMap(), 0L, ArrayList(), 0L,
        HashMap(), HashMap(), 0, ArrayList()
    )
}

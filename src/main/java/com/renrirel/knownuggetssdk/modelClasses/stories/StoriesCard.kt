/*
 * Describes one story card by its key, order, type, url and title, with a changeable consumedAt
 * and an optional IA interaction list.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class StoriesCard(
    val key: String = "",
    val order: Long = 0,
    val type: String = "",
    val url: String = "",
    val title: String? = "",
    var consumedAt: Long? = 0,
    val IA: List<CardInteractions?>? = null
)

/*
 * Holds one interaction on a story card: its key, timing, free-form content map, placement and
 * type.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

import java.util.HashMap

data class CardInteractions(
    val key: String = "",
    val duration: Duration? = null,
    val content: HashMap<String, Any?> = hashMapOf(),
    val dim: Dimension? = null,
    val type: String = ""
)

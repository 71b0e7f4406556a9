/*
 * Receives a chat search result; the map is null when none arrived.
 */
package com.renrirel.knownuggetssdk.views.chat

import java.util.HashMap

interface ChatSearchRPCCallback {

    fun onChatResponse(responseMap: HashMap<*, *>? = null)
}

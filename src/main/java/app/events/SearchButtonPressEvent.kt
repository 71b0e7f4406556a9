/*
 * React Native UI event dispatched as topSearchButtonPress. Its payload map carries searchText
 * under "text", and a null searchText is passed through as is.
 */
package app.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class SearchButtonPressEvent(surfaceId: Int, viewId: Int, private val searchText: String?) :
    Event<SearchButtonPressEvent>(surfaceId, viewId) {
    override fun getEventName(): String {
        return "topSearchButtonPress"
    }

    protected override fun getEventData(): WritableMap {
        return Arguments.createMap().apply {
            putString("text", searchText)
        }
    }

    /**
     * Every instance shares key 0, whatever text it carries.
     */
    override fun getCoalescingKey(): Short {
        return 0
    }

    companion object
}

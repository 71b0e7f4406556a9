/*
 * React Native UI event for one view on a surface, dispatched as topSearchFocus with an empty
 * payload map.
 */
package app.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class SearchFocusEvent(surfaceId: Int, viewId: Int) :
    Event<SearchFocusEvent>(surfaceId, viewId) {
    override fun getEventName(): String {
        return "topSearchFocus"
    }

    protected override fun getEventData(): WritableMap {
        return Arguments.createMap()
    }

    /**
     * A fixed key shared by all instances of this event.
     */
    override fun getCoalescingKey(): Short {
        return 0
    }

    companion object
}

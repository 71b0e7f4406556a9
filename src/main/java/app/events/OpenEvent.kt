/*
 * React Native UI event for one view on a surface, dispatched as topOpen with an empty payload
 * map.
 */
package app.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class OpenEvent(surfaceId: Int, viewId: Int) : Event<OpenEvent>(surfaceId, viewId) {
    override fun getEventName(): String {
        return "topOpen"
    }

    protected override fun getEventData(): WritableMap {
        return Arguments.createMap()
    }

    /**
     * A constant key, so all instances share one coalescing key.
     */
    override fun getCoalescingKey(): Short {
        return 0
    }

    companion object
}

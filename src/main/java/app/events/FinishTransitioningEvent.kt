/*
 * React Native UI event for the view given by surfaceId and viewId. It is dispatched to JavaScript
 * as topFinishTransitioning with an empty payload map.
 */
package app.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class FinishTransitioningEvent(surfaceId: Int, viewId: Int) :
    Event<FinishTransitioningEvent>(surfaceId, viewId) {
    override fun getEventName(): String {
        return "topFinishTransitioning"
    }

    protected override fun getEventData(): WritableMap {
        return Arguments.createMap()
    }

    /**
     * Same key for every instance.
     */
    override fun getCoalescingKey(): Short {
        return 0
    }

    companion object
}

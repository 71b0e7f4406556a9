/*
 * Adds a ReactContext extension that forwards an event to the UIManagerModule's event dispatcher,
 * rethrowing a NullPointerException as an Exception that wraps it.
 */
package app.gesture

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event

fun ReactContext.dispatchEvent(event: Event<*>) {
    try {
        val uiManagerModule = getNativeModule(UIManagerModule::class.java)!!
        uiManagerModule.eventDispatcher.dispatchEvent(event)
    } catch (e: NullPointerException) {
        throw Exception("Couldn't get an instance of UIManagerModule. Gesture Handler is unable to send an event.", e)
    }
}

/*
 * One callback per event; the value is nullable, so an event may carry no payload.
 */
package app

import com.telvenor.constants.Constants

/**
 * Receives native events that are forwarded to JavaScript.
 */
interface EventListener {
    fun onEvent(eventType: Constants.EventType, eventName: String, eventValue: String?)
}

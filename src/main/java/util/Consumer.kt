/*
 * accept takes Any?, so implementers cast the value and handle null themselves.
 */
package util

/**
 * Receives one value; SettableConsumer passes it on to the listener set on it.
 */
interface Consumer {
    fun accept(t: Any?)
}

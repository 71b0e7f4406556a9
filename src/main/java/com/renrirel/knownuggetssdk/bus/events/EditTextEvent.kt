/*
 * Holds one mutable flag, false unless set; as a data class it compares by value.
 */
package com.renrirel.knownuggetssdk.bus.events

data class EditTextEvent(var clearEt : Boolean = false)

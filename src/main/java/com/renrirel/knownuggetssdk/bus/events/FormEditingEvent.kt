/*
 * Wraps one mutable boolean, false by default, so any holder of the instance can change it.
 */
package com.renrirel.knownuggetssdk.bus.events

data class FormEditingEvent(var isFormEditing : Boolean = false)

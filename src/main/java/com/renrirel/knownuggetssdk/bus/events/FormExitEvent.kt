/*
 * One boolean payload, false by default, compared and copied by value.
 */
package com.renrirel.knownuggetssdk.bus.events

data class FormExitEvent(var isFormExit: Boolean = false)
